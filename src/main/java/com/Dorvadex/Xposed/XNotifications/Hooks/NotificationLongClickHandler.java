/*
 * Handles long clicks on notification rows. It reads the row's StatusBarNotification by reflection
 * and asks each NotificationFilterBase in extenders for menu texts. It shows those texts in an app
 * popup, together with an optional system long-press entry and, when a "dbg" file exists in the
 * module directory, a debug entry. A chosen text goes to the first extender whose matches returns
 * true, the system entry runs the original listener, and the debug entry opens a second menu. That
 * menu dumps views, notifications, extras, intents, actions and matching rules into alert dialogs.
 * The name of the field holding the notification is cached in a static shared by every handler
 * instance.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.Dorvadex.Shared.util.ShareUtils;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.dialogs.PopupHelper;
import com.Dorvadex.Xposed.XNotifications.model.ActionsProvider;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.Localization;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.ReflectUtils;
import com.Dorvadex.Xposed.util.XposedLogger;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Hashtable;

@SuppressWarnings({"deprecation", "unused"})
public class NotificationLongClickHandler implements View.OnLongClickListener {
	// Shared by all instances. On the first long click it is set to the view class's field of type
	// StatusBarNotification, or to "mStatusBarNotification" when none is found. It switches to
	// "notification" when that field turns out to hold the notification instead.
	private static String sbnFieldName = null;
	
	// Lets a caller choose which members dumpWithFilters prints. True forces a member in and False
	// keeps it out. Default leaves it to the built-in rule: non-static boolean fields, and
	// non-static, non-abstract, non-native no-argument methods returning boolean.
	private interface MemberFilter {
		FilterDecision classifyField(Field fld);
		FilterDecision classifyMethod(Method mthd);
	}
	
	private enum FilterDecision {
		True,
		False,
		Default
	}
	
	// Supplies text appended after the member dump; a null or empty result adds nothing.
	private interface Describer {
		String describe(Object obj);
	}

	private Logger log = new XposedLogger("XNotifications");
	// owner is only handed to StatusBarHook.callZeroArgMethod before dialogs are shown.
	// longClickListener is the fallback system handler: either a View.OnLongClickListener or an
	// object with a public onLongPress(View, int, int) method.
	private Object owner, longClickListener;
	// Gates the reflective onLongPress call used when longClickListener is not a
	// View.OnLongClickListener.
	private boolean hasSystemLongPress;
	private ArrayList<NotificationFilterBase> extenders;
	// Only its existence matters: when present, the long-click popup gains a "Notification Debug"
	// entry. It is checked on every click, so creating or deleting the file takes effect without
	// rebuilding the handler.
	private File debugFile;
	
	public NotificationLongClickHandler(Object owner, Object longClickListener, boolean hasSystemLongPress, ArrayList<NotificationFilterBase> extenders) {
		this.owner = owner;
		this.longClickListener = longClickListener;
		this.hasSystemLongPress = hasSystemLongPress;
		this.extenders = extenders;
		debugFile = new File(NotificationHelper.getModuleDir(), "dbg");
	}
	
	// Builds a class loader for pkgname through ReflectUtils, so bundles holding that app's
	// classes can be unparcelled. It throws NameNotFoundException when the package cannot be
	// resolved; appendBundle catches this and carries on.
	private ClassLoader loadClassLoader(Context ctxt, String pkgname) throws PackageManager.NameNotFoundException {
		log.debug("Trying to get class loader for package: " + pkgname);
		ClassLoader rv = ReflectUtils.getPackageClassLoader(ctxt, pkgname, "XNotificationsDex");
		log.debug("Got class loader for package: " + pkgname + ": " + rv);
		return rv;
	}
	
	// No filter and no describer, so only the default boolean-only rule picks members.
	private void dump(Context ctxt, Object obj) {
		dumpWithFilters(ctxt, obj, null, null);
	}
	
	// Walks the class chain from the runtime class upward, printing selected fields and the
	// results of selected methods for each class, then shows everything in a dialog titled with
	// the simple class name. The walk stops at ViewGroup, at Object, or at the first class whose
	// package name equals android.widget or android.view ignoring case, so framework view members
	// are left out. A member that throws on access or call is dropped without a trace.
	@SuppressWarnings("rawtypes")
	private void dumpWithFilters(Context ctxt, Object obj, MemberFilter filter, Describer desc) {
		// A null object shows a toast instead of a dialog, and nothing else runs.
		if (obj == null) {
			Toast.makeText(ctxt, "Null object", Toast.LENGTH_LONG).show();
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		for (Class cls = obj.getClass(); (cls != null) && (cls != ViewGroup.class) && (cls != Object.class); cls = cls.getSuperclass()) {
			if ((cls.getPackage().getName().equalsIgnoreCase("android.Widget") || (cls.getPackage().getName().equalsIgnoreCase("android.View")))) {
				break;
			}
			
			sb.append("\r\n" + cls.getSimpleName() + "\r\n");
			
			sb.append("\r\nFields:\r\n");
			for (Field fld : cls.getDeclaredFields()) {
				// With no filter, or with a Default decision, only instance fields of primitive
				// boolean type pass. For example, an int field "flags" is skipped unless a filter
				// returns True for it.
				if ((filter == null) || (filter.classifyField(fld) == FilterDecision.Default)) {
					if (Modifier.isStatic(fld.getModifiers()) || (fld.getType() != Boolean.TYPE)) {
						continue;
					}
				} else { // Only fields the filter marks as True
					if (filter == null || (filter.classifyField(fld) != FilterDecision.True)) {
						continue;
					}
				}
				
				StringBuilder curFld = new StringBuilder(fld.getName() + " = ");
				try {
					// setAccessible lets private fields be read. Any exception, including a
					// refused access, drops only this field.
					fld.setAccessible(true);
					Object fldVal = fld.get(obj);
					curFld.append(fldVal == null ? "NULL" : fldVal.toString());
				} catch (Throwable th) {
					continue;
				}
				
				sb.append(curFld.toString() + "\r\n");
			}
			
			sb.append("\r\nMethods:\r\n");
			for (Method mthd : cls.getDeclaredMethods()) {
				// The default rule keeps zero-argument isX/hasX-style getters, invoked on obj with
				// no arguments.
				if ((filter == null) || (filter.classifyMethod(mthd) == FilterDecision.Default)) {
					if (Modifier.isStatic(mthd.getModifiers())) {
						continue;
					}
					
					if (Modifier.isAbstract(mthd.getModifiers()) || Modifier.isNative(mthd.getModifiers())) {
						continue;
					}
					
					if (mthd.getParameterTypes().length > 0) {
						continue;
					}
						
					if (mthd.getReturnType() != Boolean.TYPE) {
						continue;
					}
				} else { // Only methods the filter marks as True
					if (filter == null || (filter.classifyMethod(mthd) != FilterDecision.True)) {
						continue;
					}
				}
				
				StringBuilder curMthd = new StringBuilder(mthd.getName() + "(): ");
				try {
					mthd.setAccessible(true);
					// A boolean result is boxed, so toString gives "true" or "false". Any throw
					// from the call, including a null result, drops only this method.
					curMthd.append(mthd.invoke(obj).toString());
				} catch (Throwable th) {
					continue;
				}
				
				sb.append(curMthd.toString() + "\r\n");
			}
		}
		
		// The describer runs after every class has been dumped, so its text always comes last.
		if (desc != null) {
			String extra = desc.describe(obj);
			if (!TextUtils.isEmpty(extra)) {
				sb.append("\r\n" + extra);
			}
		}
		
		// trim removes the leading line break that was written before the first class name.
		showDialog(ctxt, obj.getClass().getSimpleName(), sb.toString().trim());
	}
	
	// Shows a message with a single OK button that only dismisses it. The window type is
	// TYPE_SYSTEM_ALERT so a dialog can be shown from a context that is not an activity.
	private void showDialog(Context ctxt, String title, String msg) {
		StatusBarHook.callZeroArgMethod(owner);
		
		AlertDialog dlg = new AlertDialog.Builder(ctxt).create();
		dlg.setTitle(ShareUtils.getAppLabel(ctxt, title));
		dlg.setMessage(msg);
		
		dlg.getWindow().setType(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT); 
		dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
        dlg.show();
	}
	
	// Builds the debug option list. Entries for the inner notification appear only when the extras
	// hold a StatusBarNotification under "debug-notification", and WhatsApp entries appear only
	// for the com.whatsapp package. The callback dispatches by comparing the chosen text with the
	// same literals, so renaming an entry means changing both places.
	private void showDebugMenu(final View view, final StatusBarNotification sbn) {
		ArrayList<String> opts = new ArrayList<String>();
		opts.add("Dump view");
		opts.add("Dump SBN");
		opts.add("Dump notification");
		opts.add("Dump notification extras and intent");
		opts.add("Dump notification extras and intent (toString)");
		try {
			// A missing extras bundle or a failed cast is logged, and the inner-notification
			// entries simply stay out of the menu.
			StatusBarNotification contained = (StatusBarNotification)sbn.getNotification().extras.getParcelable("debug-notification");
			if (contained != null) {
				opts.add("Dump inner debug notification extras and intent");
				opts.add("Dump inner debug notification extras and intent (toString)");
				if (contained.getPackageName().equalsIgnoreCase("com.whatsapp")) {
					opts.add("Inner notification Whatsapp POI");
				}
			}
		} catch (Throwable th) {
			log.logException("Error getting contained debug sbn for notification from package " + sbn.getPackageName(), th);
		}
		if (sbn.getPackageName().equalsIgnoreCase("com.whatsapp")) {
			opts.add("Whatsapp POI");
		}
		opts.add("Is clearable");
		opts.add("Find Matching Rule");
		
		PopupHelper.ResultCallback callback = new PopupHelper.ResultCallback() {
			public void onResult(int requestCode, final Intent data) {
				// A pick arrives with requestCode equal to Activity.RESULT_OK and the chosen text
				// under "PopupWindowResult"; any other code is ignored.
				if (requestCode == Activity.RESULT_OK) {
					String opt = data.getStringExtra("PopupWindowResult");
					if (opt.equals("Dump view")) {
						try {
							dump(view.getContext(), view);
						} catch (Throwable th) {
							new XposedLogger("XNotifications").logException("Error dumping view for notification with key: " + NotificationHelper.getNotificationKey(sbn), th);
						}
					} else if (opt.equals("Dump SBN")) {
						try {
							dump(view.getContext(), sbn);
						} catch (Throwable th) {
							new XposedLogger("XNotifications").logException("Error dumping SBN for notification with key: " + NotificationHelper.getNotificationKey(sbn), th);
						}
					} else if (opt.equals("Dump notification")) {
						try {
							// The filter adds six named fields that the boolean-only default would
							// skip, such as the int "flags" and "priority". Methods all fall back
							// to the default rule.
							dumpWithFilters(view.getContext(), sbn.getNotification(), new MemberFilter() {
								public FilterDecision classifyField(Field fld) {
									if (fld.getName().equalsIgnoreCase("defaults") || fld.getName().equalsIgnoreCase("flags") || 
										fld.getName().equalsIgnoreCase("number") || fld.getName().equalsIgnoreCase("priority") ||
										fld.getName().equalsIgnoreCase("category") || fld.getName().equalsIgnoreCase("visibility")) {
										return FilterDecision.True;
									} 
									
									return FilterDecision.Default;
								}

								public FilterDecision classifyMethod(Method mthd) {
									return FilterDecision.Default;
								}
							}, new Describer() {
								public String describe(Object obj) {
									// Each block prints whether every bit of the named constant is
									// set in flags and in defaults, using hasFlag.
									// NotificationData's own description comes last.
									return new StringBuilder()
									.append("Package: " + sbn.getPackageName())
									.append("\r\nIs group summary: " + ((sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == Notification.FLAG_GROUP_SUMMARY))
									.append("\r\nIs clearable: " + NotificationHelper.isClearable(sbn.getNotification()))
									.append("\r\n\r\nFLAG_FOREGROUND_SERVICE")
									.append("\r\nFlags: " + hasFlag(sbn.getNotification().flags, Notification.FLAG_FOREGROUND_SERVICE))
									.append("\r\nDefaults: " + hasFlag(sbn.getNotification().defaults, Notification.FLAG_FOREGROUND_SERVICE))
									.append("\r\n\r\nFLAG_NO_CLEAR")
									.append("\r\nFlags:" + hasFlag(sbn.getNotification().flags, Notification.FLAG_NO_CLEAR))
									.append("\r\nDefaults:" + hasFlag(sbn.getNotification().defaults, Notification.FLAG_NO_CLEAR)) 
									.append("\r\n\r\nFLAG_ONGOING_EVENT")
									.append("\r\nFlags:" + hasFlag(sbn.getNotification().flags, Notification.FLAG_ONGOING_EVENT))
									.append("\r\nDefaults:" + hasFlag(sbn.getNotification().defaults, Notification.FLAG_ONGOING_EVENT))
									.append("\r\n\r\nDEFAULT_SOUND")
									.append("\r\nFlags:" + hasFlag(sbn.getNotification().flags, Notification.DEFAULT_SOUND))
									.append("\r\nDefaults:" + hasFlag(sbn.getNotification().defaults, Notification.DEFAULT_SOUND))
									.append("\r\n\r\nDEFAULT_ALL")
									.append("\r\nFlags:" + hasFlag(sbn.getNotification().flags, Notification.DEFAULT_ALL))
									.append("\r\nDefaults:" + hasFlag(sbn.getNotification().defaults, Notification.DEFAULT_ALL))
									.append("\r\n\r\nSound: " + sbn.getNotification().sound)
									.append("\r\n\r\n" + NotificationData.fromStatusBar(sbn).toString())
									.toString();
								}
							});
						} catch (Throwable th) {
							new XposedLogger("XNotifications").logException("Error dumping notification for notification with key: " + NotificationHelper.getNotificationKey(sbn), th);
						}
					} else if (opt.equals("Dump notification extras and intent")) {
						try {
							showExtrasAsync(view, sbn);
						} catch (Throwable th) {
							new XposedLogger("XNotifications").logException("Error dumping notification extras and intent for notification with key: " + NotificationHelper.getNotificationKey(sbn), th);
						}
					} else if (opt.equals("Dump inner debug notification extras and intent")) {
						try {
							StatusBarNotification contained = (StatusBarNotification)sbn.getNotification().extras.getParcelable("debug-notification");
							showExtrasAsync(view, contained);
						} catch (Throwable th) {
							new XposedLogger("XNotifications").logException("Error dumping notification extras and intent for notification with key: " + NotificationHelper.getNotificationKey(sbn), th);
						}
					} else if (opt.equals("Dump notification extras and intent (toString)")) {
						// These entries are not wrapped here; showExtrasToString catches its own
						// errors.
						showExtrasToString(view, sbn);
					} else if (opt.equals("Dump inner debug notification extras and intent (toString)")) {
						StatusBarNotification contained = (StatusBarNotification)sbn.getNotification().extras.getParcelable("debug-notification");
						showExtrasToString(view, contained);
					} else if (opt.equals("Whatsapp POI")) {
						showWhatsappInfo(view, sbn);
					} else if (opt.equals("Inner notification Whatsapp POI")) {
						StatusBarNotification contained = (StatusBarNotification)sbn.getNotification().extras.getParcelable("debug-notification");
						showWhatsappInfo(view, contained);
					} else if (opt.equals("Is clearable")) {
						// Compares clearability from three sources: NotificationHelper, the SBN
						// itself, and the row view's mClearable, mShowingPublic and isClearable
						// read by reflection. A reflection failure appends a marker instead of
						// aborting the dialog.
						StringBuilder msg = new StringBuilder(); 
						msg.append("ModUtils: " + NotificationHelper.isClearable(sbn.getNotification()));
						msg.append("\r\nSBN: " + sbn.isClearable());
						try {
							msg.append("\r\nView.mClearable: " + ReflectUtils.getFieldValue(view, "mClearable", "XNotifications"));
							msg.append("\r\nView.mShowingPublic: " + ReflectUtils.getFieldValue(view, "mShowingPublic", "XNotifications"));
							Method isClearable = ReflectUtils.findMethod(view.getClass(), "isClearable", new Class[0]);
							msg.append("\r\nView.isClearable(): " + (isClearable != null ? isClearable.invoke(view) : "null method"));
						} catch (Throwable th) {
							log.logException("Error quering view for isClearable", th);
							msg.append("View: Got exception");
						}
						
						showDialog(view.getContext(), "Is clearable", msg.toString()); 
					} else if (opt.equals("Find Matching Rule")) {
						try {
							showMatchingRules(view, sbn);
						} catch (Throwable th) {
							new XposedLogger("XNotifications").logException("Error showing toast", th);
						}
					}
				}
			}	
		};
		
		// The list is anchored to the row view, and picks come back through callback.
		PopupHelper.showList(view.getContext(), view, null, opts, callback);			
	}
	
	// True only when every bit of flag is set. For example, value 0x22 with flag 0x02 gives true;
	// with flag 0x03 it gives false, because 0x22 & 0x03 is 0x02.
	private boolean hasFlag(int value, int flag) {
		return ((value & flag) == flag);
	}
	
	// These keys are skipped by appendBundle, matched ignoring case. "debug-notification" is
	// included so the embedded notification is not printed inline.
	private boolean isKnownExtraKey(String key) {
		return (key.equalsIgnoreCase("android.bigText") || key.equalsIgnoreCase("android.text") ||
				key.equalsIgnoreCase("android.infoText") || key.equalsIgnoreCase("android.subText") ||
				key.equalsIgnoreCase("android.summaryText") || key.equalsIgnoreCase("android.title") ||
				key.equalsIgnoreCase("android.title.big") || key.equalsIgnoreCase("android.largeIcon") || 
				key.equalsIgnoreCase("android.largeIcon.big") || key.equalsIgnoreCase("android.backgroundImageUri") ||
				key.equalsIgnoreCase("android.picture") || key.equalsIgnoreCase("android.textLines") || 
				key.equalsIgnoreCase("android.icon") || key.equalsIgnoreCase("android.template") ||
				key.equalsIgnoreCase("android.showChronometer") || key.equalsIgnoreCase("android.showWhen") ||
				key.equalsIgnoreCase("android.progress") || key.equalsIgnoreCase("android.progressIndeterminate") ||
				key.equalsIgnoreCase("android.progressMax") || key.equalsIgnoreCase("android.rebuild.applicationInfo") ||
				key.equalsIgnoreCase("android.originatingUserId") || key.equalsIgnoreCase("debug-notification"));
	}
	
	// Runs the original long-click behaviour and returns its result. It returns false when there
	// is no listener, when the listener is not a View.OnLongClickListener and hasSystemLongPress
	// is false, or when the call throws (the throw is logged).
	private boolean invokeSystemLongClick(View view) {
		boolean rv = false;
		
		if (longClickListener != null) {
			try {
				if (longClickListener instanceof View.OnLongClickListener) {
					rv = ((View.OnLongClickListener)longClickListener).onLongClick(view);
				} else {
					if (hasSystemLongPress) {
						// getMethod finds only public methods, including inherited ones; a missing
						// method lands in the catch and yields false.
						Method onLongpress = longClickListener.getClass().getMethod("onLongPress", View.class, int.class, int.class);
						rv = ((Boolean)onLongpress.invoke(longClickListener, view, -1207, -1976)).booleanValue();
					}
				}
			} catch (Throwable th) {
				log.logException("Error invoking system long click on object " + longClickListener.getClass().getName(), th);
			}
		}
		
		return rv;
	}
	
	// Lists entries of the "android.people" extra, accepting a String array, a CharSequence array
	// or an Iterable; any other type prints only the heading. It then adds the content intent's
	// action and its "jid" string extra, and reports intent errors inside the dialog.
	private void showWhatsappInfo(View view, StatusBarNotification sbn) {
		StringBuilder msg = new StringBuilder("Whatsapp POI");
		
		if (sbn.getNotification().extras.get("android.people") != null) {
			msg.append("\r\nPeoples: ");
			if (sbn.getNotification().extras.get("android.people") instanceof String[]) {
				String[] lst = ((String[])sbn.getNotification().extras.get("android.people"));
				for (String peopl : lst) {
					msg.append("\r\n" + peopl);
				}
			} else if (sbn.getNotification().extras.get("android.people") instanceof CharSequence[]) {
				CharSequence[] lst = ((CharSequence[])sbn.getNotification().extras.get("android.people"));
				for (CharSequence peopl : lst) {
					msg.append("\r\n" + peopl);
				}
			} else if (sbn.getNotification().extras.get("android.people") instanceof Iterable<?>) {
				@SuppressWarnings("unchecked")
				Iterable<Object> lst = (Iterable<Object>)sbn.getNotification().extras.get("android.people");
				for (Object peopl : lst) {
					msg.append("\r\n" + (peopl != null ? peopl.toString() : "NULL"));
				}
			}
		}
		
		try {
			Intent intent = ReflectUtils.getIntentFromPendingIntent(sbn.getNotification().contentIntent);
			if (intent == null) {
				msg.append("\r\n\r\nNull Intent"); 
			} else {
				msg.append("\r\n\r\nIntent " + intent.getAction());
				if (intent.getExtras() == null) {
					msg.append("\r\n\r\nNull Intent extras");
				} else {
					msg.append("\r\njid = " + intent.getExtras().getString("jid"));
				}
			}
		} catch (Throwable th) {
			log.logException("Error dumping Whatsapp POI for notification with key: " + NotificationHelper.getNotificationKey(sbn), th);
			msg.append("\r\n\r\nDump intent failed\r\n" + ShareUtils.describeThrowable(th));
		}

		showDialog(view.getContext(), "Whatsapp POI", msg.toString());
	}
	
	// Shows the raw toString output of the extras, plus the content intent's action, component and
	// extras, all on the calling thread. Intent errors are written into the dialog; any other
	// error is only logged and no dialog appears.
	private void showExtrasToString(View view, StatusBarNotification sbn) {
		try {
			StringBuilder msg = new StringBuilder("Notification extras:");
			msg.append("\r\n" + (sbn.getNotification().extras != null ? sbn.getNotification().extras.toString() : "NULL"));
			
			try {
				Intent intent = ReflectUtils.getIntentFromPendingIntent(sbn.getNotification().contentIntent);
				if (intent == null) {
					msg.append("\r\n\r\nNull Intent"); 
				} else {
					msg.append("\r\n\r\nNotification intent action:\r\n" + (intent.getAction() == null ? "NULL Action" : intent.getAction()));
					msg.append("\r\n\r\nNotification intent component:\r\n" + (intent.getComponent() == null ? "NULL Component" : intent.getComponent()));
					msg.append("\r\n\r\nNotification intent extras:\r\n" + (intent.getExtras() == null ? "NULL EXTRA" : intent.getExtras().toString()));
				}
			} catch (Throwable th) {
				log.logException("Error dumping intent for notification with key: " + NotificationHelper.getNotificationKey(sbn), th);
				msg.append("\r\n\r\nDump intent failed\r\n" + ShareUtils.describeThrowable(th));
			}
			
			showDialog(view.getContext(), sbn.getPackageName() + " Extra Info", msg.toString());
		} catch (Throwable th) {
			new XposedLogger("XNotifications").logException("Error dumping notification extras and intent (toString) for notification with key: " + NotificationHelper.getNotificationKey(sbn), th);
		}
	}
	
	// buildExtrasReport builds class loaders and reads pending intents, so it runs on a new
	// thread. The dialog is posted back through view.post, so it is created on the view's thread.
	// A failed report still shows a dialog, containing the error description.
	private void showExtrasAsync(final View view, final StatusBarNotification sbn) {
		StatusBarHook.callZeroArgMethod(owner);
		
		// Build the report off the UI thread, then show it on the view's thread
		Thread thrd = new Thread(new Runnable() {
			public void run() {
				final StringBuilder msg = new StringBuilder();
				try {
					msg.append(buildExtrasReport(view, sbn));
				} catch (Throwable th) {
					log.logException("Error dumping notification extras for notification with key: " + NotificationHelper.getNotificationKey(sbn), th);
					msg.append("Dump extras failed\r\n" + ShareUtils.describeThrowable(th));
				}
				
				view.post(new Runnable() {
					public void run() {
						try {
							showDialog(view.getContext(), sbn.getPackageName() + " Extra Info", msg.toString());
						} catch (Throwable th) {
							log.logException("Error showing dialog message", th);
						}
					}
				});
			}
		});
		
		thrd.start();
	}
	
	private String buildExtrasReport(View view, StatusBarNotification sbn) {
		// A non-empty "EXTRACTED_NOTIFICATION_DATA" string replaces the extras and content-intent
		// section. Actions, car-extender intents and wearable actions are appended in both cases.
		String extractedData = sbn.getNotification().extras.getString("EXTRACTED_NOTIFICATION_DATA", "");
		StringBuilder msg = new StringBuilder();
		if (!TextUtils.isEmpty(extractedData)) {
			msg.append(extractedData);
		} else {
			appendBundle(sbn.getNotification().extras, "Notification Extras:", msg, view.getContext(), sbn.getPackageName());
			
			try {
				Intent intent = ReflectUtils.getIntentFromPendingIntent(sbn.getNotification().contentIntent);
				if (intent == null) {
					msg.append("\r\n\r\nNull Intent"); 
				} else {
					appendBundle(intent.getExtras(), "\r\n\r\nNotification intent (action = " + intent.getAction() + "):", msg, view.getContext(), sbn.getPackageName());
				}
			} catch (Throwable th) {
				log.logException("Error dumping intent for notification with key: " + NotificationHelper.getNotificationKey(sbn), th);
				msg.append("\r\n\r\nDump intent failed\r\n" + ShareUtils.describeThrowable(th));
			}
		}
		
		msg.append("\r\n\r\nNotifications Actions:");
		if (sbn.getNotification().actions != null) {
			for (Notification.Action act : sbn.getNotification().actions) {
				// Each action is wrapped separately, so one failing pending intent does not stop
				// the rest from being listed.
				try {
					Intent intent = ReflectUtils.getIntentFromPendingIntent(act.actionIntent);
					msg.append(ReflectUtils.intentToString(intent, "\r\n" + act.title, false));
					
					// Notification.Action.getRemoteInputs needs API 20 (KITKAT_WATCH); only inputs
					// that allow free-form text are listed.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
						if (act.getRemoteInputs() != null && act.getRemoteInputs().length > 0) {
							for (android.app.RemoteInput inp : act.getRemoteInputs()) {
								if (inp.getAllowFreeFormInput()) {
									msg.append("\r\nRemote input: " + inp.getLabel() + ", key: " + inp.getResultKey());
								}
							}
						}
					}
				} catch (Throwable th) {
					log.logException("Error getting action data from notification", th);
				}
			}
		}
		
		// Reading the car extender is limited to API 21 and up; its errors are only logged and
		// leave the report otherwise intact.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				NotificationCompat.CarExtender extender = new NotificationCompat.CarExtender(sbn.getNotification());
				if (extender.getUnreadConversation() != null) {
					if (extender.getUnreadConversation().getReadPendingIntent() != null) {
						Intent intent = ReflectUtils.getIntentFromPendingIntent(extender.getUnreadConversation().getReadPendingIntent());
						msg.append(ReflectUtils.intentToString(intent, "\r\n\r\nCarExtender Mark as Read intent", false));
					}
					
					if (extender.getUnreadConversation().getReplyPendingIntent() != null) {
						Intent intent = ReflectUtils.getIntentFromPendingIntent(extender.getUnreadConversation().getReplyPendingIntent());
						msg.append(ReflectUtils.intentToString(intent, "\r\n\r\nCarExtender Reply intent", false));
					}
				}
			} catch (Throwable th) {
				log.logException("Error getting car extender info", th);
			}
		}
		
		// Wearable actions come from the notification's wearable extras and are listed only when
		// there is at least one. Each action is guarded separately, like the notification actions
		// above.
		NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender(sbn.getNotification());
		if ((extender.getActions() != null) && extender.getActions().size() > 0) {
			msg.append("\r\n\r\nWearable actions:");
			for (NotificationCompat.Action act : extender.getActions()) {
				try {
					Intent intent = ReflectUtils.getIntentFromPendingIntent(act.actionIntent);
					msg.append(ReflectUtils.intentToString(intent, "\r\n" + act.title, false));
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
						if (act.getRemoteInputs() != null && act.getRemoteInputs().length > 0) {
							for (android.support.v4.app.RemoteInput inp : act.getRemoteInputs()) {
								if (inp.getAllowFreeFormInput()) {
									msg.append("\r\nRemote input: " + inp.getLabel() + ", key: " + inp.getResultKey());
								}
							}
						}
					}
				} catch (Throwable th) {
					log.logException("Error getting action data from wearable", th);
				}
			}
		}
		
		return msg.toString();
	}
	
	// Tests every configured rule against the notification, its id, tag and package. Each match is
	// listed on its own line with its action description; an empty result shows "No matching
	// rule".
	private void showMatchingRules(View view, StatusBarNotification sbn) {
		ArrayList<NotificationRule> rules = AppSettings.getXposedReadonlySettings().getNotificationRules();
		StringBuilder msg = new StringBuilder();
		
		for (NotificationRule rule : rules) {
			if (rule.matches(sbn.getNotification(), sbn.getId(), sbn.getTag(), sbn.getPackageName())) {
				if (msg.length() > 0) {
					msg.append("\r\n");
				}
				
				msg.append(rule.getName() + ", Actions: " + rule.describe(view.getContext()));
			}
		}
		
		if (msg.length() == 0) {
			msg.append("No matching rule");
		}
		
		showDialog(view.getContext(), "Matching Rules", msg.toString());
	}
	
	@SuppressWarnings("unchecked")
	public void appendBundle(Bundle extras, String title, StringBuilder sb, Context ctxt, String pkgname) {
		if (!TextUtils.isEmpty(title)) {
			sb.append(title);
		}
		
		if (extras == null) {
			// With title "X" the output reads "X: Null bundle"; with an empty title it reads just
			// "Null bundle".
			sb.append(TextUtils.isEmpty(title) ? "Null bundle" : ": Null bundle");
			return;
		}
		
		try {
			extras.setClassLoader(loadClassLoader(ctxt, pkgname));
		} catch (Throwable exc) {
			log.logException("Failed to load class loader for package " + pkgname, exc);
			sb.append("\r\nFailed to load class loader for package " + pkgname);
		}
		
		Hashtable<String, Bundle> lst = new Hashtable<String, Bundle>();
		for (String key : extras.keySet()) {
			if (isKnownExtraKey(key)) {
				continue;
			}
			
			if (extras.get(key) != null && (extras.get(key) instanceof Bundle)) {
				lst.put(key, (Bundle)extras.get(key));
			} else {
				sb.append("\r\n" + key + " = " + (extras.get(key) == null ? "NULL" : extras.get(key)));
			}
		}
		
		for (String key : lst.keySet()) {
			appendBundle(lst.get(key), "\r\n\r\n[Bundle] " + key, sb, ctxt, pkgname);
		}
	}

	// Returns true when the click is consumed by a popup or the toast. Otherwise it returns the
	// system listener's result, or false when the view has no context or no window token.
	public boolean onLongClick(final View view) {		
		final Context ctxt = view.getContext();
		if (ctxt == null) {
			return false;
		}
		
		AppSettings cfg = AppSettings.getXposedReadonlySettings();
    	if (!NotificationHelper.isEnabledFor(ctxt, cfg) || !cfg.isAppEnabled()) {
    		// In this branch the system long click still runs, but its result is ignored and true
    		// is returned after the toast.
    		invokeSystemLongClick(view);
    		Toast.makeText(ctxt, "XNotifications trial period has expired", Toast.LENGTH_LONG).show();
    		return true;
    	}		
		
		// Try to get the SBN object, falling back to the 'notification' field
		if (TextUtils.isEmpty(sbnFieldName)) {
			sbnFieldName = ReflectUtils.findFieldNameByType(view.getClass(), StatusBarNotification.class);
			if (TextUtils.isEmpty(sbnFieldName)) {
				log.logError("Could not find sbn field type name, falling to 'mStatusBarNotification'");
				sbnFieldName = "mStatusBarNotification";
			}
		}
		
		Object sbn = ReflectUtils.getFieldValue(view, sbnFieldName, "XNotifications");
		if (sbn == null) {
			// The fallback replaces the cached name only when it holds the notification, so later
			// long clicks go straight to "notification".
			sbn = ReflectUtils.getFieldValue(view, "notification", "XNotifications");
			if (sbn instanceof StatusBarNotification) {
				sbnFieldName = "notification";
			}
		}
		
		// A value of any other type from either field counts as not found.
		final StatusBarNotification notification = (((sbn != null) && (sbn instanceof StatusBarNotification)) ? (StatusBarNotification)sbn : null);
		if (notification == null) {
			log.logError("Could not find sbn, invoking system long click action");
			return invokeSystemLongClick(view);
		}
		
		// Skip if the view is no longer attached to a window
    	if (view.getWindowToken() == null) {
    		return false;
    	}
    	
		ArrayList<String> opts = new ArrayList<String>();
		final ActionsProvider actionsProvider = new ActionsProvider(cfg);
		final Localization lclz = Localization.fromSettings(cfg);
		
		// Every extender contributes its texts, so the menu follows the order of the extenders
		// list.
		for (NotificationFilterBase extender : extenders) {
			opts.addAll(extender.extractTexts(view, notification, cfg, actionsProvider, lclz));
		}
		
		// No texts means nothing custom to offer, so the click is handed entirely to the system
		// listener.
		if (opts.isEmpty()) {
			log.logError("ExpandableNotificationRowLongClicker - No applicable extender, invoking system clicker");
			return invokeSystemLongClick(view);
		} else {
			// Menu order: the localized system long-press label if visible, then the debug entry,
			// then the extender texts.
			ArrayList<String> items = new ArrayList<String>();
			if (actionsProvider.isVisible(ActionsProvider.longPressLabel)) {
				items.add(lclz.localize(ActionsProvider.longPressLabel));
			}
			
			if ((debugFile != null) && debugFile.exists()) {
				items.add("Notification Debug");
			}
			
			for (String itm : opts) {
				items.add(itm);
			}
			
			PopupHelper.ResultCallback callback = new PopupHelper.ResultCallback() {
				public void onResult(int requestCode, final Intent data) {
					if (requestCode == Activity.RESULT_OK) {
						String opt = data.getStringExtra("PopupWindowResult");
						// The localized label and "Notification Debug" are checked first, so an
						// extender text equal to either is taken by those branches.
						if (opt.equals(lclz.localize(ActionsProvider.longPressLabel))) {
							try {
								invokeSystemLongClick(view);
							} catch (Throwable th) {
								log.logException("Error invoking system long press", th);
							}
						} else if (opt.equals("Notification Debug")) {
							showDebugMenu(view, notification);
						} else {
							// Extenders are tried in order, and the first that returns true for
							// the text ends the search; if none match, nothing happens.
							for (NotificationFilterBase extender : extenders) {
								if (extender.matches(view, notification, opt.toString(), lclz)) {
									break;
								}
							}		
						}
					}
				}	
			};
			
			PopupHelper.showAppPopup(view.getContext(), view, notification.getPackageName(), items, callback);
			return true;
		}
	}
}
