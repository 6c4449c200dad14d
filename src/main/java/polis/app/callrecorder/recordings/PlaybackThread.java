/*
 * Background ticker started by Player.beginPlayback: every 500 ms it posts a progress update to
 * the UI thread until the state leaves Playing or the thread is interrupted.
 */
package polis.app.callrecorder.recordings;

class PlaybackThread implements Runnable {
    Player player;

    PlaybackThread(Player player) {
        this.player = player;
    }
    public void run() {
        while (player.state == Player.PlaybackState.Playing) {

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            player.runOnUiThread(new ProgressUpdateRunnable(this));
        }
    }
}
