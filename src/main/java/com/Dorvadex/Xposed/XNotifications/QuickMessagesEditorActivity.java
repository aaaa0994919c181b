/*
 * Edits the list of WhatsApp quick messages stored in AppSettings. The list view shows them
 * through SelectableListAdapter. A long press starts a support action mode, in which taps toggle
 * selection, the title shows the count, and actions select all or remove after a confirmation. The
 * add action swaps the list for an input layout and switches the toolbar items; saving appends
 * non-empty text and writes the whole list back to preferences. Selection lives in a
 * SparseBooleanArrayParcelable shared with the adapter, which is kept across recreation together
 * with the select-all flag.
 */
package com.Dorvadex.Xposed.XNotifications;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Dorvadex.Shared.SparseBooleanArrayParcelable;
import com.Dorvadex.Shared.listeners.ItemClickListener;
import com.Dorvadex.Shared.util.ShareUtils;
import com.Dorvadex.Xposed.XNotifications.adapters.SelectableListAdapter;
import com.Dorvadex.Xposed.XNotifications.dialogs.AppHelper;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;

import java.util.ArrayList;

public class QuickMessagesEditorActivity extends AppCompatActivity
    implements ActionMode.Callback, ItemClickListener {

  /**
   * Replaced by the stored list on the first refreshList and handed to the adapter. Add and remove
   * change it in place and then write it back to preferences.
   */
  private ArrayList<String> messages = new ArrayList<>();
  private RecyclerView recyclerView;
  private SelectableListAdapter adapter;
  private TextView emptyView;
  /**
   * The same array is given to the adapter, so clearing it here clears the adapter's selection. It
   * is restored from saved state so a selection survives recreation.
   */
  private SparseBooleanArrayParcelable selectedItems;
  /**
   * Non-null only while selection mode is showing; onDestroyActionMode sets it back to null.
   */
  private ActionMode actionMode;
  private Toolbar toolbar;
  private AppSettings prefs;
  /**
   * These stay null until onCreateOptionsMenu runs. saveItem being visible marks add mode, which
   * onKeyDown relies on.
   */
  private MenuItem addItem;
  private MenuItem saveItem;
  private MenuItem cancelItem;
  private RelativeLayout listLayout;
  /**
   * Flipped by the select-all action to choose between selecting everything and clearing; reset
   * when the action mode ends.
   */
  private boolean selectAll;
  private LinearLayout addMessageLayout;
  private EditText messageInput;
  private InputMethodManager inputMethodManager;

  /**
   * The first call loads the stored messages and builds the adapter. Later calls push the
   * in-memory list into that adapter without reading preferences again. It needs recyclerView,
   * emptyView and prefs to be set first.
   */
  private void refreshList() {
    if (adapter == null) {
      messages = prefs.getWhatsAppQuickMessages();
      adapter = new SelectableListAdapter(this, messages, selectedItems);
      adapter.setListener(this);
      recyclerView.setAdapter(adapter);
    } else {
      adapter.setItems(messages);
    }
    updateEmptyView();
  }

  private void updateEmptyView() {
    emptyView.setVisibility(messages.size() == 0 ? View.VISIBLE : View.GONE);
  }

  /**
   * Leaves add mode: restores the toolbar items, title and up button, and shows the list again.
   */
  private void showListView() {
    addItem.setVisible(true);
    saveItem.setVisible(false);
    cancelItem.setVisible(false);
    hideKeyboard();
    listLayout.setVisibility(View.VISIBLE);
    addMessageLayout.setVisibility(View.GONE);
    toolbar.setTitle(getString(R.string.whatsapp_quick_messages));
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void hideKeyboard() {
    final View view = this.getCurrentFocus();
    if (view != null) {
      inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * The first selection starts the action mode, and reaching zero selected finishes it, which
   * triggers onDestroyActionMode. While the mode is active its title shows the count, so two
   * selected items give "2".
   */
  private void updateActionTitle() {
    boolean hasSelectedItems = false;
    if (adapter.getSelectedCount() > 0) hasSelectedItems = true;
    if (hasSelectedItems && actionMode == null) {
      actionMode = this.startSupportActionMode(this);
    } else if (!hasSelectedItems && actionMode != null) {
      actionMode.finish();
    }
    if (actionMode != null) {
      actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
    }
  }

  private void confirmRemove() {
    FrameLayout dialogLayout = new FrameLayout(this);
    // Reuses the checkbox dialog layout with the checkbox hidden, leaving only the question.
    View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_with_checkbox, dialogLayout);
    TextView textView = dialogView.findViewById(android.R.id.text1);
    textView.setText(getString(R.string.remove_selected_messages_en));
    CheckBox checkBox = dialogView.findViewById(R.id.checkBox);
    checkBox.setVisibility(View.GONE);

    AlertDialog.Builder builder = AppHelper.createAlertDialogBuilder(this);
    builder.setView(dialogView)
        .setPositiveButton(getString(R.string.remove_en), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Read before locking so that the lock is released back to sensor orientation only if
            // auto-rotate was on.
            final boolean autoRotate = ShareUtils.isAutoRotateEnabled(QuickMessagesEditorActivity.this);
            // Orientation is locked while the list is edited off the UI thread and the progress
            // dialog is showing, so a rotation cannot recreate the activity midway.
            QuickMessagesEditorActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            final ProgressDialog progressDlg = new ProgressDialog(QuickMessagesEditorActivity.this);
            progressDlg.setCancelable(false);
            progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDlg.setMessage(getString(R.string.removing_messages));
            progressDlg.show();
            final Runnable removeRunnable = new Runnable() {
              public void run() {
                ArrayList<Integer> selectedItems = adapter.getSelectedPositions();

                // Removed by position from the last one down, so each removal leaves the earlier
                // positions in place and a duplicate message keeps its own slot.
                for (int i = selectedItems.size() - 1; i >= 0; i--) {
                  messages.remove((int) selectedItems.get(i));
                }

                // Clears the shared selection array, so the adapter sees nothing selected.
                QuickMessagesEditorActivity.this.selectedItems.clear();
                // Saving, refreshing and the title update run on the UI thread. With no selection
                // left, updateActionTitle ends the action mode.
                QuickMessagesEditorActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (autoRotate) {
                      // Release the lock
                      QuickMessagesEditorActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    progressDlg.dismiss();
                    prefs.setWhatsAppQuickMessages(messages);
                    refreshList();
                    updateActionTitle();
                  }
                });
              }
            };
            (new Handler()).postDelayed(new Runnable() {
              @Override
              public void run() {
                Thread thread = new Thread(removeRunnable);
                thread.start();
              }
            }, 500);
            // Only the confirmation closes here; the progress dialog stays until the worker's UI
            // callback dismisses it.
            dialog.dismiss();
          }
        })
        .setNegativeButton(R.string.cancel_en, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });

    AlertDialog alert = builder.create();
    alert.show();
  }

  @Override
  public void onItemClick(View view, int position) {
    // A plain tap toggles selection only while the action mode is active; otherwise it does
    // nothing.
    if (actionMode != null) {
      onItemLongClick(view, position);
    }
  }

  @Override
  public void onItemLongClick(View view, int position) {
    // A long press toggles the item, which also starts the action mode on the first selection.
    adapter.toggleSelection(position);
    updateActionTitle();
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    boolean result = true;

    switch (item.getItemId()) {
      case R.id.action_remove:
        confirmRemove();
        break;
      case R.id.action_select_all:
        selectAll = selectAll ? false : true;
        if (selectAll) {
          adapter.selectAll();
        } else {
          adapter.clearSelection();
        }
        updateActionTitle();
        break;

      default:
        result = false;
        break;
    }

    return result;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fade-in is used only on a fresh start, not when the activity is recreated from saved state.
    if (savedInstanceState == null) {
      this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    this.setContentView(R.layout.activity_quick_messages_editor);

    toolbar = this.findViewById(R.id.app_bar);
    toolbar.setTitle(getString(R.string.whatsapp_quick_messages));
    setSupportActionBar(toolbar);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // The status bar color needs API 21 or higher.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      // finally change the color
      window.setStatusBarColor(getResources().getColor(R.color.primary_dark));
    }

    prefs = AppSettings.getSettings(this);
    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    emptyView = this.findViewById(android.R.id.empty);

    recyclerView = findViewById(R.id.recycler_view);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    // The restored selection must exist before refreshList, which passes it to the adapter.
    if (savedInstanceState != null) {
      selectAll = savedInstanceState.getBoolean("IsSelectAll");
      selectedItems = (SparseBooleanArrayParcelable) savedInstanceState.getParcelable("SparseBooleanArray");
    } else {
      selectedItems = new SparseBooleanArrayParcelable();
    }
    recyclerView.addItemDecoration(new ListDividerDecoration(this, null));

    // Runs before the layouts and input are looked up; it uses only recyclerView, emptyView and
    // prefs.
    refreshList();
    listLayout = this.findViewById(R.id.recycler_view_layout);
    addMessageLayout = this.findViewById(R.id.add_message_view_layout);
    messageInput = findViewById(R.id.message_view);
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    // Inflate a menu resource providing context menu items
    MenuInflater inflater = mode.getMenuInflater();
    inflater.inflate(R.menu.action_mode_quick_messages_editor, menu);
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_quick_messages_editor, menu);
    addItem = menu.findItem(R.id.action_add_quick_message);
    saveItem = menu.findItem(R.id.action_save);
    cancelItem = menu.findItem(R.id.action_cancel);
    return true;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // Runs whether the mode ends by back or by finish() from updateActionTitle, resetting the
    // toggle and the selection.
    selectAll = false;
    actionMode = null;
    adapter.clearSelection();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;

    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
      // In add mode, back returns to the list instead of leaving the activity.
      if (saveItem.isVisible()) {
        showListView();
        handled = true;
      }
    }

    if (!handled) {
      handled = super.onKeyDown(keyCode, event);
    }

    return handled;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean result = true;

    // Enters add mode: hides the list and the up button, clears the input and asks for the
    // keyboard.
    if (id == R.id.action_add_quick_message) {
      addItem.setVisible(false);
      saveItem.setVisible(true);
      cancelItem.setVisible(true);
      listLayout.setVisibility(View.GONE);
      addMessageLayout.setVisibility(View.VISIBLE);
      toolbar.setTitle("");
      getSupportActionBar().setHomeButtonEnabled(false);
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      messageInput.setText("");
      messageInput.requestFocus();
      inputMethodManager.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
    } else if (id == R.id.action_save) {
      // showListView hides the keyboard but leaves the input text, so the message can still be
      // read after it.
      showListView();

      String message = messageInput.getText().toString();

      // Empty text is dropped; a duplicate of an existing message is added as a new entry.
      if (!TextUtils.isEmpty(message)) {
        messages.add(message);
        prefs.setWhatsAppQuickMessages(messages);
        refreshList();
      }
    } else if (id == R.id.action_cancel) {
      showListView();
    } else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }

  @Override
  protected void onPause() {
    super.onPause();
    this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }


  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // Returns false because the action menu never changes after it is created.
    return false;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("IsSelectAll", selectAll);
    // Saved so that onCreate can restore the selection and the select-all toggle after recreation.
    outState.putParcelable("SparseBooleanArray", selectedItems);
  }
}
