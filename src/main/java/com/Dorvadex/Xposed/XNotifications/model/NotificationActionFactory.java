/*
 * Converts notification actions to and from JSON objects with two keys: action_type holds the
 * ActionType constant name and action_data holds the action's data string. Reading picks the
 * concrete action class from the type, then passes it the data. Both directions catch every
 * failure, log it, and return null instead of throwing.
 */
package com.Dorvadex.Xposed.XNotifications.model;

import com.Dorvadex.Xposed.XNotifications.model.actions.AlertAction;
import com.Dorvadex.Xposed.XNotifications.model.actions.BlinkAction;
import com.Dorvadex.Xposed.XNotifications.model.actions.ContentVisibilityAction;
import com.Dorvadex.Xposed.XNotifications.model.actions.IconVisibilityAction;
import com.Dorvadex.Xposed.XNotifications.model.actions.PersistencyAction;
import com.Dorvadex.Xposed.XNotifications.model.actions.TickerVisibilityAction;
import com.Dorvadex.Xposed.XNotifications.model.actions.TitleVisibilityAction;
import com.Dorvadex.Xposed.XNotifications.model.actions.VisibilityAction;
import com.Dorvadex.Xposed.util.Logger;

import org.json.JSONObject;

public class NotificationActionFactory {	
	public static NotificationAction fromJson(JSONObject json)
	{
		NotificationAction notificationAction = null;
		
		if(json != null)
		{
			try
			{
				// valueOf throws on an unknown name and getString throws on a missing key. Both go
				// to the catch below, leaving the result null.
				ActionType actionType = ActionType.valueOf(json.getString("action_type"));
				NotificationAction createdAction;
				
				switch(actionType)
				{
					case Visibility:
						createdAction = new VisibilityAction();
						break;
					case Alert:
						createdAction = new AlertAction();
						break;
					case Persistency:
						createdAction = new PersistencyAction();
						break;
					case IconVisibility:
						createdAction = new IconVisibilityAction();
						break;
					case ContentVisibility:
						createdAction = new ContentVisibilityAction();
						break;
					case TickerVisibility:
						createdAction = new TickerVisibilityAction();
						break;
					case TitleVisibility:
						createdAction = new TitleVisibilityAction();
						break;
					case Blink:
						createdAction = new BlinkAction();
						break;
					// Every current ActionType constant has a case above, so this branch runs only
					// for a constant without one.
					default:
						new Logger("XNotifications").logError("Not supported action type: " + actionType);
						createdAction = null;
						break;
				}
				
				// The data is set before the action is assigned to the result, so a missing
				// action_data key throws into the catch and null is returned, not an action
				// without data.
				if(createdAction != null)
				{
					createdAction.setData(json.getString("action_data"));
				}
				
				notificationAction = createdAction;
			}
			catch(Throwable e)
			{
				new Logger("XNotifications").logException("Failed creating notification action from Json:\\r\\n" + json.toString(), e);
			}
		}
		
		return notificationAction;
	}
	
	/**
	 * A null action makes getActionType throw, which is caught and logged, and then null is
	 * returned. Any JSON error from put takes the same path.
	 */
	public static JSONObject toJson(NotificationAction notificationAction)
	{
		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("action_type", notificationAction.getActionType().toString());
			jsonObject.put("action_data", notificationAction.getData());
			
			return jsonObject;
		}
		catch(Throwable e)
		{
			new Logger("XNotifications").logException("Failed creating json from notification action " + notificationAction, e);
		}
		
		return null;
	}
}
