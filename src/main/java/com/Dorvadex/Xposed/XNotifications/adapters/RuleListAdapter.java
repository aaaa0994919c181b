/*
 * Shows notification rules as draggable rows with a selection mode, using the advrecyclerview
 * drag-and-drop manager. Rows bind a rule's name, its action description, package icons and any
 * enabled id, content, title and ticker filters. Taps and long taps go to the fragment as
 * ItemClickListener calls with the current adapter position. The rules list and selectedPositions
 * belong to the caller: onMoveItem reorders rules in place, and the selection methods change the
 * map, which keys rows by position. While any row is selected, drag handles are hidden and drags
 * are refused.
 */
package com.Dorvadex.Xposed.XNotifications.adapters;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Dorvadex.Shared.DisplayUtils;
import com.Dorvadex.Shared.IconLoader;
import com.Dorvadex.Shared.SparseBooleanArrayParcelable;
import com.Dorvadex.Shared.listeners.ItemClickListener;
import com.Dorvadex.Shared.logging.TaggedLogger;
import com.Dorvadex.Shared.util.DrawableUtils;
import com.Dorvadex.Shared.util.ViewBounds;
import com.Dorvadex.Xposed.XNotifications.IconLoaderProvider;
import com.Dorvadex.Xposed.XNotifications.R;
import com.Dorvadex.Xposed.XNotifications.filter.ContentFilter;
import com.Dorvadex.Xposed.XNotifications.filter.IdFilter;
import com.Dorvadex.Xposed.XNotifications.filter.PackageFilter;
import com.Dorvadex.Xposed.XNotifications.filter.TickerFilter;
import com.Dorvadex.Xposed.XNotifications.filter.TitleFilter;
import com.Dorvadex.Xposed.XNotifications.model.FilterType;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.ArrayList;

public class RuleListAdapter extends RecyclerView.Adapter
        implements DraggableItemAdapter {

    /**
     * Static so the static RuleViewHolder can read it. Each constructor overwrites it, and holders
     * read it when they are created.
     */
    private static int minHeight = 0;
    private AppCompatActivity activity;
    private PackageManager packageManager;
    /**
     * The same list object the caller passes, so moves made here reorder the caller's list too.
     */
    private ArrayList<NotificationRule> rules;
    /**
     * Keys are row positions and are not shifted when rules move. Drags are refused while any key
     * is present, so a move never runs with a selection active.
     */
    private SparseBooleanArrayParcelable selectedPositions;
    private TaggedLogger logger = new TaggedLogger(RuleListAdapter.class, "UI");
    private ItemClickListener listener;

    public RuleListAdapter(Fragment fragment, ArrayList<NotificationRule> rules, SparseBooleanArrayParcelable selectedPositions) {
        this.activity = (AppCompatActivity) fragment.getActivity();
        this.packageManager = activity.getPackageManager();
        this.selectedPositions = selectedPositions;
        this.rules = rules;

        // The row minimum height is the action bar size plus 20. It is set before any holder
        // exists, because RuleViewHolder applies it in its constructor.
        minHeight = DisplayUtils.getActionBarSize(activity) + 20;

        try {
            // Rethrows with a message naming the fragment when it does not implement
            // ItemClickListener.
            listener = (ItemClickListener) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement ClickListener");
        }

        // Stable ids come from each rule's uuid (see getItemId), so an id follows its rule.
        setHasStableIds(true);
    }

    public RuleViewHolder createRow(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.rule_item_row_view, parent, false);
        return new RuleViewHolder(itemView);
    }

    public ItemDraggableRange dragRangeFor(RuleViewHolder holder, int position) {
        return null;
    }

    public void clearSelection() {
        selectedPositions.clear();
        // Rebinds every row so that selected backgrounds clear and drag handles return.
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Flips one position. A full rebind is needed because the first selection, or the last one
     * removed, changes drag handle visibility on every row.
     */
    public void toggleSelection(int position) {
        if (selectedPositions.get(position, false)) {
            selectedPositions.delete(position);
        } else {
            selectedPositions.put(position, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Moves the rule in place by removing it and then inserting it. For example, moving from 0 to
     * 2 in [a, b, c] gives [b, c, a].
     */
    public void moveRule(int fromPosition, int toPosition) {
        if (fromPosition != toPosition) {
            NotificationRule item = rules.remove(fromPosition);
            rules.add(toPosition, item);
        }
    }

    /**
     * Replaces the list reference and leaves selectedPositions as it is.
     */
    public void setRules(ArrayList<NotificationRule> rules) {
        this.rules = rules;
        notifyDataSetChanged();
    }

    /**
     * Refuses drags while anything is selected. Otherwise x and y are shifted by the container's
     * left and top plus its translation, rounded by adding 0.5, and the drag starts only if that
     * point lies in the drag handle. For example, top 10 with translation 4.6 gives an offset of
     * 15, so y 40 is tested as 25.
     */
    public boolean canStartDrag(RuleViewHolder holder, int position, int x, int y) {
        boolean result = false;
        if (getSelectedCount() > 0) result = false;
        else {
            View container = holder.container;
            View dragHandle = holder.dragHandle;
            int offsetX = container.getLeft() + (int) (ViewCompat.getTranslationX(container) + 0.5f);
            int offsetY = container.getTop() + (int) (ViewCompat.getTranslationY(container) + 0.5f);
            result = ViewBounds.containsPoint(dragHandle, x - offsetX, y - offsetY);
        }
        return result;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    public void bindRow(final RuleViewHolder holder, final int position) {
        final NotificationRule rule = rules.get(position);
        holder.titleView.setText(rule.getName());

        // Any Throwable while reading the package filter falls back to no packages, so the row
        // still binds.
        ArrayList<String> packages;
        try {
            PackageFilter packageFilter = rule.getPackageFilter();
            if(packageFilter != null) {
                packages = packageFilter.getPackages();
            } else {
                packages = new ArrayList<>();
            }
        } catch (Throwable t) {
            packages = new ArrayList<>();
        }

        // A recycled holder still holds the previous rule's icons, so they are removed before this
        // rule's icons are added.
        holder.packagesLayout.removeAllViews();
        holder.packagesLayout.setVisibility(packages.size() > 0 ? View.VISIBLE: View.GONE);
        for(String pkg: packages) {
            ImageView imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Icons are 46 by 46 raw pixels, not scaled for density.
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(46, 46);
            imageView.setLayoutParams(imageParams);
            IconLoader iconLoader = IconLoaderProvider.getIconLoader(activity);
            iconLoader.loadIcon(pkg, imageView);
            holder.packagesLayout.addView(imageView);
        }

        // Global actions
        String actionsTemplate = "%s: %s";
        // Produces "<actions label>: <description>" and parses it as HTML, so markup from describe
        // is rendered.
        String styledText = String.format(actionsTemplate,
                activity.getString(R.string.actions_en),
                rule.describe(activity));
        holder.subtitleView.setText(Html.fromHtml(styledText));

        // Each of the four filter lines appears only when its filter exists and is enabled,
        // reading "<filter label>: <data>". Otherwise it is hidden, so a recycled row never shows
        // old text.
        IdFilter idFilter = rule.getIdFilter();
        if(idFilter != null && idFilter.isEnabled()) {
            String idTemplate = "%s: %s";
            String label = String.format(idTemplate, activity.getString(FilterType.IDFilter.getLabelRes()), idFilter.getData());
            holder.idFilterView.setText(label);
            holder.idFilterView.setVisibility(View.VISIBLE);
        } else {
            holder.idFilterView.setVisibility(View.GONE);
        }

        ContentFilter contentFilter = rule.getContentFilter();
        if(contentFilter != null && contentFilter.isEnabled()) {
            String contentTemplate = "%s: %s";
            String label = String.format(contentTemplate, activity.getString(FilterType.ContentFilter.getLabelRes()), contentFilter.getData());
            holder.contentFilterView.setText(label);
            holder.contentFilterView.setVisibility(View.VISIBLE);
        } else {
            holder.contentFilterView.setVisibility(View.GONE);
        }

        TitleFilter titleFilter = rule.getTitleFilter();
        if(titleFilter != null && titleFilter.isEnabled()) {
            String titleTemplate = "%s: %s";
            String label = String.format(titleTemplate, activity.getString(FilterType.TitleFilter.getLabelRes()), titleFilter.getData());
            holder.titleFilterView.setText(label);
            holder.titleFilterView.setVisibility(View.VISIBLE);
        } else {
            holder.titleFilterView.setVisibility(View.GONE);
        }

        TickerFilter tickerFilter = rule.getTickerFilter();
        if(tickerFilter != null && tickerFilter.isEnabled()) {
            String tickerTemplate = "%s: %s";
            String label = String.format(tickerTemplate, activity.getString(FilterType.TickerFilter.getLabelRes()), tickerFilter.getData());
            holder.tickerFilterView.setText(label);
            holder.tickerFilterView.setVisibility(View.VISIBLE);
        } else {
            holder.tickerFilterView.setVisibility(View.GONE);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time instead of being captured at bind, so it
                // stays correct after moves. NO_POSITION is ignored.
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    listener.onItemLongClick(v, holder.getAdapterPosition());
                }
                // Returns true even without a listener, so a long press is always consumed.
                return true;
            }
        });

        // set background resource (target view ID: container)
        final int dragState = holder.getDragStateFlags();
        // Backgrounds are recomputed only when the drag manager marks the state as updated. The
        // active dragged item, other items during a drag and idle rows each get their own
        // drawable.
        if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_UPDATED) != 0) {
            int bgResId;
            if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_IS_ACTIVE) != 0) {
                bgResId = R.drawable.bg_item_dragging_active_state;
                DrawableUtils.resetState(holder.container.getForeground());
            } else if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_DRAGGING) != 0) {
                bgResId = R.drawable.bg_item_dragging_state;
            } else {
                bgResId = R.drawable.bg_item_normal_state;
            }
            holder.container.setBackgroundResource(bgResId);
        }

        // Selection mode hides the drag handle on every row, matching canStartDrag's refusal.
        boolean isSelectMode = getSelectedCount() > 0;
        holder.dragHandle.setVisibility(isSelectMode ? View.GONE : View.VISIBLE);

        // The selection background is set after the drag background, which stays while a drag lasts.
        if (isSelected(position)) {
            // A selected row reuses the active-drag drawable.
            holder.container.setBackgroundResource(R.drawable.bg_item_dragging_active_state);
        } else if ((dragState & RecyclerViewDragDropManager.STATE_FLAG_DRAGGING) == 0) {
            holder.container.setBackgroundResource(R.drawable.bg_item_normal_state);
        }

        // Rules that are not active are shown with disabled text views.
        holder.titleView.setEnabled(rule.isActive());
        holder.subtitleView.setEnabled(rule.isActive());
        holder.titleFilterView.setEnabled(rule.isActive());
        holder.idFilterView.setEnabled(rule.isActive());
        holder.tickerFilterView.setEnabled(rule.isActive());
        holder.contentFilterView.setEnabled(rule.isActive());
    }

    public boolean isSelected(int position) {
        return selectedPositions.get(position);
    }

    /**
     * Copies the map's keys into a list, in the map's key order.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> positions = new ArrayList<>(selectedPositions.size());
        for (int i = 0; i < selectedPositions.size(); i++) {
            positions.add(selectedPositions.keyAt(i));
        }
        return positions;
    }

    public void selectAll() {
        // Marks every index from 0 to size-1 as selected; keys already present stay.
        for (int i = 0; i < rules.size(); i++) {
            selectedPositions.put(i, true);
        }
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public int getItemCount() {
        return rules.size();
    }

    @Override
    public long getItemId(int position) {
        // The uuid's int hash is widened to long.
        return rules.get(position).getUuid().hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one view type.
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((RuleViewHolder) holder, position);
    }

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return canStartDrag((RuleViewHolder) holder, position, x, y);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        return dragRangeFor((RuleViewHolder) holder, position);
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d("MainAdapter", "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");
        if (fromPosition == toPosition) {
            return;
        }

        // update data array
        moveRule(fromPosition, toPosition);
        // The data moves first, so the RecyclerView's moved row matches the list.
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Every drop position is accepted.
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    /**
     * Rebinds every row, so that each row's click position follows its rule after the move.
     */
    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        notifyDataSetChanged();
    }

    /**
     * Static class, so the minimum height comes from the static minHeight. All views are found
     * once per inflated row.
     */
    public static class RuleViewHolder extends AbstractDraggableItemViewHolder {
        private View dragHandle;
        private FrameLayout container;
        private TextView titleView, subtitleView, idFilterView, contentFilterView, titleFilterView, tickerFilterView;
        private LinearLayout packagesLayout;

        public RuleViewHolder(View v) {
            super(v);
            dragHandle = v.findViewById(R.id.drag_handle);
            container = (FrameLayout) v.findViewById(R.id.container);
            container.setMinimumHeight(minHeight);
            titleView = (TextView) v.findViewById(android.R.id.text1);
            subtitleView = (TextView) v.findViewById(android.R.id.text2);
            idFilterView = (TextView) v.findViewById(R.id.id_filter);
            contentFilterView = (TextView) v.findViewById(R.id.content_filter);
            titleFilterView = (TextView) v.findViewById(R.id.title_filter);
            tickerFilterView = (TextView) v.findViewById(R.id.ticker_filter);
            packagesLayout = (LinearLayout) v.findViewById(R.id.packages_layout);
        }
    }
}
