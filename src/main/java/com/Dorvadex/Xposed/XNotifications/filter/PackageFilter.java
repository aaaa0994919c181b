/*
 * Filter that matches a notification when its package name is in a set of names; an empty set
 * matches every notification and leaves the filter disabled. The set is stored as a
 * semicolon-joined string, so setData on getData's output restores the same names.
 */
package com.Dorvadex.Xposed.XNotifications.filter;

import android.text.TextUtils;

import com.Dorvadex.Xposed.XNotifications.model.FilterType;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;
import com.Dorvadex.Xposed.XNotifications.model.NotificationFilter;

import java.util.ArrayList;
import java.util.HashSet;

public class PackageFilter extends NotificationFilter
{
	private HashSet<String> _packages;
	
	public PackageFilter()
	{
		super(FilterType.PackageFilter);
		_packages = new HashSet<String>();
	}
	
	/**
	 * Compares trimmed, lower-cased names, so "Com.App " equals "com.app"; a null or empty set
	 * gives false.
	 */
	private boolean containsPackage(String packageName, HashSet<String> list)
	{
		boolean contains = false;
		
		if (list != null && list.size() > 0)
		{
			for (String item : list)
			{
				if (item.toLowerCase().trim().equals(packageName.toLowerCase().trim()))
				{ contains = true; break; }
			}
		}
		
		return contains;
	}
	
	private String joinPackages()
	{
		StringBuilder sb = new StringBuilder();
		// Each name gets a trailing semicolon, e.g. {a, b} gives "a;b;" in HashSet order.
		for (String p : _packages) sb.append(p + ";");
		return sb.toString();
	}

	@Override
	public String getData() { return joinPackages(); }
	
	public void setPackage(String packageName)
	{
		_packages.clear();
		addPackage(packageName);
	}
	
	/**
	 * Unlike addPackage, this adds names without the case-insensitive duplicate check.
	 */
	public void setPackages(ArrayList<String> packageNames)
	{
		_packages.clear();
		for (String p : packageNames) _packages.add(p);
	}

	@Override
	public void setData(String data)
	{
		ArrayList<String> packages = new ArrayList<String>();
		if (!TextUtils.isEmpty(data))
		{
			// Skipping empty pieces drops the piece after the trailing semicolon that joinPackages
			// writes; null or empty data clears the set.
			for (String s : data.split(";")) { if (!TextUtils.isEmpty(s)) packages.add(s); }
		}
		setPackages(packages);
	}
	
	@Override
	public boolean isEnabled() { return !_packages.isEmpty(); }
	@Override
	public boolean matches(NotificationData notification)
	{ return _packages.isEmpty() || containsPackage(notification.getPackage(), _packages); }

	public ArrayList<String> getPackages()
	{
		ArrayList<String> list = new ArrayList<String>();
		list.addAll(_packages);
		return list;
	}
	
	public void addPackage(String packageName)
	{
		if (!containsPackage(packageName, _packages)) _packages.add(packageName);
	}
}
