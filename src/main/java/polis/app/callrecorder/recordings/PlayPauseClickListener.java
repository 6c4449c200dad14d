/*
 * Play/pause button handler: pauses while the player state is Playing; otherwise it calls
 * playRecording with the stored URI, which resumes from Paused and does nothing in Error.
 */
package polis.app.callrecorder.recordings;

import android.net.Uri;
import android.view.View;

class PlayPauseClickListener implements View.OnClickListener {
    Player player;
    Uri uri;
    PlayPauseClickListener(Player player, Uri uri) {
        this.player = player;
        this.uri = uri;
    }
    @Override
    public void onClick(View view) {
        if (player.state == Player.PlaybackState.Playing) {
            player.pausePlayback();
        } else {
            player.playRecording(uri);
        }
    }
}
