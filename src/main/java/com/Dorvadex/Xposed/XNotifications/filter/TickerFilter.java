/*
 * Text filter that checks only the ticker; a null or empty ticker matches only when the filter
 * text is empty.
 */
package com.Dorvadex.Xposed.XNotifications.filter;

import com.Dorvadex.Xposed.XNotifications.model.FilterType;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;

public class TickerFilter extends TextFilter
{
	public TickerFilter()
	{ super(FilterType.TickerFilter); }

	@Override
	public String[] extractTexts(NotificationData notificationData)
	{ return new String[] { notificationData.getTicker() }; }
}
