/*
 * Shows the saved call recordings in a swipe-to-refresh list, opens one in the app's player or in
 * an outside app, and runs multi-select actions: delete with undo, lock and share. The recordings
 * list is loaded from the database and handed to the adapter as the same object, so reloads refill
 * it in place. Deletes are deferred. Rows leave the list at once but go into pendingDeletes, and
 * their files and database rows are removed only when commitPendingDeletes runs, for example on
 * pause or on any touch of the list. The selection drives a shared action mode that is started,
 * retitled and finished as the selected count changes.
 */
package polis.app.callrecorder.recordings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.core.CallRecordDatabase;
import polis.app.callrecorder.core.Config;
import polis.app.callrecorder.core.RecordInfo;

public class RecordingsFragment
  extends Fragment
{
  /**
   * Static, so the snackbar and the action mode are shared by every instance of this fragment and
   * outlive any one of them.
   */
  private static Snackbar undoSnackbar;
  private static ActionMode actionMode;
  Config settings;
  RecordingsAdapter adapter;
  RecyclerView recordList;
  boolean searchActive = false;
  private SwipeRefreshLayout swipeRefresh;
  /**
   * recordings is the very list the adapter displays. pendingDeletes holds records removed from it
   * but not yet deleted from disk, and deletedPositions holds the list positions they were removed
   * from, in removal order.
   */
  List<RecordInfo> recordings = new ArrayList();
  List<RecordInfo> pendingDeletes = new ArrayList();
  ArrayList<Integer> deletedPositions = new ArrayList();
  
  /**
   * Starts the app's Player activity with the file's URI and name as extras. From Android M on,
   * the URI is a content URI from the FileProvider registered under the package name plus
   * ".fileprovider", with read permission granted; earlier versions get a plain file URI.
   */
  private void openPlayer(int position)
  {
    File file = new File(this.recordings.get(position).getFilePath());
    
    Intent playIntent = new Intent(getContext(), Player.class);
    playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      String packageName = getActivity().getPackageName();
      Uri uri = FileProvider.getUriForFile(getContext(), packageName + ".fileprovider", file);
      playIntent.putExtra("play_Uri", uri.toString());
      playIntent.putExtra("file_Name", file.getName());
    }
    else
    {
      playIntent.putExtra("play_Uri", Uri.fromFile(file).toString());
      playIntent.putExtra("file_Name", file.getName());
    }
    getContext().startActivity(playIntent);
  }
  
  private void openWithExternalApp(int position)
  {
    // A negative position, such as RecyclerView's NO_POSITION of -1, leaves nothing to open.
    if (position < 0) {
      return;
    }
    File file = new File(this.recordings.get(position).getFilePath());
    
    String name = file.getName();
    // Takes the text after the last dot, so "call.amr" gives "amr". With no dot, lastIndexOf is
    // -1, so the whole name is used.
    String extension = name.substring(name.lastIndexOf(".") + 1);
    
    MimeTypeMap type = MimeTypeMap.getSingleton();
    // This may be null for an unknown extension, and the intent is then sent with no MIME type.
    String mime = type.getMimeTypeFromExtension(extension);
    try
    {
      Intent play = new Intent();
      play.setAction(Intent.ACTION_VIEW);
      play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
        play.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Here the provider authority is written out in full rather than built from the package
        // name.
        Uri uri = FileProvider.getUriForFile(getContext(), "polis.app.callrecorder.fileprovider", file);
        play.setDataAndType(uri, mime);
      }
      else
      {
        Uri uri = Uri.fromFile(file);
        play.setDataAndType(uri, mime);
      }
      getContext().startActivity(play);
    }
    catch (ActivityNotFoundException ae)
    {
      // Reached when no installed app handles the view intent.
      Toast.makeText(getContext(), R.string.no_player_app_found, Toast.LENGTH_LONG).show();
    }
    catch (IllegalArgumentException e)
    {
      // FileProvider throws this when the file lies outside its configured paths; the error is
      // only logged.
      AppLog.log("RecordingsFragment", e.toString());
    }
  }
  
  /**
   * Deletes every pending record from disk and database over one database connection, then closes
   * the undo snackbar and empties both pending lists. Each record is handled inside its own try
   * block, so one failure does not stop the rest.
   */
  final void commitDeletes()
  {
    CallRecordDatabase db = new CallRecordDatabase(getContext());
    for (RecordInfo rec : this.pendingDeletes) {
      try
      {
        File file = new File(rec.getFilePath());
        // the row goes only with its file
        if (file.delete() || !file.exists()) {
          // Reached when the delete succeeded or the file was already missing. A file that
          // survives keeps its row, and that row reappears on the next reload.
          db.deleteRecord(rec);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    db.close();
    // Runs whether or not any file was deleted, so a commit always ends the undo offer.
    dismissUndo();
    
    this.pendingDeletes.clear();
    this.deletedPositions.clear();
  }
  
  /**
   * Refills the shared list in place with clear and addAll, so the adapter, which holds this same
   * list, sees the new rows after a notify call. The isAdded check skips the reload when the
   * fragment has no context to open the database with.
   */
  private void reloadRecordings()
  {
    if (isAdded())
    {
      CallRecordDatabase db = new CallRecordDatabase(getContext());
      this.recordings.clear();
      this.recordings.addAll(db.getAllRecords());
      db.close();
      AppLog.log("RecordingsFragment", "list updated!!!");
    }
  }
  
  @Override
  public void onPause()
  {
    // Pending deletes become final before the fragment leaves the screen, so undo is no longer
    // possible once it is paused.
    commitPendingDeletes();
    
    super.onPause();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setHasOptionsMenu(true);
  }
  
  public void openRecording(int position)
  {
    // Reads the player preference each time, so a change in settings applies to the next recording
    // opened.
    Config settings = Config.getInstance();
    settings.init(getContext());
    if (settings.isExternalPlayerEnabled()) {
      openWithExternalApp(position);
    } else {
      openPlayer(position);
    }
  }
  
  /**
   * Moves each selected, unlocked recording from the list into pendingDeletes and shows an undo
   * snackbar with the count; nothing is removed from disk here.
   */
  public void deleteSelected()
  {
    SparseBooleanArray selected = this.adapter.getSelectedPositions();
    // SparseBooleanArray keeps its keys in ascending order, so walking from the last index removes
    // the highest positions first and the lower positions still to visit do not shift. For
    // example, with rows 2 and 5 selected, row 5 is removed before row 2. Going upward instead,
    // removing row 2 would move the old row 5 to position 4.
    for (int i = selected.size() - 1; i >= 0; i--) {
      if (selected.valueAt(i))
      {
        int deletedItemPosition = selected.keyAt(i);
        // locked recordings are kept and only deselected
        if (this.recordings.get(selected.keyAt(i)).getLocked() == 0)
        {
          this.pendingDeletes.add(this.recordings.get(deletedItemPosition));
          this.deletedPositions.add(Integer.valueOf(deletedItemPosition));
          AppLog.log("RecordingsFragment", "deletedItemPosition = " + String.valueOf(deletedItemPosition));
          this.recordings.remove(deletedItemPosition);
          
          this.adapter.notifyItemRemoved(deletedItemPosition);
          // The rows after the removed one have moved up by one, so their bound positions are
          // refreshed too.
          this.adapter.notifyItemRangeChanged(deletedItemPosition, this.recordings.size() - deletedItemPosition);
        }
        else
        {
          // Deleting this key shifts only the entries at higher indexes, which the loop has
          // already passed.
          selected.delete(deletedItemPosition);
          this.adapter.notifyItemChanged(deletedItemPosition);
        }
      }
    }
    if ((this.pendingDeletes.size() > 0) && (getActivity() != null))
    {
      String undoText = getActivity().getString(R.string.undo).toUpperCase(Locale.getDefault());
      
      View view = getActivity().getCurrentFocus();
      // Snackbar needs a view to attach to, and the list serves when nothing has focus.
      if (view == null) {
        view = this.recordList;
      }
      // 10000 is the display time in milliseconds; the text is the pending count followed by the
      // deleted string.
      undoSnackbar = Snackbar.make(view, String.valueOf(this.pendingDeletes.size()) + " " + getString(R.string.deleted), 10000);
      
      undoSnackbar.addCallback(new UndoSnackbarCallback(this));
      undoSnackbar.setAction(undoText, new View.OnClickListener()
      {
        public void onClick(View v) {}
      });
      undoSnackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
      undoSnackbar.show();
      AppLog.log("RecordingsFragment", "!!!show undo");
    }
    // Ends the selection mode once the batch is done.
    if (actionMode != null) {
      actionMode.finish();
    }
  }
  
  public void dismissUndo()
  {
    // Only dismisses a snackbar that is visible or waiting to show.
    if ((undoSnackbar != null) && (undoSnackbar.isShownOrQueued())) {
      undoSnackbar.dismiss();
    }
  }
  
  // Locking renames the file with a "_lock" suffix before the extension; unlocking removes it.
  public void toggleLock()
  {
    SparseBooleanArray selected = this.adapter.getSelectedPositions();
    for (int i = selected.size() - 1; i >= 0; i--) {
      if (selected.valueAt(i))
      {
        // The flag is flipped first, and the new value then picks which rename to try.
        this.recordings.get(selected.keyAt(i)).setLocked(this.recordings.get(selected.keyAt(i)).getLocked() == 0 ? 1 : 0);
        if (this.recordings.get(selected.keyAt(i)).getLocked() == 1)
        {
          try
          {
            File f = new File(this.recordings.get(selected.keyAt(i)).getFilePath());
            // For example, "/rec/call.amr" with extension ".amr" becomes "/rec/call_lock.amr".
            String newName = this.recordings.get(selected.keyAt(i)).getFilePath().replace(fileExtension(f), "_lock" + fileExtension(f));
            
            // The stored path changes only if the rename succeeds. Otherwise the record keeps its
            // old path, but the flipped flag is still saved below.
            if (f.renameTo(new File(newName))) {
              this.recordings.get(selected.keyAt(i)).setFilePath(newName);
            }
          }
          catch (Exception e)
          {
            AppLog.log("RecordingsFragment", "Exception during file lock");
            e.printStackTrace();
          }
        }
        else
        {
          try
          {
            this.recordings.get(selected.keyAt(i)).setLocked(0);
            File f = new File(this.recordings.get(selected.keyAt(i)).getFilePath());
            // For example, "/rec/call_lock.amr" becomes "/rec/call.amr".
            String newName = this.recordings.get(selected.keyAt(i)).getFilePath().replace("_lock.", ".");
            
            if (f.renameTo(new File(newName))) {
              this.recordings.get(selected.keyAt(i)).setFilePath(newName);
            }
          }
          catch (Exception e)
          {
            AppLog.log("RecordingsFragment", "Exception during file unlock");
            e.printStackTrace();
          }
        }
        // Each toggled record is written over its own database connection, and then its row is
        // rebound.
        CallRecordDatabase db = new CallRecordDatabase(getContext());
        db.updateRecord(this.recordings.get(selected.keyAt(i)));
        db.close();
        this.adapter.notifyItemChanged(selected.keyAt(i));
      }
    }
    if (actionMode != null) {
      actionMode.finish();
    }
  }
  
  public void commitPendingDeletes()
  {
    // Makes commitDeletes, and its snackbar dismissal, run only when something is pending.
    if (this.pendingDeletes.size() > 0) {
      commitDeletes();
    }
  }
  
  public void resetSelection()
  {
    // Selects every row. An action mode must be active, since its title is set to the new count.
    this.adapter.selectAll();
    actionMode.setTitle(String.valueOf(this.adapter.getSelectedCount()));
  }
  
  public void clearActionMode()
  {
    // Only forgets the static reference without finishing the mode. While the reference is set,
    // onItemSelectionChanged will not start a new mode.
    if (actionMode != null) {
      actionMode = null;
    }
  }
  
  public void shareSelected()
  {
    Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
    share.setType("audio/file");
    share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
    
    // Collects a content URI for each selected file. Files whose URI cannot be made are logged and
    // left out of the share.
    ArrayList<Uri> files = new ArrayList();
    files.clear();
    
    SparseBooleanArray selected = this.adapter.getSelectedPositions();
    for (int i = selected.size() - 1; i >= 0; i--) {
      if (selected.valueAt(i)) {
        try
        {
          File file = new File(this.recordings.get(selected.keyAt(i)).getFilePath());
          Uri uri = FileProvider.getUriForFile(getContext(), "polis.app.callrecorder.fileprovider", file);
          files.add(uri);
        }
        catch (Exception e)
        {
          AppLog.log("RecordingsFragment", e.toString());
        }
      }
    }
    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
    try
    {
      startActivity(Intent.createChooser(share, getString(R.string.share)));
    }
    catch (Exception e)
    {
      e.printStackTrace();
      AppLog.log("RecordingsFragment", e.getMessage());
      // Any failure to start the chooser is reported with the too-many-items message.
      Toast.makeText(getContext(), getString(R.string.to_many_items_selected), Toast.LENGTH_SHORT).show();
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_main_list, container, false);
    
    this.settings = Config.getInstance();
    this.settings.init(getContext());
    
    // The list is loaded before the adapter is built, and the adapter receives this same list
    // object.
    reloadRecordings();
    this.recordList = ((RecyclerView)view.findViewById(R.id.recordList));
    registerForContextMenu(this.recordList);
    this.adapter = new RecordingsAdapter(this, getContext(), this.recordings);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    this.recordList.setLayoutManager(layoutManager);
    this.recordList.setAdapter(this.adapter);
    
    this.swipeRefresh = ((SwipeRefreshLayout)view.findViewById(R.id.swipe_container));
    this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
    {
      public void onRefresh()
      {
        // Refresh is refused while rows are selected or a search is active, and the spinner is
        // simply stopped.
        if ((RecordingsFragment.actionMode != null) || (RecordingsFragment.this.searchActive)) {
          RecordingsFragment.this.swipeRefresh.setRefreshing(false);
        } else {
          RecordingsFragment.this.reloadRecordings();
          RecordingsFragment.this.adapter.notifyDataSetChanged();
          // The reload happens at once; the spinner is kept for one second before it is hidden.
          new Handler().postDelayed(new Runnable()
          {
            public void run()
            {
              RecordingsFragment.this.swipeRefresh.setRefreshing(false);
            }
          }, 1000L);
        }
      }
    });
    this.recordList.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View v, MotionEvent event)
      {
        // Any touch on the list ends the undo window by committing pending deletes. Returning
        // false lets scrolling and clicks go on as usual.
        RecordingsFragment.this.commitPendingDeletes();
        return false;
      }
    });
    return view;
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.menu_recordings, menu);
    MenuItem searchItem = menu.findItem(R.id.menu_search);
    SearchView searchView = (SearchView)searchItem.getActionView();
    
    searchView.setQueryHint(getString(R.string.name) + ", " + getString(R.string.number) + ", " + getString(R.string.note));
    
    searchView.setOnQueryTextListener(new SearchQueryListener(this));
    
    searchView.setOnCloseListener(new SearchView.OnCloseListener()
    {
      public boolean onClose()
      {
        RecordingsFragment.this.searchActive = false;
        // Returning false lets the SearchView carry out its usual close handling.
        return false;
      }
    });
  }
  
  /**
   * Toggles one row and keeps the action mode in step with the selected count. A first selection
   * starts the mode, an empty selection finishes it, and any other change updates its title. For
   * example, selecting two rows gives the title "2", and deselecting both finishes the mode.
   */
  public void onItemSelectionChanged(RecordingsAdapter.RecordingViewHolder v, int position)
  {
    this.adapter.toggleSelection(v, position);
    boolean hasCheckedItems = this.adapter.getSelectedCount() > 0;
    if ((hasCheckedItems) && (actionMode == null))
    {
      // The host activity must be a MainActivity. startSupportActionMode can return null, hence
      // the check below.
      actionMode = ((MainActivity)getActivity()).startSupportActionMode(new ActionModeCallback(this, this.adapter));
      if (actionMode != null) {
        actionMode.setTitle(String.valueOf(this.adapter.getSelectedCount()));
      }
    }
    else if ((!hasCheckedItems) && (actionMode != null))
    {
      actionMode.finish();
    }
    else if (actionMode != null)
    {
      actionMode.setTitle(String.valueOf(this.adapter.getSelectedCount()));
    }
  }
  
  /**
   * Returns the extension with its dot, so "call.amr" gives ".amr". With no dot, substring(-1)
   * throws and the empty string is returned.
   */
  private String fileExtension(File file)
  {
    String fileName = file.getName();
    try
    {
      return fileName.substring(fileName.lastIndexOf("."));
    }
    catch (Exception e) {}
    return "";
  }
}
