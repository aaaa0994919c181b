/*
 * Base for filters that match when a stored text occurs, ignoring case, in any string a subclass
 * extracts from the notification. getData and setData pass the text through unchanged, and an
 * empty text disables the filter.
 */
package com.Dorvadex.Xposed.XNotifications.filter;

import android.text.TextUtils;

import com.Dorvadex.Xposed.XNotifications.model.FilterType;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;
import com.Dorvadex.Xposed.XNotifications.model.NotificationFilter;

public abstract class TextFilter extends NotificationFilter
{
	public TextFilter(FilterType filterType)
	{ super(filterType); }

	private String _text = "";
	@Override
	public String getData() { return _text; }
	public void setText(String text) { _text = text; }
	@Override
	public void setData(String data) { setText(data); }
	
	@Override
	public boolean isEnabled() { return !TextUtils.isEmpty(_text); }

	/** All the texts needed to be filtered for this filter */
	public abstract String[] extractTexts(NotificationData notification);
	
	/**
	 * With no text set every notification matches; otherwise a non-empty extracted string must
	 * contain the text, e.g. "sale" matches "Big SALE today".
	 */
	@Override
	public boolean matches(NotificationData notification)
	{
		boolean matches = true;
		
		if (!TextUtils.isEmpty(_text))
		{
			matches = false;
			
			String[] texts = extractTexts(notification);
			for (String t : texts)
			{
				if (!TextUtils.isEmpty(t) && t.toLowerCase().contains(_text.toLowerCase()))
				{ matches = true; break; }
			}
		}
		
		return matches;
	}
}
