/*
 * Hosts a single AppsFragment that lists the installed apps in a RecyclerView, with a search box
 * in the toolbar; AppListAdapter holds the selection. Back and the Up arrow both end the activity
 * through finishWithSelection. That method always returns RESULT_OK with the adapter's selected
 * ApplicationInfo list, so leaving never cancels.
 */
package com.Dorvadex.Xposed.XNotifications;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Dorvadex.Shared.listeners.ItemClickListener;
import com.Dorvadex.Shared.util.ShareUtils;
import com.Dorvadex.Xposed.XNotifications.adapters.AppListAdapter;

import java.util.ArrayList;

/**
 * The app picker: the installed apps, those of EXTRA_PACKAGE_NAMES_LIST checked. Leaving it gives
 * the checked apps back in EXTRA_APPS_INFO_LIST.
 */
public class AppsActivity extends AppCompatActivity {
    private AppsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start adds the fragment; after recreation the fragment manager has restored
        // it, and adding it again would stack a second copy in the content view.
        if (savedInstanceState == null) {
            fragment = new AppsFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        } else {
            // Looks up the restored fragment so that finishWithSelection can reach its adapter.
            fragment = (AppsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    private void finishWithSelection() {
        // The adapter exists only once the fragment's view has been created; before that the
        // result is an empty list, not null.
        ArrayList<ApplicationInfo> selected = fragment.adapter == null ? new ArrayList<ApplicationInfo>() : fragment.adapter.getSelectedInfos();
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("EXTRA_APPS_INFO_LIST", selected));
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithSelection();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finishWithSelection();
        // Returning true tells the system that the Up navigation was handled.
        return true;
    }

    public static class AppsFragment extends Fragment implements ItemClickListener {
        private AppListAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.activity_list, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            Toolbar toolbar = view.findViewById(R.id.app_bar);
            // The toolbar comes from the fragment's layout, so the activity's action bar can be
            // set only here, after the view is inflated.
            activity.setSupportActionBar(toolbar);
            activity.getSupportActionBar().setTitle(R.string.select_apps_en);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            ArrayList<String> selected = activity.getIntent().getStringArrayListExtra("EXTRA_PACKAGE_NAMES_LIST");
            adapter = new AppListAdapter(this);
            // A missing extra is treated as no apps preselected.
            adapter.setData(ShareUtils.getInstalledApplicationsSorted(activity), selected == null ? new ArrayList<String>() : selected);
            RecyclerView list = view.findViewById(R.id.recycler_view);
            list.setLayoutManager(new LinearLayoutManager(activity));
            list.setAdapter(adapter);

            SearchView searchView = new SearchView(activity);
            // The adapter receives the search text changes, so filtering is left to it.
            searchView.setOnQueryTextListener(adapter);
            toolbar.addView(searchView);
        }

        /**
         * The adapter takes this fragment as its ItemClickListener; both callbacks do nothing.
         */
        @Override
        public void onItemClick(View view, int position) {
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    }
}
