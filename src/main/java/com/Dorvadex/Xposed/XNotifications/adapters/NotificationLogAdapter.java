package com.Dorvadex.Xposed.XNotifications.adapters;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Dorvadex.Shared.DisplayUtils;
import com.Dorvadex.Shared.IconLoader;
import com.Dorvadex.Shared.listeners.ItemClickListener;
import com.Dorvadex.Xposed.XNotifications.IconLoaderProvider;
import com.Dorvadex.Xposed.XNotifications.R;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;

import java.util.ArrayList;

/**
 * Data source adapter for notification data and implementation for rendering notification log rows.
 */
public class NotificationLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int headerViewType  = 1;
    private final int rowViewType     = 0;
    private ItemClickListener listener;

    private AppCompatActivity  activity;
    private PackageManager     packageManager;
    private IconLoader imageLoader;

    private ArrayList<NotificationData> items = new ArrayList<>();

    public NotificationLogAdapter(AppCompatActivity activity) {

        // Initialize member variables
        this.activity = activity;
        // The activity must implement ItemClickListener, or this cast throws ClassCastException.
        this.listener = (ItemClickListener) activity;
        this.packageManager = this.activity.getPackageManager();
        this.imageLoader = new IconLoader(activity, DisplayUtils.getIconSize(activity)) {
            @Override
            protected Bitmap loadBitmap(Object packageName) {
                Bitmap icon = null;

                try {
                    icon = IconLoaderProvider.toBitmap(packageManager.getApplicationIcon((String) packageName));
                } catch (PackageManager.NameNotFoundException exception) {
                    // An unknown package yields a null bitmap instead of an exception.
                    exception.printStackTrace();
                }
                return icon;
            }
        };

        // Configure image loader placeholder and cache
        this.imageLoader.setLoadingImage(R.drawable.transparent_background);
        // The 0.1f passed to initCache sets the cache size for the loader.
        this.imageLoader.initCache(this.activity.getSupportFragmentManager(), 0.1f);
    }

    /**
     * Updates RecylerView item data and triggers notification of data set change.
     *
     * @param items A list of NotificationData objects
     */
    public void setItems(ArrayList<NotificationData> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }
    
    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Return the view type of the item at position for the purposes of view recycling.
     *
     * @param position position to query
     *
     * @return integer value identifying the type of the view needed to represent the item at {@code position}. Type codes need not
     *         be contiguous.
     */
    @Override
    public int getItemViewType(int position) {
        // Ongoing notifications render as header rows; all others render as ordinary rows.
        return this.items.get(position).isOngoing() ? headerViewType : rowViewType;
    }

    /**
     * Called by RecyclerView to display data at a specified position in the data set.
     *
     * @param holder   holder view to update
     * @param position position of item whose data we want
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Get notification data from list
        final NotificationData item = items.get(position);

        // Get ApplicationInfo object using package name; a package no longer installed shows its
        // name and no icon.
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = item.getPackage();
        try {
            appInfo = packageManager.getApplicationInfo(item.getPackage(), 0);
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }

        // Bind data for header view if its an ongoing notification
        if (holder instanceof HeaderViewHolder) {

            // Get view holder
            final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

            // Get application name
            String appName = appInfo.loadLabel(packageManager).toString().trim();

            // Update header views
            headerHolder.title.setText(appName);
            this.imageLoader.loadImage(appInfo.packageName, headerHolder.icon);
            // A dismissable item shows the down chevron and a non-dismissable one the up
            // chevron, matching the row's collapsed or expanded state.
            headerHolder.expander.setImageResource(
                    item.isDismissable() ? R.drawable.ic_chevron_down_grey : R.drawable.ic_chevron_up_grey);

            // Set on click listener
            headerHolder.container.setOnClickListener(new View.OnClickListener() {

                /**
                 * Called when a view has been clicked.
                 *
                 * @param view view clicked by the user
                 */
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(headerHolder.container, position);
                    }
                }
            });
        }

        // Bind data views
        else {

            // Get view holder
            final RowViewHolder rowHolder = (RowViewHolder) holder;

            // Expandable layout
            rowHolder.expandedLayout.setVisibility(item.isDismissable() ? View.GONE : View.VISIBLE);
            // The divider follows the expanded layout: it is hidden for dismissable items and
            // shown otherwise.
            rowHolder.divider.setVisibility(item.isDismissable() ? View.GONE : View.VISIBLE);

            // Append BigText and Text
            String bigText = TextUtils.isEmpty(item.getBigText()) ? item.getText() : item.getBigText();
            // Text is prepended only when the big text does not already contain it, e.g. text
            // "Hi" with big text "Hi there" gives just "Hi there".
            String detailText = bigText.contains(item.getText()) ? bigText : item.getText() + "\r\n" + bigText;

            // Update views
            rowHolder.title.setText(item.getTitle());
            rowHolder.subtitle.setText(detailText);
            this.imageLoader.loadImage(appInfo.packageName, rowHolder.icon);

            // Set click listener
            rowHolder.container.setOnClickListener(new View.OnClickListener() {

                /**
                 * Called when a view has been clicked.
                 *
                 * @param view view clicked by the user
                 */
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(rowHolder.container, position);
                    }
                }
            });
        }
    }

    /**
     * Called by RecyclerView to inflate an View layout of the type specified.
     *
     * @param parent   parent view
     * @param viewType view type code of child view  to be inflated
     *
     * @return view holder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;

        if (viewType == headerViewType) {
            View headerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notification_log_header_row_view, parent, false);

            viewHolder = new HeaderViewHolder(headerView);
        }
        else {
            View rowView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notification_log_row_view, parent, false);

            viewHolder = new RowViewHolder(rowView);
        }

        return viewHolder;
    }

    /**
     * Notification log row view holder containing widgets for displaying notification event data.
     */
    public static class RowViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private LinearLayout expandedLayout;
        private TextView     title;
        private TextView     subtitle;
        private ImageView    icon;
        private View         divider;

        public RowViewHolder(View itemView) {
            super(itemView);
            this.container = (LinearLayout) itemView.findViewById(R.id.container);
            this.expandedLayout = (LinearLayout) itemView.findViewById(R.id.expanded_layout);
            this.title = (TextView) itemView.findViewById(android.R.id.text1);
            this.subtitle = (TextView) itemView.findViewById(android.R.id.text2);
            this.icon = (ImageView) itemView.findViewById(android.R.id.icon);
            this.divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Notification log header row view holder containing widgets for displaying notification event data.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private TextView     title;
        private ImageView    icon;
        private ImageButton  expander;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.container = (LinearLayout) itemView.findViewById(R.id.container);
            this.title = (TextView) itemView.findViewById(android.R.id.text1);
            this.icon = (ImageView) itemView.findViewById(android.R.id.icon);
            this.expander = (ImageButton) itemView.findViewById(R.id.expander);
        }
    }
}
