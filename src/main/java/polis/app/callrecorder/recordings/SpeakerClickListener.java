/*
 * Speaker button handler: it passes the current onSpeaker value to setEarpieceMode, so true moves
 * audio to the earpiece, then flips the flag.
 */
package polis.app.callrecorder.recordings;

import android.view.View;

class SpeakerClickListener implements View.OnClickListener {
    Player player;
    SpeakerClickListener(Player player) {
        this.player = player;
    }
    @Override
    public void onClick(View view) {
        player.setEarpieceMode(player.onSpeaker);
        player.onSpeaker = !player.onSpeaker;
    }
}
