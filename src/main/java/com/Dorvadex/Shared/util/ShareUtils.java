/*
 * Wraps platform calls for sharing text, opening store and web pages, composing a feedback email,
 * and reading the package manager, system settings and view trees. Sharing goes through
 * createShareIntentFor. shareToApps calls it once per app-name filter, building one targeted send
 * intent per installed match, then merges the results into a single chooser. The methods do not
 * read or change shared state.
 */
package com.Dorvadex.Shared.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.Dorvadex.Shared.ResourceIds;
import com.Dorvadex.Shared.SharedApplication;
import com.Dorvadex.Shared.logging.TaggedLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ShareUtils
{
	private static TaggedLogger logger = new TaggedLogger(ShareUtils.class, "Dorvadex.Shared");

	private static Random random = new Random();

	// Targets the send intent at the first activity whose package or class name contains the filter, or returns null
	private static Intent createShareIntentFor(Context context, String packageFilter, String title, String description)
	{
		// The same intent object serves two roles. First it is the resolver query, so only
		// activities that accept plain text sends come back. Then it is the result, once extras
		// and a package are set on it.
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");

		final PackageManager packManager = context.getPackageManager();
		final List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(shareIntent, 0);
		System.out.println("ResolveInfo: " + resolvedInfoList);
		boolean appFound = false;
		if (!resolvedInfoList.isEmpty())
		{
			for (final ResolveInfo resolveInfo : resolvedInfoList)
			{
				// Both names are lowercased but the filter is not, so a filter with capitals never
				// matches. This is a substring test and the loop breaks on the first hit, so a
				// short filter like "mms" picks whichever matching activity the resolver lists
				// first.
				if (resolveInfo.activityInfo.packageName.toLowerCase().contains(packageFilter) ||
						resolveInfo.activityInfo.name.toLowerCase().contains(packageFilter))
				{
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
					shareIntent.putExtra(Intent.EXTRA_TEXT, description);
					shareIntent.setPackage(resolveInfo.activityInfo.packageName);
					appFound = true;
					break;
				}
			}
		}
		if (appFound)
		{
			return shareIntent;
		}
		return null;
	}

	/**
	 * The text is built recursively: the message, then one stack frame per line, then for a cause
	 * a separator followed by the cause's own description. A chain of three throwables therefore
	 * yields three nested sections, and null yields an empty string.
	 */
	public static String describeThrowable(Throwable ex)
	{
		String errorDescription = "";
		if (ex == null)
		{
			return errorDescription;
		}

		errorDescription = "Exception message: " + ex.getMessage();
		errorDescription += "\r\n\r\n Stack trace:";
		for (int i = 0; i < ex.getStackTrace().length; i++)
		{
			errorDescription += "\r\n" + ex.getStackTrace()[i].toString();
		}

		if (ex.getCause() != null)
		{
			errorDescription += "\r\n\r\nInner exception:\r\n";
			errorDescription += describeThrowable(ex.getCause());
		}
		return errorDescription;
	}

	public static ArrayList<ApplicationInfo> getInstalledApplicationsSorted(final Context context)
	{
		final PackageManager pm = context.getPackageManager();
		final List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		// Sorts the list in place by each app's label as the package manager resolves it, so the
		// returned object is the same list.
		java.util.Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(pm));
		return (ArrayList<ApplicationInfo>) packages;
	}

	public static void openDeveloperPage(Activity activity)
	{
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
		activity.startActivity(intent);
	}

	public static void shareToApps(Context context, SharedApplication application, String title, String description)
	{
		List<Intent> shareIntents = new ArrayList<Intent>();
		// The locale code is appended on its own line, so a description "Try it" with code "en"
		// becomes "Try it\nen". Every target, including the fallback, gets this text.
		description = String.format("%s\n%s", description, application.getLocaleCode());
		// Twelve filters are tried in a fixed order with an empty subject, so the title only names
		// the chooser. The order decides which match becomes the chooser's main intent.
		Intent shareIntent = createShareIntentFor(context, "android.email", "", description);
		if (shareIntent != null)
		{
			shareIntents.add(shareIntent);
		}
		shareIntent = createShareIntentFor(context, "mms", "", description);
		if (shareIntent != null)
		{
			shareIntents.add(shareIntent);
		}
		shareIntent = createShareIntentFor(context, "facebook.katana", "", description);
		if (shareIntent != null)
		{
			shareIntents.add(shareIntent);
		}
		shareIntent = createShareIntentFor(context, "android.gm", "", description);
		if (shareIntent != null)
		{
			shareIntents.add(shareIntent);
		}
		shareIntent = createShareIntentFor(context, "plus", "", description);
		if (shareIntent != null)
		{
			shareIntents.add(shareIntent);
		}
		shareIntent = createShareIntentFor(context, "hangouts", "", description);
		if (shareIntent != null)
		{
			shareIntents.add(shareIntent);
		}
		shareIntent = createShareIntentFor(context, "inbox", "", description);
		if (shareIntent != null)
		{
			shareIntents.add(shareIntent);
		}
		shareIntent = createShareIntentFor(context, "facebook.orca", "", description);
		if (shareIntent != null)
		{
			shareIntents.add(shareIntent);
		}
		shareIntent = createShareIntentFor(context, "skype", "", description);
		if (shareIntent != null)
		{
			shareIntents.add(shareIntent);
		}
		shareIntent = createShareIntentFor(context, "telegram", "", description);
		if (shareIntent != null)
		{
			shareIntents.add(shareIntent);
		}
		shareIntent = createShareIntentFor(context, "twitter", "", description);
		if (shareIntent != null)
		{
			shareIntents.add(shareIntent);
		}
		shareIntent = createShareIntentFor(context, "com.whatsapp", "", description);
		if (shareIntent != null)
		{
			shareIntents.add(shareIntent);
		}

		// The first match becomes the chooser's main intent and the rest are offered as extra
		// targets; when none of the listed apps is installed, a plain text share is offered.
		Intent chooser = Intent.createChooser(shareIntents.isEmpty()
				? new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, description)
				: shareIntents.remove(0), title);
		// After remove(0) this list holds the other matches. With one match or none the array is
		// empty, and the chooser offers only the main intent's targets.
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents.toArray(new Parcelable[0]));
		context.startActivity(chooser);
	}

	public static void sendFeedbackEmail(Context context, String title)
	{
		// The message/rfc822 type limits resolution to email-capable apps, and EXTRA_EMAIL fills
		// in the fixed recipient. If nothing resolves, the catch shows a short toast instead of
		// letting the exception escape.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@developer.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		try
		{
			context.startActivity(emailIntent);
		}
		catch (ActivityNotFoundException e)
		{
			Toast.makeText(context, context.getString(ResourceIds.StringIds.missing_email_clients), Toast.LENGTH_SHORT).show();
		}
	}

	public static void setEnabledRecursively(View root, boolean toEnabled)
	{
		// Each view is set before its children, depth first. Only ViewGroup instances are
		// descended into, so leaf views end the recursion.
		root.setEnabled(toEnabled);
		if (root instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				setEnabledRecursively(group.getChildAt(i), toEnabled);
			}
		}
	}

	public static void openInPlayStore(SharedApplication application, Context context)
	{
		String packageName = application.getPackageName();
		try
		{
			// The lookup only tests whether the store package is installed. On success the market
			// scheme opens the store app; any exception, such as the package not being found,
			// falls back to the web URL.
			context.getPackageManager().getPackageInfo("com.android.vending", 0);
			packageName = "market" + "://details?id=" + packageName;
		}
		catch (Exception e)
		{
			packageName = "https://play.google.com/store/apps/details?id=" + packageName;
		}

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(packageName));
		// FLAG_ACTIVITY_NEW_TASK lets a non-activity context start this view.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		context.startActivity(intent);
	}

	public static boolean isAutoRotateEnabled(Context context)
	{
		// Starting at 1 means a missing setting is reported as auto-rotate on. Any other stored
		// value, such as 0, yields false.
		int result = 1;
		try
		{
			result = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}
		return result == 1;
	}

	public static boolean isPackageInstalled(Context context, String packageName)
	{
		// Scans every installed app and compares names ignoring case, so "COM.EXAMPLE" matches an
		// installed "com.example".
		for (ApplicationInfo packageInfo : context.getPackageManager().getInstalledApplications(0))
		{
			if (packageInfo.packageName.equalsIgnoreCase(packageName))
			{
				return true;
			}
		}
		return false;
	}

	public static String getAppLabel(Context ctx, String packageName)
	{
		final PackageManager pm = ctx.getPackageManager();
		ApplicationInfo appInfo = null;
		try
		{
			// Any throwable from the lookup, not only a missing package, leaves appInfo null, and
			// the raw package name is then returned as the label.
			appInfo = pm.getApplicationInfo(packageName, 0);
		}
		catch (Throwable t)
		{}
		if (appInfo != null)
		{
			return pm.getApplicationLabel(appInfo).toString();
		}
		else
		{
			return packageName;
		}
	}
}
