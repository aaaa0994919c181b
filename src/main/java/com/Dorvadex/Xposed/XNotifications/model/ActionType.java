/*
 * Lists the kinds of change a notification rule can make. Each constant holds a string resource
 * id, and NotificationActionFactory maps each constant to its own action class when reading JSON.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import com.Dorvadex.Xposed.XNotifications.R;

/**
 * 
 * Available notification action types
 */
public enum ActionType {
	Visibility(R.string.notification_visibility),
	Alert(R.string.alert),
	Persistency(R.string.notification_persistency),
	IconVisibility(R.string.notification_icon_visibility),
	ContentVisibility(R.string.notification_content_visibility),
	TickerVisibility(R.string.notification_ticker_visibility),
	TitleVisibility(R.string.notification_title_visibility),
	Blink(R.string.notification_blink);
	
	/**
	 * Resource id of the display text for this action kind, fixed per constant by the constructor
	 * below.
	 */
	private int stringResourceId;
	ActionType(int stringResourceId) { this.stringResourceId = stringResourceId; }
}
