/*
 * Shows a dialog, which can appear over the lock screen, for one WhatsApp conversation. Incoming
 * lines arrive as a JSON array extra, and the newest line is shown first, with previous and next
 * buttons to step through the rest. A reply is either typed or picked from the saved quick
 * messages, and goes out as a broadcast built by WhatsappMarkAsReadHook. Once a reply is sent,
 * destroying the dialog broadcasts a dismiss for the same jid. Every fully created dialog joins a
 * static list and listens for "QR_NEW_NOTIFICATION", so new lines for its jid replace what it
 * shows. The current-contact preference holds the jid only while the dialog is resumed.
 */
package com.Dorvadex.Xposed.XNotifications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Dorvadex.Shared.listeners.ItemClickListener;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.WhatsappConversationItem;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.WhatsappMarkAsReadHook;
import com.Dorvadex.Xposed.XNotifications.adapters.MessageListAdapter;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.util.Logger;
import com.pkmmte.view.CircularImageView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuickMessagesDialogActivity extends Activity {

  private RecyclerView recyclerView;
  private MessageListAdapter adapter;
  private EditText messageInput;
  private Logger logger = new Logger("XNotifications-WhatsappMarkAsReadHook");
  private AppSettings prefs;
  private TextView incomingMessageView;
  private ImageButton previousButton;
  private ImageButton nextButton;
  /**
   * Index into messages of the shown line. Each load puts it on the last element, the buttons move
   * it by one, and showCurrentMessage shows empty text if it is past the end.
   */
  private int currentIndex;
  private ArrayList<String> messages;
  private ArrayList<String> quickMessages;
  /**
   * Conversation key read from the launch intent in onCreate. It addresses replies, the dismiss
   * broadcast and the opened conversation, and it is matched against incoming refreshes.
   */
  private String jid = "";
  /**
   * Set once any reply broadcast has been sent; onDestroy sends the dismiss broadcast only when
   * this is true.
   */
  private boolean replied = false;
  /**
   * Shared by all dialogs and walked by refreshMessages. A dialog is added at the very end of a
   * successful onCreate and removed in onDestroy.
   */
  private static ArrayList<QuickMessagesDialogActivity> activeInstances = new ArrayList<>();
  /**
   * Takes the new lines that the WhatsApp hook broadcasts for a conversation while it is open.
   */
  private BroadcastReceiver newLinesReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Goes through the static refreshMessages, so the lines reach every open dialog, and each
      // one keeps them only if the jid matches its own.
      refreshMessages(intent.getStringExtra("jid"), parseLines(intent));
    }
  };

  /**
   * An empty reply does nothing and leaves replied unchanged. Quick-message taps pass dismiss=true
   * and always close the dialog; typed replies close it only if the preference asks for that,
   * otherwise the field is cleared for another reply.
   */
  private void sendReply(String reply, String jid, boolean dismiss) {
    if (!TextUtils.isEmpty(reply)) {
      Intent reply_intent = WhatsappMarkAsReadHook.createQuickResponseResultIntent(this, jid, reply);
      reply_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      sendBroadcast(reply_intent);

      if (prefs.isWhatsappDismissQuickReplyOnSend() || dismiss) {
        hideKeyboard();
        finish();
      } else {
        messageInput.setText("");
      }

      // Set after finish(), which only schedules destruction, so onDestroy still sees the flag.
      replied = true;
    }
  }

  /**
   * Button visibility follows the index. With one line both buttons are hidden, on the first line
   * only next is shown, and on the last line only previous is shown. For example, with 3 lines and
   * index 2, previous is visible and next is gone.
   */
  private void showCurrentMessage() {
    String txt = "";
    if (messages.size() > 0 && currentIndex < messages.size())
      txt = messages.get(currentIndex);

    incomingMessageView.setText(txt);

    if (messages.size() == 1) {
      previousButton.setVisibility(View.GONE);
      nextButton.setVisibility(View.GONE);
    } else if (currentIndex == 0) {
      previousButton.setVisibility(View.GONE);
      nextButton.setVisibility(View.VISIBLE);
    } else if (currentIndex == messages.size() - 1) {
      previousButton.setVisibility(View.VISIBLE);
      nextButton.setVisibility(View.GONE);
    } else {
      previousButton.setVisibility(View.VISIBLE);
      nextButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onCreate(Bundle saved) {
    try {
      // The window flag and the no-title feature are applied before setContentView, because
      // Android rejects requestWindowFeature once content has been set.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      super.onCreate(saved);
      setContentView(R.layout.activity_quick_messages_dialog);

      final TextView contactNameLabelTextView = findViewById(android.R.id.text1);
      final CircularImageView avatarImageView = findViewById(android.R.id.icon);
      // This default picture stays if the conversation item cannot be parsed or its avatar file
      // does not exist.
      avatarImageView.setImageResource(R.drawable.ic_contact_picture_yellow);

      messages = new ArrayList<>();
      messages.addAll(parseLines(getIntent()));
      // Opens on the newest line: 4 lines give index 3.
      currentIndex = messages.isEmpty() ? 0 : messages.size() - 1;

      incomingMessageView = findViewById(R.id.incoming_message_view);
      incomingMessageView.setMovementMethod(new ScrollingMovementMethod());
      previousButton = findViewById(R.id.previous_message_button);
      previousButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Previous is visible only when the index is above 0, so this never goes below 0.
          --currentIndex;
          showCurrentMessage();
        }
      });

      nextButton = findViewById(R.id.next_message_button);
      nextButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ++currentIndex;
          showCurrentMessage();
        }
      });

      showCurrentMessage();

      String str_item = getIntent().getStringExtra("WHATSAPP_CONVERSATION_ITEM_KEY");
      // Has its own try so that a missing or malformed item only leaves the default avatar, an
      // empty name and no click-to-open listeners, and the dialog still works.
      try {
        JSONObject item_json = new JSONObject(str_item);
        final WhatsappConversationItem item = WhatsappConversationItem.fromJson(item_json);

        // The avatar URL is treated as a local file path and decoded only when that file exists.
        File avatarFile = new File(item.getAvatarUrl());
        if (avatarFile.exists()) {
          avatarImageView.setImageBitmap(BitmapFactory.decodeFile(item.getAvatarUrl()));
        }

        contactNameLabelTextView.setText(item.getDisplayName());

        avatarImageView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openConversation();
          }
        });

        contactNameLabelTextView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openConversation();
          }
        });
      } catch (Throwable ex) {
        logger.logException("QuickMessagesDialogActivity: Error parsing item", ex);
      }

      jid = getIntent().getStringExtra("jid");

      prefs = AppSettings.getSettings(this);
      // Cleared while the dialog is being built; onResume sets it to the jid.
      prefs.setWhatsappQuickReplyDialogCurrentContact("");
      final ImageButton settings_button = findViewById(R.id.settings_button);
      settings_button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent i = new Intent(QuickMessagesDialogActivity.this, WhatsAppModesActivity.class);
          startActivity(i);
        }
      });

      messageInput = findViewById(R.id.send_view);
      final ImageButton sendButton = findViewById(R.id.send_button);
      sendButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String txt = messageInput.getText().toString();
          if (!TextUtils.isEmpty(txt)) {
            sendReply(txt, jid, false);
          }
        }
      });

      // The adapter gets its items in onResume, not here.
      adapter = new MessageListAdapter(this);
      recyclerView = findViewById(R.id.recycler_view);
      recyclerView.setLayoutManager(new LinearLayoutManager(this));
      recyclerView.setAdapter(adapter);
      recyclerView.addItemDecoration(new ListDividerDecoration(this, null));

      final ItemClickListener listener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
          // quickMessages is loaded in onResume, and the positions index into that list.
          String reply = quickMessages.get(position);
          sendReply(reply, jid, true);
        }

        @Override
        public void onItemLongClick(View view, int position) {
          // ignore long click.
        }
      };
      adapter.setListener(listener);
      // Taps outside the dialog do not close it.
      setFinishOnTouchOutside(false);
      // Registration and joining activeInstances happen last, so if any earlier step throws, the
      // activity finishes without either, and onDestroy relies on that.
      registerReceiver(newLinesReceiver, new IntentFilter("QR_NEW_NOTIFICATION"));
      activeInstances.add(this);
    } catch (Throwable t) {
      logger.logException("Error displaying QuickMessagesDialogActivity", t);
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    // remove returns true only for a dialog whose onCreate got this far, so unregistering always
    // matches an earlier register.
    if (activeInstances.remove(this)) {
      unregisterReceiver(newLinesReceiver);
    }
    if (replied) {
      Intent dismissIntent = WhatsappMarkAsReadHook.createDismissIntent(this, jid);
      dismissIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      sendBroadcast(dismissIntent);
    }

    prefs.setWhatsappQuickReplyDialogCurrentContact("");
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    prefs.setWhatsappQuickReplyDialogCurrentContact("");
  }

  @Override
  protected void onResume() {
    super.onResume();

    quickMessages = prefs.getWhatsAppQuickMessages();
    adapter.setMessages(quickMessages);
    // The list is sized so every quick message shows without scrolling: 48dp per item plus 3px.
    // For example, at a density of 2.0, 4 items give 4*96+3 = 387px.
    int itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
        getResources().getDisplayMetrics());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        quickMessages.size() * itemHeight + 3
    );
    recyclerView.setLayoutParams(params);

    // Holds the jid only while the dialog is in the foreground; onPause clears it again.
    prefs.setWhatsappQuickReplyDialogCurrentContact(jid);
  }

  private void hideKeyboard() {
    try {
      View view = this.getCurrentFocus();
      if (view != null) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
      }
    } catch (Throwable t) {
      // we can safely ignore this exception
    }
  }

  /**
   * Launches WhatsApp's Conversation activity for this jid by explicit component and closes the
   * dialog. replied is not set here, so no dismiss broadcast follows.
   */
  private void openConversation() {
    Intent openConversationIntent = new Intent();
    openConversationIntent.setComponent(new ComponentName(
        "com.whatsapp",
        "com.whatsapp.Conversation"
    ));
    openConversationIntent.putExtra("jid", jid);
    openConversationIntent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
    );
    startActivity(openConversationIntent);
    finish();
  }

  /**
   * Reads LINES_KEY as a JSON array of strings. A missing or empty extra gives an empty list.
   * Static so that onCreate and the broadcast receiver share it.
   */
  public static ArrayList<String> parseLines(Intent intent) {
    ArrayList<String> lines = new ArrayList<>();

    try {
      String linesStr = intent.getStringExtra("LINES_KEY");
      if (!TextUtils.isEmpty(linesStr)) {
        JSONArray jsonArray = new JSONArray(linesStr);
        for (int i = 0; i < jsonArray.length(); ++i) {
          lines.add(jsonArray.getString(i));
        }
      }
    } catch (Throwable ex) {
      new Logger("XNotifications-WhatsappMarkAsReadHook")
          .logException("Error parsing lines from intent", ex);
      // Drops any lines added before the failure, so callers get either the whole array or
      // nothing.
      lines.clear();
    }

    return lines;
  }

  /**
   * Fans the lines out to every live dialog; each one filters by its own jid.
   */
  public static void refreshMessages(String jid, ArrayList<String> messages) {
    for (QuickMessagesDialogActivity activity : activeInstances) {
      activity.applyMessages(jid, messages);
    }
  }

  public void applyMessages(String jid, ArrayList<String> messages) {
    // An empty jid or a different conversation is ignored, and the match is case-insensitive. A
    // match replaces the lines rather than adding to them, then jumps to the newest.
    if (!TextUtils.isEmpty(jid) && jid.equalsIgnoreCase(this.jid)) {
      this.messages.clear();
      this.messages.addAll(messages);
      currentIndex =  this.messages.isEmpty() ? 0 : this.messages.size() - 1;
      showCurrentMessage();
    }
  }
}
