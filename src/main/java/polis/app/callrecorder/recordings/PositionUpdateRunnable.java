/*
 * Runs as the end action of each drag step and saves the card's on-screen top, minus the status
 * bar height, to Config; onCreate reads this value back to restore the card.
 */
package polis.app.callrecorder.recordings;

import android.view.View;

class PositionUpdateRunnable implements Runnable {

    Player player;
    View view;

    PositionUpdateRunnable(Player player, View view) {
        this.player = player;
        this.view = view;
    }

    @Override
    public void run() {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        player.settings.setPlayerYCoordinate (location[1] - Player.statusBarHeight(player.getApplicationContext()));   // включаем запоминание позиции плеера
    }

}
