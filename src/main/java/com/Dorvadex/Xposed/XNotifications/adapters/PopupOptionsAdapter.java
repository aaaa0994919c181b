package com.Dorvadex.Xposed.XNotifications.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XModuleResources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Dorvadex.Shared.listeners.ItemClickListener;
import com.Dorvadex.Shared.util.DrawableUtils;
import com.Dorvadex.Xposed.XNotifications.Hooks.Hook;
import com.Dorvadex.Xposed.XNotifications.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for displaying list of options on a popup menu for editor views.
 */
public class PopupOptionsAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SearchView.OnQueryTextListener {
    
    private final LayoutInflater inflater;
    private final Context context;
    private final Object         lock = new Object();

    private int                minHeight;
    private ArrayList<String>  items;
    private ArrayList<String>  filteredItems;
    private ItemClickListener  listener;

    public PopupOptionsAdapter(Context context, ArrayList<String> items) {
        this(context, items, -1);
    }

    public PopupOptionsAdapter(Context context, ArrayList<String> items, int minHeight) {

        // Initialize members
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // Get minimum height of list item row view
        this.minHeight = minHeight != -1 ? minHeight :
                (int) obtainResources().getDimension(R.dimen.listPreferredItemHeightSmall);

        // Keep list of items
        this.items = items;

        // Initialize filtered list
        this.filteredItems = items;
    }

    private Resources obtainResources() {
        // Inside the module's own package its resources are used directly; in any other host
        // process they are loaded from the module path.
        boolean localContext = context.getPackageName().equalsIgnoreCase("com.Dorvadex.Xposed.XNotifications");
        return localContext ? context.getResources() : XModuleResources.createInstance(Hook.MODULE_PATH, null);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    /**
     * Called by RecyclerView to set the option text in the view at this position.
     *
     * @param holder   The identifier for the persistent view located in that position.
     * @param position The position of the item within the adapter data.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Initialize local variables
        OptionViewHolder optionHolder = (OptionViewHolder) holder;
        String           value        = filteredItems.get(position);

        // Show option text
        optionHolder.getLabel().setText(value);
    }

    /**
     * Called by RecyclerView to inflate an View layout of the type specified.
     *
     * @param parent   Parent view
     * @param viewType The view type of the new View.
     *
     * @return Returns a new option view holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View optionView;

        // Outside the module's package the layout is not inflated from XML; the row is built in
        // code instead.
        if (context.getPackageName().equalsIgnoreCase("com.Dorvadex.Xposed.XNotifications")) {
            optionView = inflater.inflate(obtainResources().getLayout(R.layout.popup_window_option_row_view), parent, false);
        }
        else {
            optionView = new LinearLayout(context);
            optionView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) obtainResources().getDimension(R.dimen.listPreferredItemHeightSmall)));
            optionView.setBackground(DrawableUtils.createColorStateDrawable(Color.WHITE, Color.LTGRAY, Color.LTGRAY));

            TextView label = new TextView(context);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            labelParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

            label.setLayoutParams(labelParams);
            label.setTextColor(Color.BLACK);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            label.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            // The label's left padding comes from the dialog padding dimension, and its other
            // padding is zero.
            label.setPadding((int) obtainResources().getDimension(R.dimen.abc_dialog_padding_material), 0, 0, 0);
            ((LinearLayout) optionView).addView(label);
        }

        return new OptionViewHolder(optionView);
    }

    /**
     * Called when the query text is changed by the user.
     *
     * @param newText the new content of the query text field.
     *
     * @return false if the SearchView should perform the default action of showing any suggestions if available, true if the action was
     *         handled by the listener.
     */
    @Override
    public boolean onQueryTextChange(String newText) {

        // Define local type
        List<String> result;

        // Initialize list if null
        if (items == null) {
            // The item list is never null after this, so filtering can proceed safely.
            synchronized (this.lock) {
                items = new ArrayList<>();
            }
        }

        // If null or empty
        if (newText == null || newText.length() == 0) {
            synchronized (this.lock) {
                // An empty or null query shows the full list itself, not a copy of it.
                result = items;
            }
        }

        // Match filter
        else {
            // Matching is a case-insensitive substring test, so "mail" matches "Gmail".
            String filter = newText.toString().toLowerCase();

            // Work on a copy of the list
            List<String> values = new ArrayList<>();
            // The loop runs over a snapshot of the items rather than the live list.
            values.addAll(items);

            int count = values.size();
            ArrayList<String> list = new ArrayList<>(count);

            for (int index = 0; index < count; index++) {
                String entry = values.get(index);

                // Add to filtered list if found a match
                if (entry.toLowerCase().contains(filter)) {
                    list.add(entry);
                }
            }

            // Assign to local type
            result = list;
        }

        synchronized (this.lock) {
            // This cast works only because result is always an ArrayList here.
            filteredItems = (ArrayList<String>) result;
        }

        // Notify adapter of data set change
        notifyDataSetChanged();

        return true;
    }

    /**
     * Called when the user submits the query. This could be due to a key press on the keyboard or due to pressing a submit button. The
     * listener can override the standard behavior by returning true to indicate that it has handled the submit request. Otherwise return
     * false to let the SearchView handle the submission by launching any associated intent.
     *
     * @param query the query text that is to be submitted
     *
     * @return true Nothing to handle.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    /**
     * Option view holder implementation for displaying option text.
     */
    class OptionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView label;

        /**
         * @param itemView The {@link View} that you wish to use as the content of your {@link RecyclerView.ViewHolder}. This View
         *                 should not be a descendant of the RecyclerView.
         */
        public OptionViewHolder(View itemView) {
            super(itemView);

            // Set minimum height
            itemView.setMinimumHeight(minHeight);

            // Attach event listeners
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            // Assign to member variable
            if (context.getPackageName().equalsIgnoreCase("com.Dorvadex.Xposed.XNotifications")) {
                this.label = (TextView) itemView.findViewById(android.R.id.text1);
            }
            else {
                // For rows built in code, the label is the first TextView child of the row.
                for (int index = 0, totalChild = ((ViewGroup) itemView).getChildCount(); index < totalChild; index++) {

                    View childView = ((ViewGroup) itemView).getChildAt(index);

                    if (childView instanceof TextView) {
                        this.label = (TextView) childView;
                        break;
                    }
                }
            }
        }

        public TextView getLabel() {
            return this.label;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The listener receives the adapter position at the time of the click.
                listener.onItemClick(v, this.getPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                listener.onItemLongClick(v, this.getPosition());
            }
            // Long clicks are always consumed, so no normal click follows them.
            return true;
        }
    }
}
