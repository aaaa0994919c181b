/*
 * Text filter that checks a notification's text and big text; either may be null or empty and is
 * then skipped.
 */
package com.Dorvadex.Xposed.XNotifications.filter;

import com.Dorvadex.Xposed.XNotifications.model.FilterType;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;

public class ContentFilter extends TextFilter
{
	public ContentFilter()
	{ super(FilterType.ContentFilter); }

	/**
	 * The text filter matches if its text occurs in either entry.
	 */
	@Override
	public String[] extractTexts(NotificationData notificationData)
	{ return new String[] { notificationData.getText(), notificationData.getBigText() }; }
}
