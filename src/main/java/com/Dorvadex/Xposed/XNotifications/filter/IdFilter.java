/*
 * Filter that matches notifications by a single numeric ID, which getData and setData carry as a
 * decimal string.
 */
package com.Dorvadex.Xposed.XNotifications.filter;

import com.Dorvadex.Xposed.XNotifications.model.FilterType;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;
import com.Dorvadex.Xposed.XNotifications.model.NotificationFilter;

public class IdFilter extends NotificationFilter
{
	public IdFilter()
	{ super(FilterType.IDFilter); }

	/**
	 * Integer.MIN_VALUE stands for no ID, but isEnabled reads _idSet, so an ID set to MIN_VALUE
	 * still enables the filter.
	 */
	private int _id = Integer.MIN_VALUE;
	private boolean _idSet = false;
	@Override
	public String getData() { return Integer.toString(_id); }
	public void setNotificationId(int notificationId)
	{ _id = notificationId; _idSet = true; }

	@Override
	public void setData(String data)
	{
		try
		{ setNotificationId(Integer.parseInt(data)); }
		catch (Throwable e)
		{
			// A failed parse resets the ID and then throws; _idSet keeps its earlier value.
			_id = Integer.MIN_VALUE;
			throw new IllegalArgumentException("Cannot parse notification ID from " + data);
		}
	}
	
	@Override
	public boolean isEnabled() { return _idSet; }
	/**
	 * Compares IDs only and does not check isEnabled itself.
	 */
	@Override
	public boolean matches(NotificationData notification) { return _id == notification.getId(); }
}
