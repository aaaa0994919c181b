package com.Dorvadex.Xposed.XNotifications.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XModuleResources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Dorvadex.Shared.ImageLoader;
import com.Dorvadex.Shared.image.CircleBitmapDrawable;
import com.Dorvadex.Shared.util.DrawableUtils;
import com.Dorvadex.Xposed.XNotifications.Hooks.AppSpecificHooks.WhatsappConversationItem;
import com.Dorvadex.Xposed.XNotifications.Hooks.Hook;
import com.Dorvadex.Xposed.XNotifications.R;

import java.io.File;
import java.util.ArrayList;

/**
 * RecyclerView data adapter containing a list of WhatsappConversationItem implementations and bind the item data to the displayed row
 * view.
 */
public class WhatsappConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private SparseBooleanArray selection = new SparseBooleanArray();
    public static ImageLoader imageLoader;
    private final LayoutInflater inflater;
    private final Context        context;
    private final Object         lock = new Object();

    private int                              minHeight;
    private ArrayList<WhatsappConversationItem> items;
    private int            containerId;
    private int            titleId;
    private int            checkBoxId;
    private int            iconId;

    public WhatsappConversationAdapter(Context context, ArrayList<WhatsappConversationItem> items) {
        this(context, items, -1);
    }

    public WhatsappConversationAdapter(Context context, ArrayList<WhatsappConversationItem> items, int minHeight) {

        // Initialize members
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // Get minimum height of list item row view
        this.minHeight = minHeight != -1 ? minHeight :
                (int) obtainResources().getDimension(R.dimen.listPreferredItemHeightSmall);

        // Keep list of items
        this.items = items;

        // Generate unique view Ids
        this.containerId = View.generateViewId();
        this.checkBoxId = View.generateViewId();
        this.iconId = View.generateViewId();
        this.titleId = View.generateViewId();

        // Configure image loader
        imageLoader = new ImageLoader(context, 48) {
            @Override
            protected Bitmap loadBitmap(Object path) {
                return CircleBitmapDrawable.createCircle(BitmapFactory.decodeFile((String) path));
            }
        };

        // Initialize selection list
        for (int index = 0; index < items.size(); index++) {
            // Every item starts selected.
            selection.put(index, true);
        }
    }

    private Resources obtainResources() {
        boolean localContext = context.getPackageName().equalsIgnoreCase("com.Dorvadex.Xposed.XNotifications");
        return localContext ? context.getResources() : XModuleResources.createInstance(Hook.MODULE_PATH, null);
    }

    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> positions = new ArrayList<>();

        if (selection != null) {
            for (int index = 0; index < selection.size(); index++) {
                positions.add(selection.keyAt(index));
            }
        }
        return positions;
    }

    /**
     * Toggles the selection status of the specified index. If the specified index is selected, it is unselected. If it is not selected,
     * it becomes selected.
     *
     * @param position key index in array
     */
    public void toggleSelection(int position) {
        if (selection.get(position, false)) {
            selection.delete(position);
        }
        else {
            selection.put(position, true);
        }
        this.notifyItemChanged(position);
    }

    /**
     * Returns true whether a selected conversation has the same display name as the provided one.
     *
     * @param item conversation item to be compared
     *
     * @return true if included
     */
    public boolean isSelected(WhatsappConversationItem item) {

        boolean isSelected = false;

        for (Integer position : this.getSelectedPositions()) {
            // An item counts as selected when any selected position has the same display name, so
            // entries sharing a name share a checked state.
            if (items.get(position).getDisplayName().equals(item.getDisplayName())) {
                isSelected = true;
                break;
            }
        }
        return isSelected;
    }

    public ArrayList<WhatsappConversationItem> getSelectedItems() {
        ArrayList<WhatsappConversationItem> selectedItems = new ArrayList<>();

        if (selection != null) {
            for (int index = 0; index < selection.size(); index++) {
                selectedItems.add(items.get(selection.keyAt(index)));
            }
        }
        return selectedItems;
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
     * Called by RecyclerView to set the conversation data in the view at this position.
     *
     * @param holder   The identifier for the persistent view located in that position.
     * @param position The position of the item within the adapter data.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Initialize local variables
        final ConversationViewHolder viewHolder = (ConversationViewHolder) holder;
        final WhatsappConversationItem    item       = this.items.get(position);

        // Get conversation display name
        viewHolder.title.setText(item.getDisplayName());

        // Set checked status
        boolean isChecked = this.isSelected(item);
        viewHolder.checkBox.setChecked(isChecked);

        // Update container on click listener
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox is flipped directly for immediate feedback; toggleSelection then
                // updates the selection and rebinds the row.
                viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                toggleSelection(position);
            }
        });

        // Load circle user icon
        File icon = new File(item.getAvatarUrl());
        // Without an avatar file the row shows no icon.
        if (icon.isFile()) {
            imageLoader.loadImage(icon.getAbsolutePath(), viewHolder.icon);
        } else {
            viewHolder.icon.setImageDrawable(null);
        }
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

        if (context.getPackageName().equalsIgnoreCase("com.Dorvadex.Xposed.XNotifications")) {
            optionView = inflater.inflate(obtainResources().getLayout(R.layout.whatsapp_conversation_row_view), parent, false);
        }
        else {
            optionView = new LinearLayout(context);
            // Generated ids let the holder look up these views built in code, just as it looks up
            // inflated ones.
            optionView.setId(this.containerId);
            optionView.setBackground(DrawableUtils.createColorStateDrawable(Color.WHITE, Color.LTGRAY, Color.LTGRAY));
            optionView.setClickable(true);
            optionView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) obtainResources().getDimension(R.dimen.listPreferredItemHeightSmall)));
            // These padding and margin values are raw pixels, not density-scaled.
            optionView.setPadding(8, 0, 8, 0);

            CheckBox checkBox = new CheckBox(this.context);
            checkBox.setId(this.checkBoxId);
            // The checkbox is not clickable, so clicks reach the container, which owns the toggle.
            checkBox.setClickable(false);
            LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            checkBoxParams.setMargins(8, 0, 8, 0);
            checkBoxParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

            checkBox.setLayoutParams(checkBoxParams);
            checkBox.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            ((LinearLayout) optionView).addView(checkBox);

            ImageView icon = new ImageView(this.context);
            icon.setId(this.iconId);
            float density = this.context.getResources().getDisplayMetrics().density;
            // Here 48dp is scaled by density, e.g. 144px at density 3.0.
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) (48 * density), (int) (48 * density));
            iconParams.gravity = Gravity.CENTER_VERTICAL;

            icon.setLayoutParams(iconParams);
            icon.setBackgroundColor(Color.TRANSPARENT);
            icon.setPadding(6, 6, 6, 6);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ((LinearLayout) optionView).addView(icon);

            TextView title = new TextView(context);
            title.setId(this.titleId);
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            titleParams.weight = 1;
            titleParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

            title.setLayoutParams(titleParams);
            title.setTextColor(Color.BLACK);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            title.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            title.setPadding((int) obtainResources().getDimension(R.dimen.abc_dialog_padding_material), 0, 0, 0);
            ((LinearLayout) optionView).addView(title);
        }

        return new ConversationViewHolder(optionView);
    }

    /**
     * Conversation view holder implementation for displaying WhatsappConversationItem objects.
     */
    class ConversationViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private TextView     title;
        private CheckBox     checkBox;
        private ImageView    icon;

        /**
         * @param itemView The {@link View} that you wish to use as the content of your {@link RecyclerView.ViewHolder}. This View
         *                 should not be a descendant of the RecyclerView.
         */
        public ConversationViewHolder(View itemView) {
            super(itemView);

            // Set minimum height
            itemView.setMinimumHeight(minHeight);

            // Assign to member variable
            if (context.getPackageName().equalsIgnoreCase("com.Dorvadex.Xposed.XNotifications")) {
                this.container = (LinearLayout) itemView.findViewById(R.id.container);
                this.checkBox = (CheckBox) itemView.findViewById(android.R.id.checkbox);
                this.icon = (ImageView) itemView.findViewById(android.R.id.icon);
                this.title = (TextView) itemView.findViewById(android.R.id.text1);
            }
            else {
                this.container = (LinearLayout) itemView.findViewById(containerId);
                this.checkBox = (CheckBox) itemView.findViewById(checkBoxId);
                this.icon = (ImageView) itemView.findViewById(iconId);
                this.title = (TextView) itemView.findViewById(titleId);
            }
        }
    }
}
