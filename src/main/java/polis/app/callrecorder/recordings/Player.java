/*
 * Full-screen activity that plays one recording, passed in the intent extras, through a
 * MediaPlayer. playRecording and pausePlayback move the PlaybackState field between Stopped,
 * Playing, Paused and Error, and beginPlayback starts a PlaybackThread whose UI-thread updates
 * read that same state to move the seek bar. The player card can be dragged vertically, and its
 * position is saved to Config and restored on the next launch. When the proximity setting is on, a
 * near reading routes audio to the earpiece and turns the screen off through a wake lock, and the
 * lifecycle callbacks undo these audio and sensor changes.
 */
package polis.app.callrecorder.recordings;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.core.Config;

public class Player extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener, View.OnTouchListener, SensorEventListener {

    Config settings;
    MediaPlayer mediaPlayer;
    /**
     * Starts as Stopped so the first playRecording call builds the MediaPlayer; Error means the
     * player was already released and later teardown must skip it.
     */
    PlaybackState state = PlaybackState.Stopped;
    SeekBar seekBar;
    ImageView playPauseButton;
    TextView durationText;
    TextView currentTimeText;
    /**
     * Holds the saved card top coordinate while onCreate restores it, then during a drag the
     * offset between the card top and the finger.
     */
    float dY;
    int displayHeight;

    ImageButton speakerButton;
    private AudioManager audioManager;
    /**
     * True while the user has the loudspeaker selected; SpeakerClickListener flips it after each
     * switch, and a far proximity reading only leaves the earpiece when it is true.
     */
    boolean onSpeaker = true;

    /**
     * The current progress ticker; beginPlayback interrupts the old one before replacing it, so
     * only one ticker posts updates at a time.
     */
    Thread progressThread;

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * Last proximity reading, so the earpiece switch and wake lock change only on a near/far
     * transition, not on every sensor event.
     */
    boolean isProximitySensorFar = true;

    /**
     * Seeks only for user drags and only while playing; while paused, the new bar position is
     * applied on resume, because beginPlayback seeks to seekBar.getProgress().
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser){
            if (mediaPlayer.isPlaying()){
                mediaPlayer.seekTo(seekBar.getProgress());
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Back stops playback and restores normal audio mode with the loudspeaker on before finishing;
     * in Error the player was already released, so it is not touched.
     */
    @Override
    public void onBackPressed() {
        if (state != PlaybackState.Error) {
            state = PlaybackState.Stopped;
            mediaPlayer.stop();
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
        finish();
    }

    /**
     * State is set to Stopped before release so any queued ProgressUpdateRunnable returns instead
     * of reading the released player; the interrupt ends the ticker's sleep loop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (state != PlaybackState.Error) {
            state = PlaybackState.Stopped;
            progressThread.interrupt();
            mediaPlayer.release();
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * Rewinds both the player and the bar to 0 so the next play, which seeks to the bar's
     * progress, starts from the beginning.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        pausePlayback();
        mediaPlayer.seekTo(0);
        seekBar.setProgress(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Config is initialised first because the theme choice must be read from it before
        // setTheme.
        settings = Config.getInstance();
        settings.init(getApplicationContext());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // would not use it.
        if (settings.isDarkTheme()) {
            AppLog.log("PlayerActivity", "Set dark theme");
            setTheme(R.style.PlayerDarkTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        final Bundle extras = getIntent().getExtras();

        // Without extras no views are bound and nothing plays.
        if (extras != null) {

            // Expects the recording URI under "play_Uri" and its display name under "file_Name".
            final Uri playUri = Uri.parse(extras.getString("play_Uri"));
            String playDescription = extras.getString("file_Name");

            playPauseButton = (ImageView) findViewById(R.id.playerPauseButton);
            playPauseButton.setOnClickListener(new PlayPauseClickListener(this, playUri));

            seekBar = (SeekBar) findViewById(R.id.playerSeekBar);
            durationText = (TextView) findViewById(R.id.playerDuration);
            currentTimeText = (TextView) findViewById(R.id.playerCurrentLoc);
            currentTimeText.setText("00:00");

            speakerButton = (ImageButton) findViewById(R.id.playerSpeakerSwitcherButton);
            speakerButton.setOnClickListener(new SpeakerClickListener(this));

            TextView 	descriptionView = (TextView) findViewById(R.id.playerDescription);
            descriptionView.setText(playDescription);

            View cardView = findViewById(R.id.card_view_player);



            // The drag code uses withEndAction, added in Jelly Bean, so on older versions the card
            // keeps its layout position and gets no touch listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                dY = settings.getPlayerYCoordinate();

                AppLog.log("PlayerActivity", "dY = " + String.valueOf(dY));

                displayHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

                AppLog.log("PlayerActivity", "displaydY = " + String.valueOf(displayHeight));

                // With displayHeight 1920, a saved 900 is applied, while 0, a negative value or
                // 1800 puts the card at the top.
                if (dY > 0 && dY < (displayHeight - 200)) {     // the card top must stay at least 200 px above the bottom
                    cardView.animate()
                            .y(dY)
                            .setDuration(0)
                            .start();
                    AppLog.log("PlayerActivity", "moved to dY = " + String.valueOf(dY));

                } else {
                    cardView.animate()
                            .y(0f)
                            .setDuration(0)
                            .start();
                }
                cardView.setOnTouchListener(this);
            }

            // A click on the background around the card stops playback and closes the activity.
            final View rootView = findViewById(R.id.player_FrameLayout);
            rootView.setOnClickListener(new StopClickListener(this) );


            // proximity sensor initialisation
            if (settings.isProximitySensorUsed()){
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                if (sensorManager != null) {
                    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

                    PowerManager powerManager = ((PowerManager) getApplicationContext().getSystemService(POWER_SERVICE));

                    // This wake lock turns the screen off while held and something is near the
                    // sensor; onSensorChanged acquires it on near readings.
                    proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "app:proximity");

                    if (proximityWakeLock != null){
                        AppLog.log("PlayerActivity", "proximityWakeLock is not null");
                    } else {
                        AppLog.log("PlayerActivity", "proximityWakeLock is NULL !!!");
                    }
                } else {
                    AppLog.log("PlayerActivity", "sensorManager is NULL !!!");
                }
            }
            AppLog.log("PlayerActivity", "start !!!");
            // Starts playback at once, since the state is still Stopped here.
            playRecording(playUri);

        } else {
            AppLog.log("PlayerActivity", "No extra !!!!!!!!!!");
        }
    }

    /**
     * Used by the button and by onCompletion; the ticker stops itself once it sees the Paused
     * state.
     */
    final void pausePlayback() {
        mediaPlayer.pause();
        playPauseButton.setImageResource(R.drawable.ic_play_circle);
        state = PlaybackState.Paused;
    }

    /**
     * Each unit subtracts the whole larger units: 3,725,000 ms gives 1 h, 62−60=2 min and
     * 3725−3720=5 s, so "01:02:05", while 65,000 ms has no hours and gives "01:05". Hours drop
     * whole days, so 25 hours show as 01.
     */
    String formatTime(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millis));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        if (hours == 0) {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes,seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        }
    }

    /**
     * Playing and Preparing have no case, so a call then does nothing, and Error is ignored.
     * Paused resumes the existing player, and Stopped builds and prepares a new one synchronously.
     */
    void playRecording(Uri playFile) {
        switch (state) {
            case Error:
                break;
            case Paused: // Paused
                mediaPlayer.start();
                beginPlayback();
                break;
            case Stopped:
                try {

                    mediaPlayer = new MediaPlayer();
                    // On Lollipop and later the stream is tagged as media music through
                    // AudioAttributes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes.Builder builder = new AudioAttributes.Builder();
                        builder.setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
                        AudioAttributes attributes = builder.build();
                        mediaPlayer.setAudioAttributes(attributes);
                    }

                    mediaPlayer.setDataSource(getApplicationContext(), playFile);
                    mediaPlayer.prepare();

                    int duration = mediaPlayer.getDuration();

                    // A negative duration marks the recording as unusable: the player is released
                    // and the state becomes Error so later calls leave it alone. Otherwise the
                    // bar, still at 0, makes beginPlayback start from the beginning.
                    if (duration >= 0) {
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(this);
                        beginPlayback();
                        seekBar.setMax(duration);
                        seekBar.setOnSeekBarChangeListener(this);
                        durationText.setText(formatTime(duration));
                    } else {
                        state = PlaybackState.Error;
                        mediaPlayer.release();
                        durationText.setText("00:00");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.log("PlayerActivity", e.toString());
                    AppLog.log("PlayerActivity", e.getMessage());
                    mediaPlayer.release();
                    state = PlaybackState.Error;
                }
                break;
        }
    }

    /**
     * True routes audio to the earpiece with communication mode (in-call mode before Lollipop) and
     * the speakerphone off; false restores normal mode with the speakerphone on.
     */
    void setEarpieceMode(boolean speakerStatus) {
        AppLog.log("PlayerActivity", "Speaked OFF = " + String.valueOf(speakerStatus));
        if (speakerStatus) {
            // запускаем на разговорном динамике
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
            audioManager.setSpeakerphoneOn(false);
            speakerButton.setImageResource(R.drawable.ic_player_switch_volume_speaker);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            speakerButton.setImageResource(R.drawable.ic_player_switch_volume_phone);
        }

    }

    /**
     * Reads the platform status_bar_height dimension. If it is not found, it falls back to 25, or
     * 24 from Marshmallow, multiplied by density and rounded up, for example 24 × 2.0 = 48 px.
     */
    static int statusBarHeight(Context context) {
        Resources res = context.getResources();
        int result = 0;
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        } else {
            int statusBarHeight = 25;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 23
                statusBarHeight = 24;
            }
            result = (int)Math.ceil(statusBarHeight * res.getDisplayMetrics().density);
        }
        return result;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int displayHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

            // Down stores the card-to-finger offset and move places the card, keeping that offset:
            // a card at y 300 touched at raw 350 gives dY −50, so a move to raw 500 puts the card
            // at 450. Other actions return false.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dY = view.getY() - motionEvent.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    AppLog.log("PlayerActivity", "dY = " + String.valueOf(view.getY()));
                    // A move is ignored when the new top would be above 0 or less than 200 px from
                    // the bottom, the same limits onCreate checks. The end action saves the new
                    // position.
                    if ((motionEvent.getRawY() + dY) >= 0 && (motionEvent.getRawY() + dY) <= displayHeight - 200) {
                        view.animate()
                                .y(motionEvent.getRawY() + dY)
                                .setDuration(0)
                                .withEndAction(new PositionUpdateRunnable(this, view))
                                .start();
                    }
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    //  proximity sensor interface
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // If the sensor data is distance:
        if(sensorEvent.values[0] < 5) { // 5cm
            // the object is near
            if (isProximitySensorFar) {
                // On the near transition, audio switches to the earpiece and the screen-off wake
                // lock is acquired; onPause releases it if still held.
                isProximitySensorFar = false;
                AppLog.log("PlayerActivity", "isProximitySensorFar = " + String.valueOf(isProximitySensorFar));
                setEarpieceMode(!isProximitySensorFar);
                proximityWakeLock.acquire();
            }
        } else {
            if (!isProximitySensorFar) {
                // On the far transition, audio leaves the earpiece only if the user had the
                // loudspeaker selected; the wake lock is released either way.
                isProximitySensorFar = true;
                AppLog.log("PlayerActivity", "isProximitySensorFar = " + String.valueOf(isProximitySensorFar));
                if (onSpeaker) {
                    setEarpieceMode(!isProximitySensorFar);
                }
                proximityWakeLock.release();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }


    /**
     * Unregisters the sensor and releases a held wake lock so neither stays active while the
     * activity is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }

    /**
     * Registration happens here to pair with onPause; the wake lock is taken again if the last
     * reading was near, since onPause released it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            if (!isProximitySensorFar) {
                proximityWakeLock.acquire();
            }
        }
    }

    /**
     * Seeks to the bar's progress first so a resume after a user drag starts there. The state is
     * marked Playing before the new ticker starts, because the ticker loop exits at once unless
     * the state is Playing.
     */
    public void beginPlayback() {

        mediaPlayer.seekTo(seekBar.getProgress());
        state = PlaybackState.Playing;
        playPauseButton.setImageResource(R.drawable.ic_pause_circle);

        if (progressThread != null) {
            progressThread.interrupt();
        }
        progressThread = new Thread(new PlaybackThread(this));
        progressThread.start();
    }

    enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused,
        Error
    }
}
