package polis.app.callrecorder.recordings;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.TestSupport;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.RecordInfo;
import polis.app.callrecorder.settings.RecordingFilterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity over recordings whose files exist: newest first, Ann (noted), then 5552222, then 5553333. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    private Config settings;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        settings = TestSupport.settings();
        TestSupport.grantAllPermissions();
        long now = System.currentTimeMillis();
        // The three recordings are one, 60 and 120 minutes old: one with a note, one with an empty
        // note and one with a null note.
        TestSupport.addRecording("5551111", "In", now - 60000, "Ann about the invoice");
        TestSupport.addRecording("5552222", "Out", now - 3600000, "");
        TestSupport.addRecording("5553333", "In", now - 7200000, null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles so the posted list load has finished before the RecyclerView is read.
        TestSupport.idle();
        list = main.findViewById(R.id.recordList);
    }

    private View row(int position) {
        // The RecyclerView binds view holders only during layout; without this,
        // findViewHolderForAdapterPosition can return null. 1080×1920 is large enough for every
        // row here.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads contact_name, which shows a matched contact's name instead of the number, as in
     * renameOffersMatchingContacts.
     */
    private List<String> shownNumbers() {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            numbers.add(((TextView) row(i).findViewById(R.id.contact_name)).getText().toString());
        }
        return numbers;
    }

    /**
     * Depth-first search that also checks the view itself. Returns the first view of the type, or
     * null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void rowMenu(int position, int itemId) {
        row(position).findViewById(R.id.image_menu_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = popup.getMenu().findItem(itemId);
        // Calls the popup's listener directly instead of clicking the shown menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        TestSupport.idle();
    }

    /** Taps an item of the selection's action mode. */
    private void actionItem(int itemId) {
        try {
            // actionMode is read as a static field (get(null)), so renaming it or making it an
            // instance field breaks this helper. With no selection active, the mode is null and
            // this throws.
            Field field = RecordingsFragment.class.getDeclaredField("actionMode");
            field.setAccessible(true);
            ((android.support.v7.view.ActionMode) field.get(null)).getMenu().performIdentifierAction(itemId, 0);
            TestSupport.idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsEachRecording() throws Exception {
        assertEquals(3, list.getAdapter().getItemCount());
        View first = row(0);
        assertEquals("5551111", ((TextView) first.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("Ann about the invoice", ((TextView) first.findViewById(R.id.note)).getText().toString());
        assertEquals(View.GONE, row(1).findViewById(R.id.note).getVisibility());
        // Recordings created by TestSupport are shorter than a second.
        assertEquals("0:00", ((TextView) first.findViewById(R.id.call_duration)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.callDate)).getText().length() > 0);
        // The lock marker stays invisible on unlocked rows.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.frame_layout_lock).getVisibility());

        TestSupport.addRecording("5554444", "Out", System.currentTimeMillis(), "");
        pullToRefresh();
        assertEquals(4, list.getAdapter().getItemCount());
    }

    private void pullToRefresh() {
        try {
            SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
            // The refresh listener sits in SwipeRefreshLayout's private mListener and is called
            // directly, since no swipe gesture is performed. The 2 s idle lets the refresh finish.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void searchNarrowsTheListByNumberOrNoteUntilClosed() throws Exception {
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar_general)).getMenu().findItem(R.id.menu_search);
        SearchView searchView = (SearchView) search.getActionView();
        assertTrue(searchView.isShown());
        // Expands the search view before typing into it.
        searchView.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        searchView.setQuery("invoice", false);
        assertEquals(1, list.getAdapter().getItemCount());
        // A query matches any part of the number, as well as the note as shown just above.
        searchView.setQuery("555222", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("5552222", shownNumbers().get(0));
        // A refresh keeps the current query applied.
        pullToRefresh();
        assertEquals(1, list.getAdapter().getItemCount());

        View close = searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
        // The first close clears the query but leaves the field open. The second close collapses
        // it, and after that a refresh shows every recording.
        close.performClick();
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(searchView.isIconified());
        TestSupport.addRecording("5554444", "Out", System.currentTimeMillis(), "");
        pullToRefresh();
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysTheRecording() {
        row(0).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Player.class.getName(), play.getComponent().getClassName());
        Uri uri = Uri.parse(play.getStringExtra("play_Uri"));
        assertEquals("content", uri.getScheme());
        // Gives the recording a 5000 ms duration, which the player shows as 00:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestSupport.app(), uri), new ShadowMediaPlayer.MediaInfo(5000, 0));

        org.robolectric.android.controller.ActivityController<Player> controller = Robolectric.buildActivity(Player.class, play).setup();
        Player player = controller.get();
        assertEquals("00:05", ((TextView) player.findViewById(R.id.playerDuration)).getText().toString());
        assertEquals(5000, ((SeekBar) player.findViewById(R.id.playerSeekBar)).getMax());
        assertTrue(player.mediaPlayer.isPlaying());
        player.findViewById(R.id.playerPauseButton).performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        player.findViewById(R.id.playerPauseButton).performClick();
        assertTrue(player.mediaPlayer.isPlaying());

        player.findViewById(R.id.playerSpeakerSwitcherButton).performClick();
        AudioManager audio = (AudioManager) player.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The speaker button turns the speakerphone off and sets the communication audio mode.
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        View card = player.findViewById(R.id.card_view_player);
        // Dragging the card down by 100 px makes the player store a new Y position.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotEquals(0f, settings.getPlayerYCoordinate(), 0f);

        // Plays on to about 4.6 s, seeks there and idles 1 s more, so playback reaches its 5000 ms
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        ((SeekBar) player.findViewById(R.id.playerSeekBar)).setProgress(player.mediaPlayer.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(player.mediaPlayer.isPlaying());
        player.findViewById(R.id.playerPauseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing play after the end starts again from the beginning.
        assertTrue("plays again from the start", player.mediaPlayer.getCurrentPosition() < 1000);
        controller.pause().stop().destroy();
        // Destroying the activity releases the player, which leaves it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mediaPlayer).getState());
    }

    @Test
    public void externalPlayerGetsTheFileOrAToastSaysNoneIsThere() {
        TestSupport.prefs().edit().putBoolean("useExternalPlayer", true).commit();
        row(1).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("audio/x-wav", view.getType());

        // From here on, startActivity fails when no activity resolves. With no player registered,
        // the app shows a toast.
        shadowOf(TestSupport.app()).checkActivities(true);
        row(1).performClick();
        assertEquals(main.getString(R.string.no_player_app_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteWithUndoAndDismissal() {
        // A long click starts a selection holding row 0.
        row(0).performLongClick();
        actionItem(R.id.menu_delete);
        TestSupport.idle();
        assertEquals(2, list.getAdapter().getItemCount());
        View undo = main.findViewById(android.support.design.R.id.snackbar_action);
        undo.performClick();
        // Undo brings the row back within the idle time; all three records are still stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("5551111", shownNumbers().get(0));
        assertEquals(3, TestSupport.records().size());

        // Index 2 is the oldest recording, 5553333. Once locked, it must survive a select-all
        // delete.
        RecordInfo locked = TestSupport.records().get(2);
        locked.setLocked(1);
        new CallRecordDatabase(TestSupport.app()).updateRecord(locked);
        // The fragment is shown again so the lock is reloaded. The old RecyclerView is replaced,
        // so it is looked up again.
        main.showRecordingsFragment();
        TestSupport.idle();
        list = main.findViewById(R.id.recordList);
        row(0).performLongClick();
        actionItem(R.id.menu_select_all);
        actionItem(R.id.menu_delete);
        // Idles 12 s so the undo bar is dismissed and the deletion is carried out. Only the locked
        // record and its file remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        List<RecordInfo> left = TestSupport.records();
        assertEquals(1, left.size());
        assertEquals("5553333", left.get(0).getPhoneNumber());
        assertEquals(1, new File(settings.getStoragePath()).list((dir, name) -> name.endsWith(".wav")).length);
    }

    @Test
    public void lockRenamesTheFileAndUnlockRenamesItBack() {
        String path = TestSupport.records().get(1).getFilePath();
        row(1).performLongClick();
        actionItem(R.id.menu_lock);
        TestSupport.idle();
        RecordInfo locked = TestSupport.records().get(1);
        assertEquals(1, (int) locked.getLocked());
        // Locking inserts _lock before the extension, e.g. x_5552222_Out.wav becomes
        // x_5552222_Out_lock.wav. Unlocking restores the old name.
        assertEquals(path.replace(".wav", "_lock.wav"), locked.getFilePath());
        assertTrue(new File(locked.getFilePath()).exists());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.frame_layout_lock).getVisibility());

        row(1).performLongClick();
        actionItem(R.id.menu_lock);
        TestSupport.idle();
        assertEquals(path, TestSupport.records().get(1).getFilePath());
        assertTrue(new File(path).exists());
    }

    @Test
    public void shareSendsTheSelectedFiles() {
        // Tapping a contact photo starts a selection. After that, a row tap adds to the selection
        // instead of playing, so the title counts 2.
        row(0).findViewById(R.id.contactPhoto).performClick();
        row(2).performClick();
        assertEquals("2", ((TextView) main.findViewById(android.support.v7.appcompat.R.id.action_bar_title)).getText().toString());
        actionItem(R.id.menu_share);
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // Files are shared as content URIs under the app's FileProvider authority.
        assertTrue(files.get(0).toString().startsWith("content://polis.app.callrecorder.fileprovider/"));
    }

    @Test
    public void renameTakesTheTypedNumber() {
        rowMenu(1, R.id.menu_rename);
        EditText name = find(dialog().getWindow().getDecorView(), EditText.class);
        name.setText("5550000");
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        RecordInfo renamed = TestSupport.records().get(1);
        assertEquals("5550000", renamed.getPhoneNumber());
        // Renaming also renames the file, whose name ends in _number_direction.wav.
        assertTrue(renamed.getFilePath().endsWith("_5550000_Out.wav"));
        assertTrue(new File(renamed.getFilePath()).exists());
        assertEquals("5550000", shownNumbers().get(1));
    }

    /** The phone's contacts: Ann Lee, 5557777. */
    public static class Contacts extends android.content.ContentProvider {
        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            if (args != null && ("ann lee 5557777").contains(args[0].replace("%", "").toLowerCase())) {
                cursor.addRow(new Object[]{"Ann Lee", "5557777"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void renameOffersMatchingContacts() throws Exception {
        // Registered under the contacts authority so the rename dialog's lookup reaches it.
        Robolectric.setupContentProvider(Contacts.class, android.provider.ContactsContract.AUTHORITY);
        pickAnnInTheRenameDialog(1);
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        RecordInfo renamed = TestSupport.records().get(1);
        assertEquals("5557777", renamed.getPhoneNumber());
        assertEquals("Ann Lee", shownNumbers().get(1));
        assertTrue(new File(renamed.getFilePath()).getName().endsWith("_5557777_Out.wav"));

        pickAnnInTheRenameDialog(2);
        // Picking a suggestion and then pressing the negative button applies nothing. The next
        // rename takes the typed number.
        dialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        rowMenu(2, R.id.menu_rename);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("5550000");
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("5550000", TestSupport.records().get(2).getPhoneNumber());

        pickAnnInTheRenameDialog(2);
        dialog().cancel();
        rowMenu(2, R.id.menu_rename);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("555$1");
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // A $ in the new name is kept literally in the file name.
        assertTrue(TestSupport.records().get(2).getFilePath().endsWith("_555$1_In.wav"));
    }

    private void pickAnnInTheRenameDialog(int position) throws InterruptedException {
        rowMenu(position, R.id.menu_rename);
        android.widget.AutoCompleteTextView name = find(dialog().getWindow().getDecorView(), android.widget.AutoCompleteTextView.class);
        name.setText("ann");
        // Suggestions are filtered asynchronously; this waits up to 100 × 20 ms = 2 s for them.
        for (int i = 0; i < 100 && name.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        assertEquals(1, name.getAdapter().getCount());
        // The click listener needs a parent view, so a ListView over the same adapter carries
        // position 0, the only suggestion.
        android.widget.ListView suggestions = new android.widget.ListView(main);
        suggestions.setAdapter(name.getAdapter());
        name.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
    }

    @Test
    public void noteIsAddedAndDeleted() {
        rowMenu(1, R.id.menu_note);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("call back");
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("call back", TestSupport.records().get(1).getNote());
        assertEquals("call back", ((TextView) row(1).findViewById(R.id.note)).getText().toString());

        rowMenu(1, R.id.menu_note);
        // The neutral button deletes the note, leaving an empty string.
        dialog().getButton(Dialog.BUTTON_NEUTRAL).performClick();
        TestSupport.idle();
        assertEquals("", TestSupport.records().get(1).getNote());
    }

    @Test
    public void addToFilterDialAndInfo() {
        rowMenu(0, R.id.menu_add_to_filter);
        // Adding to the filter stores the number and opens the filter screen.
        assertEquals("5551111", new CallRecordDatabase(TestSupport.app()).getAllFilters().get(0).getPhoneNumber());
        assertEquals(RecordingFilterActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A dialer is registered for this exact tel: intent so that it resolves in the package
        // manager.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551111")), dialer);
        rowMenu(0, R.id.menu_dail);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551111", dial.getDataString());

        rowMenu(0, R.id.menu_rec_info);
        List<String> texts = TestSupport.texts(dialog().getWindow().getDecorView());
        assertTrue(texts.contains("Ann about the invoice"));
        // 1.0 kB is the size text shown for the recording's file.
        assertTrue(texts.contains("1.0 kB"));
        assertTrue(texts.contains(TestSupport.records().get(0).getFilePath()));
    }
}
