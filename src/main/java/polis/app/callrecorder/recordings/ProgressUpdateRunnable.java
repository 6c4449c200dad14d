package polis.app.callrecorder.recordings;

class ProgressUpdateRunnable implements Runnable {
    PlaybackThread ticker;
    ProgressUpdateRunnable(PlaybackThread ticker) {
        this.ticker = ticker;
    }
    @Override
    public void run() {
        ticker.player.seekBar.setProgress(ticker.player.mediaPlayer.getCurrentPosition());
        ticker.player.currentTimeText.setText(ticker.player.formatTime(ticker.player.mediaPlayer.getCurrentPosition()));
    }
}
