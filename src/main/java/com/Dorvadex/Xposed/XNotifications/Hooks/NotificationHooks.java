/*
 * Intercepts the status bar's notification listener service and its addNotification method. It
 * keeps a table of active notifications and passes each post, removal and status-bar addition to
 * registered listeners. init must be given the status bar object first: it finds the listener
 * service, checks that the needed methods exist, and only then installs the hooks. Listeners can
 * replace the StatusBarNotification or RankingMap through a shared wrapper, and those values are
 * written back into the call arguments. addNotification also runs the user's filter and can
 * suppress a notification, reporting it to listeners as removed.
 */
package com.Dorvadex.Xposed.XNotifications.Hooks;

import android.content.Context;
import android.service.notification.NotificationListenerService;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;

import com.Dorvadex.Xposed.XNotifications.NotificationFilter;
import com.Dorvadex.Xposed.XNotifications.NotificationHelper;
import com.Dorvadex.Xposed.XNotifications.dialogs.RateLimiter;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.util.ReflectUtils;
import com.Dorvadex.Xposed.util.XposedLogger;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Hooks the status bar's notification listener service and its addNotification method
 * to track the active notifications and report them to registered listeners.
 */
public class NotificationHooks {

	/**
	 * Lazily created single instance shared by all callers in the process.
	 */
	private static NotificationHooks instance = null;
	
	private Logger logger = new XposedLogger("XNotifications");
	
	/**
	 * Within one hooked call, all listeners receive the same wrapper, so a replacement made by one
	 * listener is seen by the next and then copied into the call's arguments.
	 */
	public interface NotificationListener {
		
		/** Gets the listener's name. */
		String getName();
		
		/** Invoked before a notification is posted. */
		void onBeforeNotificationPosted(WrappedNotification notification);
		/** Invoked after a notification is posted. */
		void onAfterNotificationPosted(WrappedNotification notification);
		
		/** Invoked before a notification is removed. */
		void onBeforeNotificationRemoved(WrappedNotification notification);
		/** Invoked after a notification is removed. */
		void onAfterNotificationRemoved(WrappedNotification notification);
		
		/** Invoked before a notification is added to the status bar. */
		void onBeforeNotificationAddedToStatusBar(WrappedNotification notification);
		/** Invoked after a notification is added to the status bar. */
		void onAfterNotificationAddedToStatusBar(WrappedNotification notification);
		
	}
	
	/**
	 * Fields are public so a listener can swap either value before it is copied back into the
	 * hooked method's arguments.
	 */
	public class WrappedNotification {
		
		public StatusBarNotification notification;
		public NotificationListenerService.RankingMap rankingMap;
		
		public WrappedNotification(StatusBarNotification notification, NotificationListenerService.RankingMap rankingMap) {
			this.notification = notification;
			this.rankingMap = rankingMap;
		}
		
	}
	
	/**
	 * Keyed by NotificationHelper.getNotificationKey. Entries are added after a post and removed
	 * after a removal, so a repost under the same key replaces the older entry.
	 */
	private Hashtable<String, WrappedNotification> activeNotifications = new Hashtable<String, WrappedNotification>();
	
	private NotificationListenerService listenerService;
	private Object statusBar = null;
	
	/**
	 * True only after init has found every target and installed all three hooks.
	 */
	private boolean applicable = false;
	private ArrayList<NotificationListener> listeners = new ArrayList<NotificationListener>();
	
	private NotificationHooks() {};
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static NotificationHooks getInstance() {
		if (instance == null) {
			instance = new NotificationHooks();
		}
		return instance;
	}
	
	/**
	 * Hooks onNotificationPosted on the listener service's runtime class. Before callbacks can
	 * change what the service receives, and after the service has handled the post, the
	 * notification is recorded as active.
	 */
	private void hookNotificationPosted() {
		
		XC_MethodHook methodHook = new XC_MethodHook() {
			
			@Override
			protected void beforeHookedMethod(MethodHookParam param) {
				// Marks a start point so this hook is logged under a label in the finally block,
				// even after an early return or an error.
				RateLimiter t = new RateLimiter();
				t.markTime();
				try {
				
					super.beforeHookedMethod(param);
			
					// With the module off, the hook just returns and the service handles the post
					// untouched.
					if (!AppSettings.getXposedReadonlySettings().isAppEnabled()) {
						return;
					}
					
					StatusBarNotification sb = (StatusBarNotification) param.args[0];
					RankingMap rankingMap = (RankingMap) param.args[1];
					
					WrappedNotification wrapper = new WrappedNotification(sb, rankingMap);
					
					// Each listener is timed and guarded on its own, so a throwing listener is
					// logged and the rest still run.
					for (NotificationListener l : listeners) {
						RateLimiter listenerTimer = new RateLimiter();
						listenerTimer.markTime();
						try {
							l.onBeforeNotificationPosted(wrapper);
							
						} catch (Throwable e) {
							logger.logException("Error in listener.onBeforeNotificationPosted", e);
						} finally {
							listenerTimer.log(l.getName() + " onBeforeNotificationPosted");
						}
					}
					
					// Whatever the listeners left in the wrapper becomes the argument the original
					// method receives.
					param.args[0] = wrapper.notification;
					param.args[1] = wrapper.rankingMap;
					
				} catch (Throwable e) {
					logger.logException("Error in ActiveNotificationsWrapper.onNotificationPosted hook", e);
				} finally {
					t.log("before onNotificationPosted");
				}
				
			}

			@Override
			protected void afterHookedMethod(MethodHookParam param) {
				
				RateLimiter t = new RateLimiter();
				t.markTime();
				
				try {
					super.afterHookedMethod(param);
			
					if (!AppSettings.getXposedReadonlySettings().isAppEnabled()) {
						return;
					}
					
					StatusBarNotification sb;
					RankingMap rankingMap;
					
					sb = (StatusBarNotification) param.args[0];
					rankingMap = (RankingMap) param.args[1];
					
					WrappedNotification wrapper = new WrappedNotification(sb, rankingMap);
					
					for (NotificationListener l : listeners) {
						RateLimiter listenerTimer = new RateLimiter();
						listenerTimer.markTime();
						try {
							l.onAfterNotificationPosted(wrapper);
			
						} catch (Throwable e) {
							logger.logException("Error in listener.onAfterNotificationPosted", e);
						} finally {
							listenerTimer.log(l.getName() + " onAfterNotificationPosted");
						}
					}
					
					param.args[0] = wrapper.notification;
					param.args[1] = wrapper.rankingMap;
					
					// Stores the wrapper after listener changes, keyed from its possibly replaced
					// notification. put overwrites an existing key, so an updated notification
					// keeps a single entry.
					activeNotifications.put(NotificationHelper.getNotificationKey(wrapper.notification), wrapper);
					
				} catch (Throwable e) {
					
					logger.logException("Error in ActiveNotificationsWrapper.onNotificationPosted hook", e);
					
				} finally {
					t.log("after onNotificationPosted");
				}
				
			}
		};
		
		XposedHelpers.findAndHookMethod(listenerService.getClass(), 
			"onNotificationPosted", 
			StatusBarNotification.class, 
			NotificationListenerService.RankingMap.class, 
			methodHook);
		
	}
	
	/**
	 * Hooks onNotificationRemoved the same way. Listeners are told before and after the service
	 * handles the removal, and afterwards that key's entry leaves the active table.
	 */
	private void hookNotificationRemoved() {
		
		XC_MethodHook methodHook = new XC_MethodHook() {
			
			@Override
			protected void afterHookedMethod(MethodHookParam param) {
				
				RateLimiter t = new RateLimiter();
				t.markTime();
				
				try {
					super.afterHookedMethod(param);
			
					if (!AppSettings.getXposedReadonlySettings().isAppEnabled()) {
						return;
					}
					
					StatusBarNotification sb;
					RankingMap rankingMap;
					
					sb = (StatusBarNotification) param.args[0];
					rankingMap = (RankingMap) param.args[1];
					
					WrappedNotification wrapper = new WrappedNotification(sb, rankingMap);
					for (NotificationListener l : listeners) {
						RateLimiter listenerTimer = new RateLimiter();
						listenerTimer.markTime();
						
						try {
							l.onAfterNotificationRemoved(wrapper);
			
						} catch (Throwable e) {
							logger.logException("Error in listener.onAfterNotificationRemoved", e);
						} finally {
							listenerTimer.log(l.getName() + " onAfterNotificationRemoved");
						}
					}
					
					param.args[0] = wrapper.notification;
					param.args[1] = wrapper.rankingMap;
					
					// The key is computed after listeners ran, so a listener that swaps the
					// notification changes which entry is dropped. An unknown key leaves the table
					// unchanged.
					if (activeNotifications.containsKey(NotificationHelper.getNotificationKey(wrapper.notification))) {
						activeNotifications.remove(NotificationHelper.getNotificationKey(wrapper.notification));
					}
					
				} catch (Throwable e) {
					
					logger.logException("Error in ActiveNotificationsWrapper.onNotificationRemoved hook", e);
					
				} finally {
					t.log("after onNotificationRemoved");
				}
				
			}

			@Override
			protected void beforeHookedMethod(MethodHookParam param) {
				
				RateLimiter t = new RateLimiter();
				t.markTime();
				
				try {
					super.beforeHookedMethod(param);
			
					if (!AppSettings.getXposedReadonlySettings().isAppEnabled()) {
						return;
					}
					
					StatusBarNotification sb;
					RankingMap rankingMap;
					
					sb = (StatusBarNotification) param.args[0];
					rankingMap = (RankingMap) param.args[1];
					
					WrappedNotification wrapper = new WrappedNotification(sb, rankingMap);
					
					for (NotificationListener l : listeners) {
						RateLimiter listenerTimer = new RateLimiter();
						listenerTimer.markTime();
						
						try {
							l.onBeforeNotificationRemoved(wrapper);
			
						} catch (Throwable e) {
							logger.logException("Error in listener.onBeforeNotificationRemoved", e);
						} finally {
							listenerTimer.log(l.getName() + " onBeforeNotificationRemoved");
						}
					}
					
					param.args[0] = wrapper.notification;
					param.args[1] = wrapper.rankingMap;
					
				} catch (Throwable e) {
					
					logger.logException("Error in ActiveNotificationsWrapper.onNotificationRemoved hook", e);
					
				} finally {
					t.log("before onNotificationRemoved");
				}
			}
			
		};
		
		XposedHelpers.findAndHookMethod(listenerService.getClass(), 
				"onNotificationRemoved", 
				StatusBarNotification.class, 
				NotificationListenerService.RankingMap.class, 
				methodHook);
		
	}
	
	/**
	 * Replaces every addNotification overload on the status bar class. Each call either passes
	 * through untouched, is suppressed when the filter says Hidden, or is reported to listeners
	 * around a call to the original method.
	 */
	private void hookAddNotification() {
		
		XC_MethodReplacement methodReplacement = new XC_MethodReplacement() {

			
			@Override
			protected Object replaceHookedMethod(MethodHookParam param) throws Throwable {
				
				RateLimiter t = new RateLimiter();
				t.markTime();
				try {
					try {
				
						if (!AppSettings.getXposedReadonlySettings().isAppEnabled()) {
							
							try {
								return XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
							} catch (Throwable e) {
								logger.logException("Error invoking addNotification original method, returning null", e);
								return null;
							}
						}
						
						StatusBarNotification sb = (StatusBarNotification) param.args[0];
						RankingMap rankingMap = (RankingMap) param.args[1];
						
						try {
							
							Context context;
							
							// Prefers the context held by StatusBarHook and falls back to the
							// status bar's mContext field. The context can still be null when
							// neither supplies one.
							if (StatusBarHook.getInstance() != null) {
								context = StatusBarHook.getInstance().getContext();
							} else {
								context = null;
							}
							
							if (context == null) {

								RateLimiter contextTimer = new RateLimiter();
								contextTimer.markTime();
								try {
									Object mContext = ReflectUtils.getFieldValue(statusBar, "mContext", "XNotifications");
									
									if (mContext != null && mContext instanceof Context) {
										context = (Context) mContext;
									} else {
										context = null;
									}
								} finally {
									contextTimer.log("ActiveNotificationsWrapper - context reflection");
								}
								
							}
							
							NotificationFilter.Visibility result;
							RateLimiter filterTimer = new RateLimiter();
							filterTimer.markTime();
							try {
								NotificationFilter processor;
								processor = new NotificationFilter();
								
								// The filter works on a clone, so the notification handed on to
								// the status bar is the one posted.
								result = processor.handleNotification(context,
										sb.getPackageName(),
										sb.getNotification().clone(),
										sb.getId(),
										sb.getTag(),
										false);
							} finally {
								filterTimer.log("ActiveNotificationsWrapper - processor");
							}
							
							if (result == NotificationFilter.Visibility.Hidden) {
								// A hidden notification is reported as removed and never reaches the status bar
								NotificationHelper.silenceNotification(sb.getNotification());
								
								WrappedNotification wrapper = new WrappedNotification(sb, rankingMap);
								for (NotificationListener l : listeners) {
									RateLimiter listenerTimer = new RateLimiter();
									listenerTimer.markTime();
									
									try {
										l.onBeforeNotificationRemoved(wrapper);
										l.onAfterNotificationRemoved(wrapper);
						
									} catch (Throwable e) {
										logger.logException("Error in listener", e);
									} finally {
										listenerTimer.log(l.getName() + " onNotificationRemoved");
									}
								}
								
								return null;
							}
						} catch (Throwable e) {
							logger.logException("Error processing visibility result from extra", e);
						}
						
						WrappedNotification wrapper = new WrappedNotification(sb, rankingMap);
						
						for (NotificationListener l : listeners) {
							RateLimiter listenerTimer = new RateLimiter();
							listenerTimer.markTime();
							
							try {
								
								l.onBeforeNotificationAddedToStatusBar(wrapper);
								
							} catch (Throwable e) {
								logger.logException("Error in listener.onBeforeNotificationAddedToStatusBar", e);
							} finally {
								listenerTimer.log(l.getName() + " onBeforeNotificationAddedToStatusBar");
							}
						}
						

						// Listener replacements go into the arguments before the original runs, so
						// the status bar adds what the listeners left.
						param.args[0] = wrapper.notification;
						param.args[1] = wrapper.rankingMap;
						
						RateLimiter originalTimer = new RateLimiter();
						originalTimer.markTime();
						// Calls the unhooked method directly, so this replacement is not
						// re-entered.
						Object result = XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
						originalTimer.log("invoke original");
						
						for (NotificationListener l : listeners) {
							RateLimiter listenerTimer = new RateLimiter();
							listenerTimer.markTime();
							
							try {
								
								l.onAfterNotificationAddedToStatusBar(wrapper);
								
							} catch (Throwable e) {
								logger.logException("Error in listener.onAfterNotificationAddedToStatusBar", e);
							} finally {
								listenerTimer.log(l.getName() + " onAfterNotificationAddedToStatusBar");
							}
						}
						
						// Copied back again so changes made in the after callbacks also show in
						// the arguments.
						param.args[0] = wrapper.notification;
						param.args[1] = wrapper.rankingMap;
						
						return result;
						
					} catch (Throwable e) {
						
						// Any error above, including one thrown by the original call itself, is
						// logged and the original is tried once more. If that also fails, null is
						// returned.
						logger.logException("Error in ActiveNotificationsWrapper.addNotification hook", e);
						
						Object result = null;
						try {
							result = XposedBridge.invokeOriginalMethod(param.method, param.thisObject, param.args);
						} catch (Throwable originalError) {
							logger.logException("Error invoking default addNotification hook", originalError);
						}
						
						return result;
					}
				} finally {
					t.log("addNotification");
				}
				
			}
			
		};
		
		// Matches init, which only checks that some method named addNotification exists, not a
		// particular signature.
		XposedBridge.hookAllMethods(statusBar.getClass(), 
				"addNotification", 
				methodReplacement);
		
	}
	
	/**
	 * Clears only the listener service and the applicable flag. statusBar, listeners and the
	 * active table are kept.
	 */
	private void reset() {
		
		listenerService = null;
		
		applicable = false;
		
	}
	
	/**
	 * Returns null when the key is not in the active table.
	 */
	public WrappedNotification getWrappedNotification(String key) {
		return hasNotification(key) ? activeNotifications.get(key) : null;
	}
	
	public void addListener(NotificationListener l) {
		listeners.add(l);
	}
	
	/**
	 * Resets state, then stops with a logged error, leaving isApplicable false, if the status bar
	 * is null, the listener service cannot be found, either two-argument listener method is
	 * missing, or addNotification is absent. The hooks are installed only when every check passes.
	 */
	public void init(Object statusBar) {
		
		this.statusBar = statusBar;
		
		reset();
		
		if (this.statusBar == null) {
			logger.logError("ActiveNotificationsWrapper.init - StatusBar is null");
			return;
		}
		
		try {
		
			listenerService = NotificationHelper.getListenerService(this.statusBar);
			
			if (listenerService == null) {
				logger.logError("ActiveNotificationsWrapper.init - notification listener service is null");
				reset();
				return;
			}
			
			if (ReflectUtils.findMethod(
					listenerService.getClass(), 
					"onNotificationPosted", 
					StatusBarNotification.class, 
					NotificationListenerService.RankingMap.class) == null) {
			
				logger.logError("ActiveNotificationsWrapper.init - onNotificationPosted(sbn, ranking) not found");
				reset();
				return;
				
			}
			
			if (ReflectUtils.findMethod(
					listenerService.getClass(), 
					"onNotificationRemoved", 
					StatusBarNotification.class, 
					NotificationListenerService.RankingMap.class) == null) {
			
				logger.logError("ActiveNotificationsWrapper.init - onNotificationRemoved(sbn, ranking) not found");
				reset();
				return;
				
			}
			
			if (!ReflectUtils.hasMethod(statusBar.getClass(), "addNotification")) {
				
				logger.logError("ActiveNotificationsWrapper.init - addNotification not found");
				reset();
				return;
				
			}
		
			hookNotificationPosted();
			hookNotificationRemoved();
			hookAddNotification();
			
			// Set only after all three hooking calls return. If one throws, the catch logs it and
			// applicable stays false, though hooks installed before it remain.
			applicable = true;
			
			
		} catch (Throwable e) {
			logger.logException("Error in ActiveNotificationsWrapper.init", e);
		} finally {
			
			logger.verbose("ActiveNotificationsWrapper isApplicable: " + applicable);
		}
		
	}
	
	public NotificationListenerService getListenerService() {
		return listenerService;
	}
	
	/** Returns true if the provided notification is currently active. */
	public boolean hasNotification(String key) {
		return activeNotifications.containsKey(key);
	}
	
	public boolean isApplicable() {
		return applicable;
	}
	
	/** Gets the active notification list. */
	public ArrayList<StatusBarNotification> getActiveNotifications() {
		// Builds a new list from the table's current values. Changing the list does not touch the
		// table, and its order follows Hashtable iteration, not posting order.
		ArrayList<StatusBarNotification> list = new ArrayList<StatusBarNotification>();
		for (WrappedNotification w : activeNotifications.values()) {
			list.add(w.notification);
		}
		return list;
	}
	
	
}
