/*
 * Builds PopupWindow dialogs entirely in code: a minutes/hours duration picker, a plain or
 * icon-headed string list, and a multi-select conversation list. Each reports the user's choice
 * through ResultCallback, with the value under the "PopupWindowResult" extra. Each show method
 * generates fresh view ids and passes them to a create*Layout builder. It then looks the controls
 * up again by those ids to wire listeners. The builders use the module's own Resources or load
 * them from Hook.MODULE_PATH, depending on which package the Context belongs to. Every show method
 * catches any Throwable and only logs it, so a failure means no popup and no callback.
 */
package com.Dorvadex.Xposed.XNotifications.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XModuleResources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Dorvadex.Shared.listeners.ItemClickListener;
import com.Dorvadex.Shared.util.ShareUtils;
import com.Dorvadex.Xposed.util.Logger;
import com.Dorvadex.Xposed.XNotifications.ListDividerDecoration;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.WhatsappConversationItem;
import com.Dorvadex.Xposed.XNotifications.Hooks.Hook;
import com.Dorvadex.Xposed.XNotifications.R;
import com.Dorvadex.Xposed.XNotifications.adapters.PopupOptionsAdapter;
import com.Dorvadex.Xposed.XNotifications.adapters.WhatsappConversationAdapter;

import java.util.ArrayList;

/**
 * NewApi is suppressed for calls such as View.generateViewId, setLayoutDirection and
 * setTextDirection, which need API 17.
 */
@SuppressLint("NewApi")
public class PopupHelper {
	/**
	 * All centered popups use this gravity; with offsets 0,0 in showAtLocation they land in the
	 * middle of the anchor's window.
	 */
	private static int getPopupGravity() {
		return Gravity.CENTER;
	}

	/**
	 * resultCode is always Activity.RESULT_OK in the callers here. data carries the value under
	 * "PopupWindowResult" as an int, a String or a parcelable list, depending on the popup.
	 */
	public static interface ResultCallback {
		public void onResult(int resultCode, Intent data);
	};

	/**
	 * Creates the popup to select a time in hours or minutes
	 * 
	 * @param context
	 * @param anchorView
	 * @param title
	 * @param callback
	 */
	public static void showTimePicker(final Context context, final View anchorView, final String title, final ResultCallback callback) {
		try {
			// Ids generated at runtime need no entries in R. They are passed into the layout
			// builder so the same values can be looked up again below.
			final int okId = View.generateViewId();
			final int inputId = View.generateViewId();
			final int minutesId = View.generateViewId();
			final int hoursId = View.generateViewId();

			
			final View contentView = createTimePickerLayout(context, title, okId, inputId, minutesId, hoursId);
			// A null tag marks the popup as not yet confirmed; returnResult sets it before
			// dismissing so the dismiss listener does not send a second result.
			contentView.setTag(null);
			
			// The final true makes the window focusable, which the EditText needs to receive the
			// soft keyboard.
			final PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

			// resize the content when the soft input is shown
			popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			// The controls are found by the ids generated above. They are final so the OK listener
			// reads their current text and tags at click time.
			final EditText input = contentView.findViewById(inputId);
			final Button minutesButton = contentView.findViewById(minutesId);
			final Button hoursButton = contentView.findViewById(hoursId);
			Button okButton = contentView.findViewById(okId);
			
			// -------------------------------------------------------------------------------------------------------
			// OK button
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					// An empty field does nothing and the popup stays open, and so does a number
					// too long for an int or a duration beyond the int result. Otherwise the unit
					// comes from whichever button has a non-null tag. With the default "10" and
					// Minutes selected the result is 10 x 60,000 = 600,000 ms; with Hours it is 10
					// x 3,600,000 = 36,000,000 ms.
					if(!TextUtils.isEmpty(input.getText().toString())) {
						try {
							if (minutesButton.getTag() != null) {
								returnResult(Integer.valueOf(input.getText().toString()) * (60 * 1000L));
							} else if (hoursButton.getTag() != null) {
								returnResult(Integer.valueOf(input.getText().toString()) * (60 * 60 * 1000L));
							}
						} catch (NumberFormatException e) {
							// more digits than an int holds: left as entered, like an empty field
						}
					}
				}

				// The callback runs first, then the tag is set, then dismiss. The tag must be in
				// place before dismiss, because dismiss invokes onDismiss, which sends the
				// fallback result whenever the tag is still null.
				private void returnResult(long res) {
					if (res > Integer.MAX_VALUE)
						return;
					Intent intent = new Intent();
					intent.putExtra("PopupWindowResult", (int) res);
					callback.onResult(Activity.RESULT_OK, intent);
					contentView.setTag("OK_CLICKED");
					popupWindow.dismiss();
				}
			});
			// -------------------------------------------------------------------------------------------------------

			
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				public void onDismiss() {
					// dismissed without OK
					if(contentView.getTag() == null) {
						Intent intent = new Intent();
						intent.putExtra("PopupWindowResult", 1207);
						callback.onResult(Activity.RESULT_OK, intent);
						popupWindow.dismiss();
					}
				}
			});

			// Outside touches dismiss the window. The non-null background drawable is what lets
			// PopupWindow handle outside touches and back presses on older Android versions, and
			// being transparent it leaves the white root layout as the visible surface.
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popupWindow.showAtLocation(anchorView, getPopupGravity(), 0, 0);
		} catch (Throwable ex) {
			// Any failure while building or showing is only logged, and the callback is then never
			// invoked.
			new Logger("XNotifications").logException("Error displaying time selection window", ex);
		}
		return;
	}

	/**
	 * Builds root, then title, then ScrollView, then a container holding a separator, the numeric
	 * input, a separator, the Minutes and Hours toggles and OK. The four ids come from
	 * showTimePicker and must match what it looks up.
	 */
	private static View createTimePickerLayout(Context context, String title, int okId, int inputId, int minutesId, int hoursId) {
		Resources resources;
		// A Context from the module's own package already holds this module's R values. For any
		// other package, module Resources are loaded from Hook.MODULE_PATH through
		// XModuleResources so the R.dimen lookups still resolve.
		if (context.getPackageName().equalsIgnoreCase("com.Dorvadex.Xposed.XNotifications"))
			resources = context.getResources();
		else
			resources = XModuleResources.createInstance(Hook.MODULE_PATH, null);

		// Padding and margins here are raw pixel values, so their visual size varies with screen
		// density, while text sizes are in sp.
		LinearLayout lv = new LinearLayout(context);
		lv.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		lv.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lv.setLayoutParams(lvlp);
		lv.setPadding(0, 16, 0, 0);
		lv.setBackgroundColor(Color.WHITE);

		LinearLayout headerLayout = createTitle(context, resources, title);
		// createTitle sets LinearLayout.LayoutParams, so this cast holds. Editing the margins
		// changes the params already attached to the header.
		LinearLayout.LayoutParams hlp = (LayoutParams) headerLayout.getLayoutParams();
		hlp.setMargins(8, 32, 8, 32);
		lv.addView(headerLayout);

		ScrollView sv = new ScrollView(context);
		sv.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		sv.setLayoutParams(scrollViewParams);
		lv.addView(sv);

		LinearLayout listParent = new LinearLayout(context);
		listParent.setOrientation(LinearLayout.VERTICAL);
		listParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		listParent.setBackgroundColor(Color.WHITE);
		sv.addView(listParent);

		LinearLayout headerSep = new LinearLayout(context);
		headerSep.setOrientation(LinearLayout.VERTICAL);
		// A 1 px high light gray strip acts as a divider above the input.
		headerSep.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		headerSep.setBackgroundColor(Color.LTGRAY);
		listParent.addView(headerSep);

		// EditText
		final EditText input = new EditText(context);
		input.setId(inputId);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(36, 16, 36, 16);
		lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		input.setLayoutParams(lp);
		input.setTextColor(Color.BLACK);
		input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		input.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		input.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		// Number input type plus DigitsKeyListener limit entry to the digits 0-9, so
		// Integer.valueOf in the OK handler sees no sign or decimal point.
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setFocusable(true);
		input.setFocusableInTouchMode(true);
		input.setKeyListener(DigitsKeyListener.getInstance());
		// Prefilled value 10; select-all-on-focus makes a first tap select it so typing replaces
		// it, while setSelection puts the cursor after it.
		input.setText("10");
		input.setSelectAllOnFocus(true);
		input.setSelection(input.getText().length());
		input.setTextDirection(View.TEXT_DIRECTION_LTR);

		listParent.addView(input);

		LinearLayout headerSep2 = new LinearLayout(context);
		headerSep2.setOrientation(LinearLayout.VERTICAL);
		headerSep2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		headerSep2.setBackgroundColor(Color.LTGRAY);
		listParent.addView(headerSep2);

		// Minutes button
		final Button minutesButton = new Button(context);
		minutesButton.setId(minutesId);

		// Hours button
		final Button hoursButton = new Button(context);
		hoursButton.setId(hoursId);

		minutesButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		minutesButton.setPadding(36, 0, 36, 0);
		minutesButton.setTextColor(Color.BLACK);
		minutesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		minutesButton.setTypeface(Typeface.create("sans-serif-bold", Typeface.NORMAL));
		minutesButton.setText("Minutes");
		// The tag, not the typeface, records the selected unit. Minutes starts selected, and after
		// any click exactly one of the two buttons carries "Selected", which the OK handler reads.
		minutesButton.setTag("Selected");
		minutesButton.setAllCaps(false);
		minutesButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		minutesButton.setBackgroundColor(Color.WHITE);
		minutesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selecting one unit bolds it and clears the other button's tag and weight,
				// keeping the pair mutually exclusive.
				minutesButton.setTypeface(Typeface.create("sans-serif-bold", Typeface.BOLD));
				minutesButton.setTag("Selected");

				hoursButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
				hoursButton.setTag(null);
			}
		});

		listParent.addView(minutesButton);

		// Unlike the other rows, Hours has a fixed width of 650 px instead of MATCH_PARENT.
		hoursButton.setLayoutParams(new LinearLayout.LayoutParams(650, LinearLayout.LayoutParams.WRAP_CONTENT));
		hoursButton.setPadding(36, 0, 36, 0);
		hoursButton.setTextColor(Color.BLACK);
		hoursButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		hoursButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		hoursButton.setText("Hours");
		hoursButton.setAllCaps(false);
		hoursButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		hoursButton.setBackgroundColor(Color.WHITE);
		hoursButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hoursButton.setTypeface(Typeface.create("sans-serif-bold", Typeface.BOLD));
				hoursButton.setTag("Selected");

				minutesButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
				minutesButton.setTag(null);
			}
		});

		listParent.addView(hoursButton);

		// OK Button
		Button okButton = new Button(context);
		okButton.setId(okId);
		okButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		okButton.setPadding(36, 0, 36, 0);
		okButton.setTextColor(Color.BLUE);
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		okButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		okButton.setText("OK");
		okButton.setAllCaps(true);
		okButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		okButton.setBackgroundColor(Color.WHITE);
		listParent.addView(okButton);

		return lv;
	}
	
	/**
	 * Shows a popup with a list of strings, centered
	 * 
	 * @param context
	 * @param anchorView
	 * @param title
	 * @param items
	 * @param callback
	 */
	public static void showList(Context context, View anchorView, String title, ArrayList<String> items, ResultCallback callback) {
		// Delegates with dropdown false, so this list is always centered in the anchor's window.
		showListPopup(context, anchorView, title, items, false, callback);
	}

	/**
	 * Shows a popup with a list of strings, centered or as a drop down
	 * 
	 * @param context
	 * @param anchorView
	 * @param title
	 * @param items
	 * @param dropdown
	 * @param callback
	 */
	public static void showListPopup(Context context, View anchorView, String title, final ArrayList<String> items, boolean dropdown, final ResultCallback callback) {
		try {
			final int listId = View.generateViewId();

			// createTitledListLayout backs the RecyclerView with a PopupOptionsAdapter, which the
			// cast below depends on.
			View contentView = createTitledListLayout(context, title, items, listId);
			final PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

			RecyclerView rv = contentView.findViewById(listId);
			ItemClickListener listener = new ItemClickListener() {
				@Override
				public void onItemLongClick(View view, int position) {
				}

				@Override
				public void onItemClick(View v, int pos) {
					// Returns the String at the clicked position as the result and closes the
					// popup; long clicks are ignored.
					Intent intent = new Intent();
					intent.putExtra("PopupWindowResult", items.get(pos));
					callback.onResult(Activity.RESULT_OK, intent);
					popupWindow.dismiss();
				}
			};
			((PopupOptionsAdapter) rv.getAdapter()).setListener(listener);

			// No dismiss listener is set, so closing the popup without picking an item produces no
			// callback.
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Centered mode ignores where the anchor sits; dropdown mode attaches the popup just
			// below anchorView.
			if (!dropdown)
				popupWindow.showAtLocation(anchorView, getPopupGravity(), 0, 0);
			else
				popupWindow.showAsDropDown(anchorView);
		} catch (Throwable ex) {
			new Logger("XNotifications").logException("Error displaying popup window", ex);
		}
		return;
	}

	/**
	 * Shows a popup with the icon and label of a package and a list of strings
	 * 
	 * @param context
	 * @param anchorView
	 * @param title the package name
	 * @param items
	 * @param callback
	 */
	public static void showAppPopup(Context context, final View anchorView, final String title, final ArrayList<String> items, final ResultCallback callback) {
		try {
			PackageManager pm = context.getPackageManager();

			// title must be an installed package name. getApplicationInfo throws for an unknown
			// package, which the catch below logs, and no popup appears.
			Drawable ic = pm.getApplicationIcon(pm.getApplicationInfo(title, 0).packageName);
			String label = ShareUtils.getAppLabel(context, title);

			final int listId = View.generateViewId();
			// The header shows the app icon and label instead of the raw package name.
			View contentView = createIconListLayout(context, ic, label, items, listId);
			final PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);

			RecyclerView rv = contentView.findViewById(listId);
			ItemClickListener listener = new ItemClickListener() {
				@Override
				public void onItemLongClick(View view, int position) {
				}

				@Override
				public void onItemClick(View v, int pos) {
					Intent intent = new Intent();
					intent.putExtra("PopupWindowResult", items.get(pos));
					callback.onResult(Activity.RESULT_OK, intent);
					popupWindow.dismiss();
				}
			};
			((PopupOptionsAdapter) rv.getAdapter()).setListener(listener);

			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popupWindow.showAtLocation(anchorView, getPopupGravity(), 0, 0);
		} catch (Throwable ex) {
			new Logger("XNotifications").logException("Error displaying package popup window", ex);
		}
		return;
	}
	
	/**
	 * Builds a vertical RecyclerView of the strings with dividers, sized so every row is laid out
	 * without the list scrolling itself.
	 */
	private static RecyclerView createStringList(Context context, Resources resources, ArrayList<String> items, int listId) {
		// String list
		RecyclerView listView = new RecyclerView(context);
		listView.setId(listId);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(lp);
		listView.setVerticalScrollBarEnabled(true);
		listView.setHorizontalScrollBarEnabled(false);
		listView.setLayoutManager(new LinearLayoutManager(context));
		
		// The adapter gets the same list the click listeners index into, so a clicked position
		// maps directly to items.get(pos).
		PopupOptionsAdapter adapter = new PopupOptionsAdapter(context, items);
		listView.setAdapter(adapter);
		listView.addItemDecoration(new ListDividerDecoration(context, null));		
		// Height is (row height + 2) truncated to int, times the item count. For example, a 48.0
		// px row and 3 items give 50 x 3 = 150 px, and an empty list gets height 0.
		int height = (int) (resources.getDimension(R.dimen.listPreferredItemHeightSmall) + 2) * items.size();
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		
		return listView;
	}

	/**
	 * Creates the layout with an icon header and a string list
	 * 
	 * @param context
	 * @param ic
	 * @param title
	 * @param items
	 * @param listId
	 * @return
	 */
	private static View createIconListLayout(Context context, Drawable ic, String title, ArrayList<String> items, int listId) {
		Resources resources;
		if (context.getPackageName().equalsIgnoreCase("com.Dorvadex.Xposed.XNotifications"))
			resources = context.getResources();
		else
			resources = XModuleResources.createInstance(Hook.MODULE_PATH, null);

		LinearLayout lv = new LinearLayout(context);
		lv.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		lv.setOrientation(LinearLayout.VERTICAL);
		lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		lv.setPadding(0, 16, 0, 0);
		lv.setBackgroundColor(Color.WHITE);
		// The header is added unconditionally, so this popup always shows the icon row, even for
		// an empty label.
		lv.addView(createHeader(context, resources, ic, title));

		ScrollView sv = new ScrollView(context);
		sv.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		sv.setLayoutParams(scrollViewParams);
		lv.addView(sv);

		LinearLayout listParent = new LinearLayout(context);
		listParent.setOrientation(LinearLayout.VERTICAL);
		listParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		listParent.setBackgroundColor(Color.WHITE);
		sv.addView(listParent);

		listParent.addView(createStringList(context, resources, items, listId));

		return lv;
	}
	
	/**
	 * Creates the conversation list layout with an OK button
	 * 
	 * @param context
	 * @param pkgName
	 * @param items
	 * @param listId
	 * @param okId
	 * @return
	 */
	private static View createConversationLayout(Context context, String pkgName, final ArrayList<WhatsappConversationItem> items, int listId, int okId) {
		Resources resources;
		if (context.getPackageName().equalsIgnoreCase("com.Dorvadex.Xposed.XNotifications"))
			resources = context.getResources();
		else
			resources = XModuleResources.createInstance(Hook.MODULE_PATH, null);

		LinearLayout lv = new LinearLayout(context);
		lv.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		lv.setOrientation(LinearLayout.VERTICAL);
		lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		lv.setPadding(0, 16, 0, 0);
		lv.setBackgroundColor(Color.WHITE);

		// Title
		if (!TextUtils.isEmpty(pkgName)) {
			LinearLayout headerLayout = createTitle(context, resources, pkgName);
			LinearLayout.LayoutParams hlp = (LayoutParams) headerLayout.getLayoutParams();
			hlp.setMargins(8, 24, 8, 38);
			lv.addView(headerLayout);
		}

		ScrollView sv = new ScrollView(context);
		sv.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		sv.setLayoutParams(scrollViewParams);
		lv.addView(sv);

		LinearLayout listParent = new LinearLayout(context);
		listParent.setOrientation(LinearLayout.VERTICAL);
		listParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		listParent.setBackgroundColor(Color.WHITE);
		sv.addView(listParent);

		// Conversation list
		RecyclerView listView = new RecyclerView(context);
		listView.setId(listId);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(lp);
		listView.setVerticalScrollBarEnabled(true);
		listView.setHorizontalScrollBarEnabled(false);
		listView.setLayoutManager(new LinearLayoutManager(context));
		
		WhatsappConversationAdapter adapter = new WhatsappConversationAdapter(context, items);
		listView.setAdapter(adapter);
		listView.addItemDecoration(new ListDividerDecoration(context, null));
		
		// Same sizing rule as createStringList: (row height + 2) x items.size() px, so every
		// conversation is laid out without the RecyclerView scrolling itself.
		int height = (int) (resources.getDimension(R.dimen.listPreferredItemHeightSmall) + 2) * items.size();
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		listParent.addView(listView);

		// OK Button
		Button okButton = new Button(context);
		// okId must be the id showConversationPopup later looks up; no click listener is attached
		// here.
		okButton.setId(okId);
		okButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		okButton.setPadding(36, 0, 36, 0);
		okButton.setTextColor(Color.BLUE);
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		okButton.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		okButton.setText("OK");
		okButton.setAllCaps(true);
		okButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		okButton.setBackgroundColor(Color.WHITE);
		listParent.addView(okButton);

		return lv;
	}
	
	/**
	 * Creates a string list layout
	 * 
	 * @param context
	 * @param title
	 * @param items
	 * @param listId
	 * @return
	 */
	private static View createTitledListLayout(Context context, String title, ArrayList<String> items, int listId) {
		Resources resources;
		if (context.getPackageName().equalsIgnoreCase("com.Dorvadex.Xposed.XNotifications"))
			resources = context.getResources();
		else
			resources = XModuleResources.createInstance(Hook.MODULE_PATH, null);

		LinearLayout lv = new LinearLayout(context);
		lv.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		lv.setOrientation(LinearLayout.VERTICAL);
		lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		lv.setPadding(0, 16, 0, 0);
		lv.setBackgroundColor(Color.WHITE);
		
		// A null or empty title omits the header entirely, leaving only the list.
		if(!TextUtils.isEmpty(title)) {
			lv.addView(createTitle(context, resources, title));
		}

		ScrollView sv = new ScrollView(context);
		sv.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		sv.setLayoutParams(scrollViewParams);
		lv.addView(sv);

		LinearLayout listParent = new LinearLayout(context);
		listParent.setOrientation(LinearLayout.VERTICAL);
		listParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		listParent.setBackgroundColor(Color.WHITE);
		sv.addView(listParent);

		listParent.addView(createStringList(context, resources, items, listId));

		return lv;
	}

	/**
	 * Create the header widget layout
	 * 
	 * @param context
	 * @param resources
	 * @param icon
	 * @param title
	 * @return
	 */
	private static LinearLayout createHeader(Context context, Resources resources, Drawable icon, String title) {
		LinearLayout headerLayout = new LinearLayout(context);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		headerLayout.setPadding((int) resources.getDimension(R.dimen.abc_action_bar_content_inset_material), 0,
				(int) resources.getDimension(R.dimen.abc_action_bar_content_inset_material), 8);

		// Icon view
		ImageView iconView = new ImageView(context);
		float screenDensity = context.getResources().getDisplayMetrics().density;
		// 48 dp is converted to px using the display density, so density 2.0 gives a 96 x 96 px
		// icon box. Density comes from the context, not from the module resources.
		LinearLayout.LayoutParams lpi = (new LinearLayout.LayoutParams((int) (48 * screenDensity), (int) (48 * screenDensity)));
		lpi.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		iconView.setLayoutParams(lpi);
		iconView.setBackgroundColor(Color.TRANSPARENT);
		iconView.setImageDrawable(icon);
		iconView.setPadding(6, 6, 6, 6);
		iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		headerLayout.addView(iconView);

		// Title view
		TextView titleView = new TextView(context);
		LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lpt.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		titleView.setLayoutParams(lpt);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		titleView.setPadding(6, 0, 0, 0);
		titleView.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
		titleView.setText(title);
		headerLayout.addView(titleView);

		return headerLayout;
	}

	/**
	 * Creates the popup title widget layout
	 * 
	 * @param context
	 * @param resources
	 * @param title
	 * @return
	 */
	private static LinearLayout createTitle(Context context, Resources resources, String title) {
		LinearLayout headerLayout = new LinearLayout(context);
		headerLayout.setOrientation(LinearLayout.HORIZONTAL);
		headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		headerLayout.setPadding((int) resources.getDimension(R.dimen.abc_action_bar_content_inset_material), 0,
				(int) resources.getDimension(R.dimen.abc_action_bar_content_inset_material), 8);

		// Title view
		TextView titleView = new TextView(context);
		LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lpt.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		titleView.setLayoutParams(lpt);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		titleView.setPadding(6, 0, 0, 0);
		titleView.setTypeface(Typeface.create("sans-serif-regular", Typeface.NORMAL));
		titleView.setText(title);
		headerLayout.addView(titleView);

		return headerLayout;
	}

	/**
	 * Shows a popup to select conversations
	 * 
	 * @param context
	 * @param anchorView
	 * @param title
	 * @param items
	 * @param callback
	 */
	public static void showConversationPopup(Context context, final View anchorView, final String title, final ArrayList<WhatsappConversationItem> items, final ResultCallback callback) {
		try {
			final int okId = View.generateViewId();
			final int listId = View.generateViewId();
			
			final View contentView =  createConversationLayout(context, title, items, listId, okId);
			// Focusable true lets the window take back presses and outside touches, which dismiss
			// it without any callback.
			final PopupWindow popupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			
			RecyclerView listView = contentView.findViewById(listId);
			// The adapter is captured so the OK handler reads the selection state at click time,
			// not when the popup was created.
			final WhatsappConversationAdapter adapter = ((WhatsappConversationAdapter)listView.getAdapter());

			Button okButton = contentView.findViewById(okId);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A result is sent only from OK, carrying the adapter's selected items as a
					// parcelable list; dismissing any other way sends nothing.
					ArrayList<WhatsappConversationItem> selected = adapter.getSelectedItems();
					Intent intent = new Intent();
					intent.putParcelableArrayListExtra("PopupWindowResult", selected);
					callback.onResult(Activity.RESULT_OK, intent);
					popupWindow.dismiss();
				}
			});

			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popupWindow.showAtLocation(anchorView, getPopupGravity(), 0, 0);

		} catch (Throwable ex) {
			new Logger("XNotifications").logException("Error displaying time selection window", ex);
		}
		return;
	}
}
