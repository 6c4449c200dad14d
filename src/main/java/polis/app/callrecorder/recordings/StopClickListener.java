/*
 * Background click handler: it stops the media player, tolerating an IllegalStateException when
 * the player cannot stop, then finishes the activity.
 */
package polis.app.callrecorder.recordings;

import android.view.View;

class StopClickListener implements View.OnClickListener {
    Player player;
    StopClickListener(Player player) {
        this.player = player;
    }
    @Override
    public void onClick(View view) {
        try {
            player.mediaPlayer.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        player.finish();
    }

}
