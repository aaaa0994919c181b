/*
 * Text filter that checks only the title; a null or empty title matches only when the filter text
 * is empty.
 */
package com.Dorvadex.Xposed.XNotifications.filter;

import com.Dorvadex.Xposed.XNotifications.model.FilterType;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;

public class TitleFilter extends TextFilter
{
	public TitleFilter()
	{ super(FilterType.TitleFilter);}

	@Override
	public String[] extractTexts(NotificationData notificationData)
	{ return new String[] { notificationData.getTitle() }; }
}
