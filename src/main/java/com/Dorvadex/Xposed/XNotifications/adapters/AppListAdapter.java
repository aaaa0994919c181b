/*
 * Shows installed apps in a RecyclerView with a checkbox on each row, a search filter, and the
 * selected apps moved to the top. setData stores the full app list and the caller's list of
 * selected packages. onQueryTextChange narrows the list by label or package name, and row taps add
 * or remove a package. Each of these paths ends in reorderChecked, which rebuilds visibleApps with
 * the selected apps first and rebuilds checkedStates keyed by row position. Binding reads
 * visibleApps and checkedStates, highlights the filter match and loads each icon through an
 * IconLoader that turns a package name into that app's icon.
 */
package com.Dorvadex.Xposed.XNotifications.adapters;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.Dorvadex.Shared.DisplayUtils;
import com.Dorvadex.Shared.IconLoader;
import com.Dorvadex.Shared.SparseBooleanArrayParcelable;
import com.Dorvadex.Shared.listeners.ItemClickListener;
import com.Dorvadex.Xposed.XNotifications.IconLoaderProvider;
import com.Dorvadex.Xposed.XNotifications.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppListAdapter extends RecyclerView.Adapter implements SearchView.OnQueryTextListener {

    private IconLoader iconLoader;
    /**
     * Row positions in visibleApps whose checkbox is on. Each reorderChecked call rebuilds it from
     * scratch, so its positions only match visibleApps as it stood after that call.
     */
    private SparseBooleanArrayParcelable checkedStates;
    private ItemClickListener callback;
    private PackageManager packageManager;
    private AppCompatActivity activity;
    /**
     * Every app handed to setData, in the order reorderChecked last left it.
     */
    private ArrayList<ApplicationInfo> allApps = new ArrayList<>();
    /**
     * Rows currently shown, in display order, with selected apps first.
     */
    private ArrayList<ApplicationInfo> visibleApps = new ArrayList<>();
    /**
     * Apps matching the current search text, before they are reordered.
     */
    private ArrayList<ApplicationInfo> filteredApps = new ArrayList<>();
    /**
     * The same list object the caller passes to setData, not a copy, so row taps that add or
     * remove packages change the caller's list too.
     */
    private ArrayList<String> selectedPackages;
    private Object lock = new Object();
    /**
     * Last text from onQueryTextChange. When it is null or empty, nothing is highlighted.
     */
    private String filterText;

    public AppListAdapter(Fragment fragment) {
        // The fragment must be hosted in an AppCompatActivity and must implement
        // ItemClickListener, otherwise these casts throw ClassCastException.
        this.activity = (AppCompatActivity) fragment.getActivity();
        callback = (ItemClickListener) fragment;
        packageManager = activity.getPackageManager();
        iconLoader = new IconLoader(activity, DisplayUtils.getActionBarSize(activity)) {
            @Override
            protected Bitmap loadBitmap(Object data) {
                // bindRow passes a package name as the data, so this cast holds for its calls. If
                // the package is not installed, the exception is printed and null is returned.
                String packageName = (String) data;
                Bitmap bitmap = null;
                try {
                    bitmap = IconLoaderProvider.toBitmap(packageManager.getApplicationIcon(packageName));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return bitmap;
            }
        };
        iconLoader.setLoadingImage(R.drawable.transparent_background);
        iconLoader.initCache(activity.getSupportFragmentManager(), 0.1f);
    }

    /**
     * Returns where filterText starts inside contents, ignoring case, or -1 when there is no
     * filter or no match. For example, contents "Gmail" with filter "MA" gives 1. Both strings are
     * lowercased in the default locale.
     */
    private int indexOfFilter(String contents) {
        int index = -1;
        if(!TextUtils.isEmpty(filterText)) {
            index = contents.toLowerCase(Locale.getDefault()).indexOf(filterText.toLowerCase(Locale.getDefault()));
        }
        return index;
    }

    /**
     * Tests membership ignoring case and surrounding whitespace. Returns false for a null or empty
     * list.
     */
    private boolean containsPackage(String packageName, ArrayList<String> packages) {
        boolean result = false;
        if(packages != null && packages.size() != 0) {
            for(String pkg: packages) {
                pkg = pkg.toLowerCase().trim();
                packageName = packageName.toLowerCase().trim();
                if(pkg.equals(packageName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    // Reorder packages by selection
    private void reorderChecked() {
        checkedStates = new SparseBooleanArrayParcelable();
        ArrayList<ApplicationInfo> source = new ArrayList<>();
        // Works on a copy so that visibleApps can be cleared and refilled at the end. The filtered
        // list is used whenever isFiltered sees a size difference.
        source.addAll(isFiltered() ? filteredApps : allApps);
        int selectedCounter = -1;
        ApplicationInfo appInfo;
        int size = source.size();
        if(selectedPackages != null && selectedPackages.size() > 0) {
            // Reorder
            for(int i = 0; i < size; i++) {
                // Each selected app is pulled out and reinserted right after the previous selected
                // one, so both groups keep their relative order. The size never changes, so i
                // still visits each element once. For example, [a, b, c, d] with c selected
                // becomes [c, a, b, d] at i = 2.
                appInfo = source.get(i);
                if(containsPackage(appInfo.packageName, selectedPackages)) {
                    selectedCounter++;
                    source.remove(i);
                    source.add(selectedCounter, appInfo);
                }
            }
            // Set checked states
            for(String pkg: selectedPackages) {
                // Positions are taken after the reorder, so with k selected apps present they are
                // 0 to k-1. A package listed twice sets the same position twice.
                for(int i = 0; i < source.size(); i++) {
                    if(pkg.toLowerCase().trim().equals(source.get(i).packageName.toLowerCase().trim())) {
                        checkedStates.put(i, true);
                    }
                }
            }
        }
        // Replace data
        visibleApps.clear();
        visibleApps.addAll(source);
    }

    public AppViewHolder createRow(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_row_view, parent, false);
        return new AppListAdapter.AppViewHolder(itemView);
    }

    public void bindRow(final AppViewHolder holder, final int position) {
        final ApplicationInfo info = visibleApps.get(position);
        final String label = info.loadLabel(packageManager).toString().trim();
        // Comes from checkedStates rather than the recycled checkbox view, so the row reflects the
        // latest reorderChecked.
        boolean checked = isChecked(info);

        holder.checkBox.setChecked(checked);
        holder.label.setText(label);
        holder.packageText.setText(info.packageName);

        // The label and the package name are highlighted separately. A view where the filter is
        // not found keeps the plain text set just above. For example, label "Gmail" with filter
        // "ma" gets a span over characters 1 to 3.
        int labelMatchPosition = indexOfFilter(label);
        if(labelMatchPosition != -1) {
            TextAppearanceSpan textHighlight = new TextAppearanceSpan(activity, R.style.searchTextHiglight);
            SpannableString spanLabel = new SpannableString(label);
            spanLabel.setSpan(textHighlight, labelMatchPosition, labelMatchPosition + filterText.length(), 0);
            holder.label.setText(spanLabel);
        }

        int packageMatchPosition = indexOfFilter(info.packageName);
        if(packageMatchPosition != -1) {
            TextAppearanceSpan textHighlight = new TextAppearanceSpan(activity, R.style.searchTextHiglight);
            SpannableString spanLabel = new SpannableString(info.packageName);
            spanLabel.setSpan(textHighlight, packageMatchPosition, packageMatchPosition + filterText.length(), 0);
            holder.packageText.setText(spanLabel);
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox view is toggled first, and its new state decides whether the
                // package is added to or removed from selectedPackages.
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                if(holder.checkBox.isChecked()) {
                    selectedPackages.add(info.packageName);
                    Toast.makeText(activity, String.format("%s selected", label), Toast.LENGTH_SHORT).show();
                } else {
                    selectedPackages.remove(info.packageName);
                }

                // Reordering moves this app into or out of the top group, so every row is rebound,
                // not just this one.
                reorderChecked();
                notifyDataSetChanged();

                if(callback != null) {
                    // The tapped app's row after the reorder.
                    callback.onItemClick(holder.container, visibleApps.indexOf(info));
                }
            }
        });

        // Runs on every bind, so a recycled row's ImageView gets the icon of its new app.
        iconLoader.loadIcon(info.packageName, holder.icon);
    }

    /**
     * Both allApps and filteredApps receive the full list, so reorderChecked starts from every app
     * whichever list isFiltered picks. The applications are copied; selectedPackages is kept by
     * reference.
     */
    public void setData(ArrayList<ApplicationInfo> applications, ArrayList<String> selectedPackages) {
        this.allApps.clear();
        this.allApps.addAll(applications);

        this.filteredApps.clear();
        this.filteredApps.addAll(applications);

        this.selectedPackages = selectedPackages;

        reorderChecked();
        notifyDataSetChanged();
    }

    /**
     * Counts as filtered whenever visibleApps and allApps differ in size. A filter that matches
     * every app therefore counts as unfiltered.
     */
    public boolean isFiltered() {
        return !(visibleApps.size() == allApps.size());
    }

    /**
     * Scans only the checked positions in visibleApps and compares package names exactly.
     */
    public boolean isChecked(ApplicationInfo info) {
        boolean result = false;
        for(int i: getCheckedPositions()) {
            ApplicationInfo current = visibleApps.get(i);
            if(current.packageName.equals(info.packageName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Keys of checkedStates, which are positions in visibleApps as of the last reorderChecked.
     */
    public ArrayList<Integer> getCheckedPositions() {
        ArrayList<Integer> positions = new ArrayList<>();
        if(checkedStates != null) {
            for(int i = 0; i < checkedStates.size(); i++) {
                positions.add(checkedStates.keyAt(i));
            }
        }
        return positions;
    }

    /**
     * Looks up each selected package name again through the package manager, in selectedPackages
     * order. Names that are no longer installed are printed and skipped.
     */
    public ArrayList<ApplicationInfo> getSelectedInfos() {
        ArrayList<ApplicationInfo> selectedInfos = new ArrayList<>();
        ApplicationInfo selectedInfo;
        for(String pkg: selectedPackages) {
            try {
                selectedInfo = packageManager.getApplicationInfo(pkg, 0);
                if(selectedInfo != null) selectedInfos.add(selectedInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return selectedInfos;
    }

    @Override
    public int getItemCount() {
        return visibleApps.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((AppViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if(allApps == null) {
            synchronized (lock) {
                allApps = new ArrayList<ApplicationInfo>();
            }
        }

        // Stored before filtering so that bindRow highlights the same text.
        filterText = newText;
        List<ApplicationInfo> filteredModelList;
        // Empty text shows every app again. Here visibleApps becomes the allApps list object
        // itself, so reorderChecked's clear-and-refill rewrites allApps in the selected-first
        // order.
        if(newText == null || newText.length() == 0) {
            synchronized (lock) {
                filteredModelList = allApps;
            }
        } else {
            // Matching is a substring test that ignores case, run on the trimmed label or package
            // name. For example, "MAIL" matches the label "Gmail".
            final String filterPattern = newText.toString().toLowerCase();
            final List<ApplicationInfo> original = new ArrayList<>();
            original.addAll(allApps);
            final int count = original.size();
            filteredModelList = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                final ApplicationInfo value = original.get(i);
                final String label = value.loadLabel(packageManager).toString().toLowerCase().trim();
                final String packageName = value.packageName.toLowerCase().trim();
                if(label.contains(filterPattern) | packageName.contains(filterPattern)) {
                    filteredModelList.add(value);
                }
            }
        }

        // Assigned before reorderChecked so that isFiltered compares the new result's size with
        // allApps.
        visibleApps = (ArrayList<ApplicationInfo>) filteredModelList;

        filteredApps.clear();
        filteredApps.addAll(filteredModelList);

        reorderChecked();
        notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already runs on every change, so a submit adds nothing; returning true marks
        // it handled.
        return true;
    }

    /**
     * Holds the row's container, label, package text, icon and checkbox, found once per inflated
     * row. The app_row_view layout must supply these ids.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder {
        FrameLayout container;
        private TextView label;
        private TextView packageText;
        private ImageView icon;
        private CheckBox checkBox;

        public AppViewHolder(View v) {
            super(v);
            container = (FrameLayout) v.findViewById(R.id.container);
            label = (TextView) v.findViewById(android.R.id.text1);
            packageText = (TextView) v.findViewById(android.R.id.text2);
            icon = (ImageView) v.findViewById(android.R.id.icon);
            checkBox = (CheckBox) v.findViewById(android.R.id.checkbox);
        }
    }
}
