package com.Dorvadex.Xposed.XNotifications.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.Dorvadex.Shared.SparseBooleanArrayParcelable;
import com.Dorvadex.Shared.listeners.ItemClickListener;
import com.Dorvadex.Xposed.XNotifications.R;

import java.util.ArrayList;

public class SelectableListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private SparseBooleanArrayParcelable selection;
    private final LayoutInflater inflater;
    private final Object         lock = new Object();
    private final Context        context;

    private ItemClickListener  listener;
    private int                minHeight;
    private ArrayList<String>  items = new ArrayList<>();

    public SelectableListAdapter(Context context, ArrayList<String> values, SparseBooleanArrayParcelable selection) {
        this(context, values, (int) context.getResources().getDimension(R.dimen.listPreferredItemHeightSmall), selection);
    }

    public SelectableListAdapter(Context context, ArrayList<String> values, int minHeight, SparseBooleanArrayParcelable selection) {

        // Initialize member variables
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.minHeight = minHeight;
        // The selection object is shared by reference, so changes made here are visible to the
        // caller.
        this.selection = selection;

        // Assign values
        this.items.addAll(values);
    }

    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    public void toggleSelection(int index) {
        if (this.selection.get(index, false)) {
            this.selection.delete(index);
        }
        else {
            this.selection.put(index, true);
        }
        this.notifyDataSetChanged();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setItems(ArrayList<String> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }
    
    public int getSelectedCount() {
        return this.selection.size();
    }

    public boolean isSelected(int position) {
        // Throws no exception for unselected positions: SparseBooleanArray.get returns false for a
        // missing key.
        return this.selection.get(position);
    }

    /**
     * Positions come back in ascending key order.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> selectedPositions = new ArrayList<>(this.selection.size());

        for (int index = 0; index < this.selection.size(); index++) {
            selectedPositions.add(this.selection.keyAt(index));
        }

        return selectedPositions;
    }

    public void selectAll() {
        for (int index = 0; index < this.items.size(); index++) {
            this.selection.put(index, true);
        }
        this.notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Called by RecyclerView to set the item text and state in the view at this position.
     *
     * @param holder   The identifier for the persistent view located in that position.
     * @param position The position of the item within the adapter data.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Initialize local variables
        final SelectableViewHolder selectableView = (SelectableViewHolder) holder;
        final String               value          = this.items.get(position);

        // Show item text
        selectableView.getTitle().setText(value);

        // Handle on item click
        selectableView.getContainer().setOnClickListener(new View.OnClickListener() {

            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is captured when the row is bound, so the listener receives
                    // that bound position.
                    listener.onItemClick(v, position);
                }
            }
        });

        // Handle on long click item
        selectableView.getContainer().setOnLongClickListener(new View.OnLongClickListener() {

            /**
             * Called when a view has been clicked and held.
             *
             * @param v The view that was clicked and held.
             *
             * @return true if the callback consumed the long click, false otherwise.
             */
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onItemLongClick(v, position);
                }
                return true;
            }
        });

        // Toggle item states
        if (isSelected(position)) {
            selectableView.getContainer().setBackgroundResource(R.drawable.bg_item_dragging_active_state);
        }
        else {
            selectableView.getContainer().setBackgroundResource(R.drawable.bg_item_normal_state);
        }
    }

    /**
     * Called by RecyclerView to inflate an View layout of the type specified.
     *
     * @param parent   Parent view
     * @param viewType The view type of the new View.
     *
     * @return Returns a new selectable view holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View optionView = inflater.inflate(R.layout.recycler_row_view, parent, false);
        return new SelectableViewHolder(optionView);
    }

    /**
     * Selectable view holder implementation for displaying text items.
     */
    class SelectableViewHolder extends RecyclerView.ViewHolder {
        private TextView      title;
        private FrameLayout container;

        /**
         * @param itemView The {@link View} that you wish to use as the content of your {@link RecyclerView.ViewHolder}. This View
         *                 should not be a descendant of the RecyclerView.
         */
        public SelectableViewHolder(View itemView) {
            super(itemView);

            // Set minimum height
            itemView.setMinimumHeight(minHeight);

            // Assign references
            this.title = (TextView) itemView.findViewById(android.R.id.text1);
            this.container = (FrameLayout) itemView.findViewById(R.id.container);
        }

        public TextView getTitle() {
            return this.title;
        }

        public FrameLayout getContainer() {
            return this.container;
        }
    }
}
