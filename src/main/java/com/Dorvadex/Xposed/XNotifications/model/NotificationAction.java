/*
 * Base type for an action a notification rule applies. Each subclass keeps its settings as one
 * data string through setData and getData, reports isActive, and changes a Notification in
 * applyToNotification, while its ActionType is fixed at construction.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import android.app.Notification;

/**
 * 
 * Abstract class for notification actions
 */
public abstract class NotificationAction {
	private ActionType actionType;

	public abstract void setData(String actionData);
	public abstract String getData();
	public abstract boolean isActive();
	public abstract void applyToNotification(Notification notification);
	
	
	
	public NotificationAction(ActionType actionType)
	{
		this.actionType = actionType;
	}
	
	public ActionType getActionType()
	{
		return actionType;
	}
	
	@Override
	public String toString()
	{
		return "Action: " + this.actionType + ", Data: " + getData(); 
	}
}
