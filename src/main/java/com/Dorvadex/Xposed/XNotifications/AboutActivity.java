/*
 * Shows the about screen: a toolbar with an up arrow, a tinted status bar on newer releases, and
 * the installed version. Clickable texts open the developer page, a feedback email, a forum thread
 * and a licenses page. All wiring happens in onCreate, and a fade transition runs on a fresh start
 * and on each pause.
 */
package com.Dorvadex.Xposed.XNotifications;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Dorvadex.Shared.util.ShareUtils;

public class AboutActivity extends AppCompatActivity
{

	// Activity context
	private Context context = this;

	// Views
	private Toolbar toolbar;

	/**
	 * Lets the anonymous click listener below call the shared helper with this activity as the
	 * caller.
	 */
	private void openDeveloperPage()
	{
		ShareUtils.openDeveloperPage(AboutActivity.this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The saved state is null only on a first launch, so recreating after a configuration
		// change does not replay the fade.
		if (savedInstanceState == null)
		{
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		setContentView(R.layout.activity_about);

		toolbar = findViewById(R.id.app_bar);
		// The toolbar must be installed before getSupportActionBar is used, since that call
		// returns null when no action bar is set.
		setSupportActionBar(toolbar);
		// noinspection ConstantConditions
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Color the status bar on Lollipop and newer
			final Window window = getWindow();
			// setStatusBarColor takes effect only while the window draws system bar backgrounds,
			// so this flag is set first.
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.primary_dark));
		}

		// One listener is shared by the name, icon and developer texts, so all three open the same
		// page.
		View.OnClickListener developerPageClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openDeveloperPage();
			}
		};
		((TextView) findViewById(R.id.applicationNameView)).setOnClickListener(developerPageClickListener);
		((ImageView) findViewById(R.id.appImage)).setOnClickListener(developerPageClickListener);
		((TextView) findViewById(R.id.developerView)).setOnClickListener(developerPageClickListener);

		// This value is shown as is if the package lookup for this app fails.
		String versionName = "2.6.6";
		try
		{
			versionName = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.versionView)).setText(getString(R.string.version_en) + " " + versionName + "\n"
				+ "Release by J. Doe");

		String email = getString(R.string.send_feedback_en);
		// The font tag colors and underlines the label so the button reads as a link.
		// setAllCaps(false) stops the button style from uppercasing it.
		String html = "<font color='#ff00ddff'><u>" + email + "</u></font>";
		Button button = findViewById(R.id.sendFeedbackButton);
		button.setText(Html.fromHtml(html));
		button.setAllCaps(false);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The subject joins the app name and the feedback word with a space; the text view
				// below starts the same email.
				ShareUtils.sendFeedbackEmail(context,
						String.format("%s %s", getString(R.string.app_name), getString(R.string.feedback_en)));
			}
		});

		((TextView) findViewById(R.id.whatYouThinkView)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShareUtils.sendFeedbackEmail(context,
						String.format("%s %s", getString(R.string.app_name), getString(R.string.feedback_en)));
			}
		});

		String followUsText = "<font color='#ff00ddff'><u>" + getString(R.string.follow_us_on_en) + " XDA" + "</u></font>";
		TextView followUsButton = findViewById(R.id.followUsButton);
		followUsButton.setText(Html.fromHtml(followUsText));
		followUsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Uri webpage = Uri.parse("http://forum.xda-developers.com/xposed/modules/mod-xnotifications-control-notifications-t3243757");
				Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
				startActivity(webIntent);
			}
		});

		String licensesText = "<font color='#ff00ddff'><u>" + getString(R.string.licenses_en) + "</u></font>";
		TextView licensesButton = findViewById(R.id.licensesButton);
		licensesButton.setText(Html.fromHtml(licensesText));
		licensesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://blog.example/xnotifications-licenses/"));
				startActivity(webIntent);
			}
		});
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Repeats the fade on pause, so leaving this screen uses the same transition as entering
		// it.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
