/*
 * Posted to the UI thread by PlaybackThread on each tick, it copies the media player's current
 * position into the seek bar and the elapsed-time text, skipping the update once the player state
 * is Stopped.
 */
package polis.app.callrecorder.recordings;

class ProgressUpdateRunnable implements Runnable {
    PlaybackThread ticker;
    ProgressUpdateRunnable(PlaybackThread ticker) {
        this.ticker = ticker;
    }
    @Override
    public void run() {
        if (ticker.player.state == Player.PlaybackState.Stopped) {
            return; // the player is released
        }
        ticker.player.seekBar.setProgress(ticker.player.mediaPlayer.getCurrentPosition());
        ticker.player.currentTimeText.setText(ticker.player.formatTime(ticker.player.mediaPlayer.getCurrentPosition()));
    }
}
