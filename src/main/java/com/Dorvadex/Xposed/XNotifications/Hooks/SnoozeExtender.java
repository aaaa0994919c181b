/*
 * Tracks notifications as they pass through the NotificationHooks listener callbacks, keyed by
 * NotificationHelper.getNotificationKey, and offers extra action labels for them through
 * extractTexts; matches then runs the chosen action. Snoozing hides a notification by replaying
 * the listener service's onNotificationRemoved, moves it from a snoozing table to a snoozed table
 * when the removal callback arrives, and arms an exact elapsed-realtime alarm. When that alarm's
 * one-shot receiver fires, it posts a placeholder whose tag carries the original's data as JSON;
 * the posted hook swaps the stored original back in, and a background thread cancels the
 * placeholder two seconds later. Clearing forces the notification clearable, cancels it and also
 * replays its removal. setResult must run first, because init sets the applicable flag that gates
 * every action.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHooks.NotificationListener;
import com.Dorvadex.Xposed.XNotifications.Hooks.NotificationHooks.WrappedNotification;
import com.Dorvadex.Xposed.XNotifications.dialogs.PopupHelper;
import com.Dorvadex.Xposed.XNotifications.model.ActionsProvider;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.Localization;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;
import com.Dorvadex.Xposed.util.ReflectUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

/**
 * Provides "clear" and "snooze" actions for status bar notifications.
 */
public class SnoozeExtender extends NotificationFilterBase implements NotificationListener {
	/**
	 * Set by each constructor call, so getInstance returns the most recently built extender, or
	 * null before any exists.
	 */
	private static SnoozeExtender instance = null;
	/**
	 * Gates extractTexts and matches; set only by init from NotificationHooks.isApplicable and
	 * reset by disable.
	 */
	private boolean applicable = false;

	/**
	 * Shown notifications, each paired with the ranking map it arrived with, so clear and snooze
	 * can replay onNotificationRemoved with the same arguments.
	 */
	public Hashtable<String, Pair<StatusBarNotification, RankingMap>> activeNotifications = new Hashtable<String, Pair<StatusBarNotification, RankingMap>>();
	/**
	 * Notifications hidden by a snooze and waiting for their alarm; SnoozeReceiver acts only on
	 * keys still present here, so deleting an entry makes the pending alarm do nothing.
	 */
	private Hashtable<String, Pair<StatusBarNotification, RankingMap>> snoozedNotifications = new Hashtable<String, Pair<StatusBarNotification, RankingMap>>();
	/**
	 * Notifications for which snooze has begun but whose removal callback has not yet arrived;
	 * onBeforeNotificationRemoved moves them into snoozedNotifications.
	 */
	private Hashtable<String, Pair<StatusBarNotification, RankingMap>> snoozingNotifications = new Hashtable<String, Pair<StatusBarNotification, RankingMap>>();
	/**
	 * Placeholders posted by SnoozeReceiver, keyed by the key of the original they stand for, so
	 * onAfterNotificationPosted can find and cancel them.
	 */
	private Hashtable<String, StatusBarNotification> fakeNotifications = new Hashtable<String, StatusBarNotification>();

	public SnoozeExtender() {
		instance = this;
	}

	/**
	 * Returns the nearest ancestor that is a ViewGroup, used as the popup parent; if no ancestor
	 * is one, the view itself is returned.
	 */
	private View findViewGroup(View view) {
		ViewParent parent = view.getParent();
		while (parent != null) {
			if (parent instanceof ViewGroup)
				return (View) parent;
			parent = parent.getParent();
		}
		return view;
	}

	/**
	 * timeToSnooze is in milliseconds and is added to elapsedRealtime, so "15 Minutes" arrives as
	 * 900000. The notification must already be in activeNotifications, otherwise only an error
	 * toast is shown.
	 */
	private void snooze(final View view, StatusBarNotification sbn,
			int timeToSnooze) {
		try {
			String sbnKey = NotificationHelper.getNotificationKey(sbn);
			Pair<StatusBarNotification, RankingMap> item = activeNotifications
					.get(sbnKey);
			if (item == null) {
				Toast.makeText(view.getContext(),
						"Error snoozing notification", Toast.LENGTH_LONG)
						.show();
			} else {
				// Recorded before the removal is replayed, so onBeforeNotificationRemoved can tell
				// a snooze from an ordinary dismissal.
				snoozingNotifications.put(sbnKey, item);
				// Lollipop and later callbacks take the ranking map saved with the notification;
				// older ones take only the notification.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					NotificationHooks
							.getInstance()
							.getListenerService()
							.onNotificationRemoved(item.first,
									item.second);
				} else {
					NotificationHooks.getInstance().getListenerService()
							.onNotificationRemoved(item.first);
				}

				// A fresh receiver per snooze with its own random action, so several pending
				// snoozes never catch each other's alarms.
				SnoozeReceiver receiver = new SnoozeReceiver();
				receiver.register(view.getContext(), sbnKey);

				// Must come after register, which sets the key that the action string is built
				// from.
				String action = receiver.getAction();

				AlarmManager am = (AlarmManager) view.getContext()
						.getSystemService(Context.ALARM_SERVICE);
				final Intent intent = new Intent();
				intent.setAction(action);
				intent.putExtra("sbn", sbnKey);
				// Because each receiver's action differs, these PendingIntents do not match each
				// other even though all use request code 0 and no flags.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						view.getContext(), 0, intent, 0);
				// ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
				// device; for "1 Hour" the trigger is elapsedRealtime() + 3600000.
				am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						SystemClock.elapsedRealtime() + timeToSnooze,
						pendingIntent);
				Toast.makeText(view.getContext(), "Notification snoozed",
						Toast.LENGTH_LONG).show();
			}
		} catch (Throwable t) {
			log.logException("Error when trying to snooze notification", t);
		}
	}

	/**
	 * Receives the chosen duration in milliseconds; lets the option menu be reopened from the time
	 * picker while still ending in the same action.
	 */
	private interface SnoozeCallback {
		void onSnoozeSelected(View view, StatusBarNotification sbn,
				int timeToSnooze);
	}

	private void showSnoozeMenu(View view, StatusBarNotification sbn,
			final Localization localization) {
		showSnoozeOptions(view, sbn, localization, new SnoozeCallback() {
			@Override
			public void onSnoozeSelected(View view, StatusBarNotification sbn,
					int timeToSnooze) {
				snooze(view, sbn, timeToSnooze);
			}
		});
	}

	/**
	 * Shows the preset durations as a popup list and turns the picked label back into milliseconds
	 * by comparing it with the same localized strings. The time picker's back button calls this
	 * again, so one snooze can show the menu several times.
	 */
	private void showSnoozeOptions(final View view,
			final StatusBarNotification sbn, final Localization localization,
			final SnoozeCallback callback) {
		final ArrayList<String> list = new ArrayList<String>();
		list.add(localization.localize("15 Minutes"));
		list.add(localization.localize("30 Minutes"));
		list.add(localization.localize("1 Hour"));
		list.add(localization.localize("3 Hours"));
		list.add(localization.localize("Custom..."));

		PopupHelper.ResultCallback resultCallback = new PopupHelper.ResultCallback() {
			@Override
			public void onResult(int requestCode, Intent data) {
				// Any other result, such as a dismissed popup, ends here without snoozing.
				if (requestCode == Activity.RESULT_OK) {
					String result = data.getStringExtra("PopupWindowResult");

					int timeToSnooze;
					// "Debug" is not among the listed items; if returned, it yields a ten-second
					// snooze.
					if (result.equals("Debug")) {
						timeToSnooze = 10 * 1000;
					} else if (result.equals(localization
							.localize("15 Minutes"))) {
						timeToSnooze = 15 * 60 * 1000;
					} else if (result.equals(localization
							.localize("30 Minutes"))) {
						timeToSnooze = 30 * 60 * 1000;
					} else if (result.equals(localization.localize("1 Hour"))) {
						timeToSnooze = 60 * 60 * 1000;
					} else if (result.equals(localization.localize("3 Hours"))) {
						// 3 * 60 * 60 * 1000 = 10800000 ms, well inside int range.
						timeToSnooze = 3 * 60 * 60 * 1000;
					} else if (result.equals(localization.localize("Custom..."))) {
						// The custom duration comes back as an int extra; -1 is the default used
						// when the extra is absent.
						PopupHelper.ResultCallback customTimeCallback = new PopupHelper.ResultCallback() {
							@Override
							public void onResult(int requestCode, Intent data) {
								int result = data.getIntExtra(
										"PopupWindowResult", -1);
								if (result < 0) {
									log.logError("Illegal snooze value: " + result);
								}

								// 1207 is returned by the time picker's back button
								if (result == 1207) {
									// go back to snooze dialog
									showSnoozeOptions(view, sbn, localization,
											callback);
								} else {
									callback.onSnoozeSelected(view, sbn, result);
								}
							}
						};

						PopupHelper.showTimePicker(view.getContext(),
								findViewGroup(view), "Custom", customTimeCallback);

						// The time picker's callback delivers the duration later, so the shared
						// call below is skipped.
						return;
					} else {
						Toast.makeText(view.getContext(),
								"Unsupported item: " + result,
								Toast.LENGTH_LONG).show();
						return;
					}

					// Reached only for the preset durations.
					callback.onSnoozeSelected(view, sbn, timeToSnooze);
				}
			}
		};

		PopupHelper.showList(view.getContext(), findViewGroup(view), null,
				list, resultCallback);
	}

	/**
	 * Returns false when the row view has an isClearable method that reports false; otherwise, or
	 * when the reflective call fails, it falls back to the notification's own clearable flag.
	 */
	private boolean canClear(View view, StatusBarNotification sbn) {
		try {
			// try clearable method
			Method m = ReflectUtils.findMethod(view.getClass(),
					"isClearable", new Class[0]);
			if (m != null && !(Boolean) m.invoke(view)) {
				return false;
			}
		} catch (Throwable t) {
			log.logException("Error invoking getStatusBarNotification", t);
		}

		return sbn.isClearable();
	}

	public static SnoozeExtender getInstance() {
		return instance;
	}

	/**
	 * Runs on every setResult. Starts disabled and becomes applicable only if the status bar
	 * result is set, the listener service exists and NotificationHooks reports itself applicable;
	 * only then does it subscribe to notification events.
	 */
	private void init() {
		disable();
		if (null == getResult()) {
			log.logError("StatusBarSnoozeNotificationExtender.init - StatusBar is null");
			return;
		}

		try {
			if (NotificationHooks.getInstance().getListenerService() == null) {
				log.logError("StatusBarSnoozeNotificationExtender.init - notification listener service is null");
				disable();
				return;
			}

			this.applicable = NotificationHooks.getInstance().isApplicable();

			if (this.applicable) {
				log.debug("StatusBarSnoozeNotificationExtender is applicable");
				NotificationHooks.getInstance().addListener(this);
			}
		} catch (Throwable e) {
			log.logException("StatusBarSnoozeNotificationExtender.init - error during initialization",
					e);
			disable();
		}
	}

	private void disable() {
		this.applicable = false;
	}

	@Override
	public String getName() {
		return "Snooze extender";
	}

	/**
	 * Offers "Clear" only for notifications that cannot normally be cleared, and "Snooze" for any
	 * tracked one, each only when the actions provider shows that label. Returns an empty list
	 * when inactive or when the notification is not tracked.
	 */
	@Override
	public ArrayList<String> extractTexts(View view, StatusBarNotification sbn,
			AppSettings settings, ActionsProvider actionsProvider,
			Localization localization) {
		ArrayList<String> result = new ArrayList<String>();

		if (applicable) {
			if (activeNotifications.containsKey(NotificationHelper
					.getNotificationKey(sbn))) {
				if (!canClear(view, sbn)
						&& actionsProvider.isVisible(ActionsProvider.clearLabel)) {
					result.add(localization.localize("Clear"));
				}
				if (actionsProvider.isVisible(ActionsProvider.snoozeLabel)) {
					result.add(localization.localize("Snooze"));
				}
			}
		}

		return result;
	}

	/**
	 * Marks the notification clearable, cancels it through the listener service, then replays
	 * onNotificationRemoved with the stored notification and ranking map. The steps sit in
	 * separate try blocks, so a failed cancel still lets the removal run.
	 */
	public void clear(View view, StatusBarNotification sbn) {
		try {
			String sbnKey = NotificationHelper.getNotificationKey(sbn);
			Pair<StatusBarNotification, RankingMap> item = activeNotifications
					.get(sbnKey);
			if (item == null) {
				Toast.makeText(view.getContext(),
						"Error clearing notification", Toast.LENGTH_LONG).show();
			} else {
				try {
					NotificationHelper.setClearable(sbn.getNotification(),
							true);

					// clear notification using listener service
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						NotificationHooks.getInstance().getListenerService()
								.cancelNotification(
										sbn.getKey());
					} else {
						NotificationHooks.getInstance().getListenerService()
								.cancelNotification(sbn.getPackageName(),
										sbn.getTag(), sbn.getId());
					}
				} catch (Throwable t) {
					log.logException("Error clearing notification with key "
							+ NotificationHelper.getNotificationKey(sbn)
							+ " using cancelNotification", t);
				}
				try {
					// perform onNotificationRemoved to remove the notification
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						NotificationHooks
								.getInstance()
								.getListenerService()
								.onNotificationRemoved(item.first,
										item.second);
					} else {
						NotificationHooks.getInstance().getListenerService()
								.onNotificationRemoved(item.first);
					}
				} catch (Throwable t) {
					log.logException("Error clearing notification with key "
							+ NotificationHelper.getNotificationKey(sbn)
							+ " using onNotificationRemoved", t);
				}
			}
		} catch (Throwable t) {
			log.logException("Error when trying to clear notification", t);
		}
	}

	/**
	 * For a snooze placeholder, strips the tag prefix and parses the rest as NotificationData to
	 * recover the original's key. If that original is still snoozed, the wrapped notification and
	 * ranking map are replaced by the stored ones, so the original is what goes on to be shown and
	 * tracked.
	 */
	@Override
	public void onBeforeNotificationPosted(WrappedNotification notification) {
		try {
			StatusBarNotification sbn = notification.notification;
			RankingMap rankingMap = notification.rankingMap;

			// Placeholders are recognized only under the com.android.systemui package; matching
			// tags from other packages pass through unchanged.
			if (!TextUtils.isEmpty(sbn.getTag())
					&& sbn.getTag().startsWith("FAKE_NOTIFICATION_")
					&& sbn.getPackageName().equalsIgnoreCase(
							"com.android.systemui")) {
				NotificationData ni = NotificationData.parse(sbn.getTag()
						.replace("FAKE_NOTIFICATION_", ""));
				if (ni != null) {
					// remember fake notifications for later clearance
					fakeNotifications.put(ni.getSbnKey(), sbn);

					if (snoozedNotifications.containsKey(ni.getSbnKey())) {
						Pair<StatusBarNotification, RankingMap> item = snoozedNotifications
								.remove(ni.getSbnKey());
						notification.notification = item.first;
						notification.rankingMap = item.second;
					}
				}
			}

			// Reread after the possible swap, so the key tracked below is the original's, not the
			// placeholder's.
			sbn = notification.notification;
			rankingMap = notification.rankingMap;

			String sbnKey = NotificationHelper.getNotificationKey(sbn);
			activeNotifications.put(sbnKey, new Pair<StatusBarNotification, RankingMap>(sbn, rankingMap));
			// A notification that is posted again, whether restored or re-sent by its app, is no
			// longer snoozed, so its pending alarm will find nothing to do.
			if (snoozedNotifications.containsKey(sbnKey)) {
				snoozedNotifications.remove(sbnKey);
			}
		} catch (Throwable t) {
			log.logException("Error in onNotificationPosted", t);
		}
	}

	/**
	 * Adds only when missing, so the entry recorded at posting time is not overwritten.
	 */
	@Override
	public void onBeforeNotificationAddedToStatusBar(
			WrappedNotification notification) {
		StatusBarNotification sbn = notification.notification;
		RankingMap rankingMap = notification.rankingMap;

		String sbnKey = NotificationHelper.getNotificationKey(sbn);
		if (!activeNotifications.containsKey(sbnKey)) {
			activeNotifications.put(sbnKey,
					new Pair<StatusBarNotification, RankingMap>(sbn, rankingMap));
		}
	}

	@Override
	public void onAfterNotificationAddedToStatusBar(
			WrappedNotification notification) {
	}

	/**
	 * The result is stored first because init reads it through getResult.
	 */
	@Override
	public void setResult(Object result) {
		super.setResult(result);
		init();
	}

	/**
	 * Compares the chosen label with the same localized "Clear" and "Snooze" strings that
	 * extractTexts produced, and returns true only when it handled one of them.
	 */
	@Override
	public boolean matches(View view, StatusBarNotification sbn,
			String extractTxt, Localization localization) {
		boolean ret = false;
		if (applicable) {
			if (extractTxt.equalsIgnoreCase(localization.localize("Clear"))) {
				clear(view, sbn);
				ret = true;
			} else if (extractTxt.equalsIgnoreCase(localization.localize("Snooze"))) {
				showSnoozeMenu(view, sbn, localization);
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * After a restored original is posted, its placeholder is looked up by the original's key and
	 * removed from the table, then cancelled on a background thread after a two-second wait.
	 */
	@Override
	public void onAfterNotificationPosted(WrappedNotification notification) {
		StatusBarNotification sbn = notification.notification;
		if (fakeNotifications.containsKey(NotificationHelper
				.getNotificationKey(sbn))) {
			final StatusBarNotification fake = fakeNotifications
					.remove(NotificationHelper.getNotificationKey(sbn));
			new Thread(new Runnable() {
				public void run() {
					try {
						// An interrupt only shortens the wait; the cancel still runs.
						Thread.sleep(2000);
					} catch (Throwable t) {
						// no-op
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						NotificationHooks.getInstance().getListenerService()
								.cancelNotification(NotificationHelper.getNotificationKey(fake));
					} else {
						NotificationHooks
								.getInstance()
								.getListenerService()
								.cancelNotification(fake.getPackageName(),
										fake.getTag(), fake.getId());
					}
				}
			}).start();
		}
	}

	/**
	 * Stops tracking the notification as active. A key that was already snoozed is dropped, so its
	 * alarm will do nothing, while a key that was snoozing becomes snoozed, which completes a
	 * snooze begun in snooze.
	 */
	@Override
	public void onBeforeNotificationRemoved(WrappedNotification notification) {
        try {
			StatusBarNotification sbn = notification.notification;
			String sbnKey = NotificationHelper.getNotificationKey(sbn);
			if (activeNotifications.containsKey(sbnKey)) {
				activeNotifications.remove(sbnKey);
			}

			// move to snoozed notifications
			if (snoozedNotifications.containsKey(sbnKey)) {
				snoozedNotifications.remove(sbnKey);
			} else if (snoozingNotifications.containsKey(sbnKey)) {
				snoozedNotifications.put(sbnKey,
						snoozingNotifications.remove(sbnKey));
			}
		} catch (Throwable t) {
			log.logException("Error in onNotificationRemoved", t);
		}
	}

	@Override
	public void onAfterNotificationRemoved(WrappedNotification notification) {
	}

	public boolean isApplicable() {
		return this.applicable;
	}

	/**
	 * One-shot receiver bound to a single snoozed key, listening on an action built from that key
	 * and a random UUID.
	 */
	private class SnoozeReceiver extends BroadcastReceiver {
		private String snoozeKey = "";
		private final String actionId = UUID.randomUUID().toString();

		private String getAction() {
			return snoozeKey + "." + actionId + ".notification_action_receiver";
		}

		/**
		 * Stores the key before building the action, then registers at system-high priority for
		 * that single action.
		 */
		public void register(Context context, String sbnKey) {
			snoozeKey = sbnKey;
			IntentFilter intentFilter = new IntentFilter();
			String action = getAction();
			intentFilter.addAction(action);
			intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			context.registerReceiver(this, intentFilter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String sbnKey = intent.getStringExtra("sbn");
				if (snoozedNotifications.containsKey(sbnKey)) {
					if (NotificationHooks.getInstance().getListenerService() != null) {
						Pair<StatusBarNotification, RankingMap> item = snoozedNotifications
								.get(sbnKey);

						Notification fakeNotification = new Notification.Builder(context)
								.setSmallIcon(
										android.R.drawable.ic_dialog_info)
								.setSound(
										item.first.getNotification().sound)
								.setVibrate(
										item.first.getNotification().vibrate)
								.setDefaults(
										item.first.getNotification().defaults)
								.build();
						fakeNotification.flags = item.first.getNotification().flags;

						NotificationManager manager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						manager.notify("FAKE_NOTIFICATION_"
								+ NotificationData.fromStatusBar(item.first).toJson().toString(),
								item.first.getId(), fakeNotification);
					}
				}
			} finally {
				// Unregistering in finally means the receiver handles at most one broadcast, even
				// when the key is no longer snoozed or posting fails.
				context.unregisterReceiver(this);
			}
		}
	}
}
