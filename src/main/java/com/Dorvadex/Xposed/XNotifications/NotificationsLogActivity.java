package com.Dorvadex.Xposed.XNotifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.Dorvadex.Shared.listeners.ItemClickListener;
import com.Dorvadex.Xposed.XNotifications.adapters.NotificationLogAdapter;
import com.Dorvadex.Xposed.XNotifications.model.HistoryManager;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;

import java.util.ArrayList;

/**
 * Lists the recorded notifications grouped per app under a header, which collapses or expands
 * its group; a tap on a notification gives it back to the caller as JSON.
 */
public class NotificationsLogActivity extends AppCompatActivity implements ItemClickListener {
    public static final String EXTRA_NOTIFICATION = "NotificationData";
    private ArrayList<NotificationData> notifications = new ArrayList<>();
    private NotificationLogAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setTitle(R.string.notifications_log_en);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The history is kept in a file per app, so each app's items come together: an ongoing
        // item of the package, which the adapter shows as the header, leads each group.
        for (NotificationData item : HistoryManager.loadAll()) {
            if (notifications.isEmpty() || !notifications.get(notifications.size() - 1).getPackage().equals(item.getPackage())) {
                NotificationData header = new NotificationData();
                header.setPackage(item.getPackage());
                header.setOngoing(true);
                notifications.add(header);
            }
            notifications.add(item);
        }
        adapter = new NotificationLogAdapter(this);
        adapter.setItems(notifications);
        RecyclerView list = findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        NotificationData item = notifications.get(position);
        if (item.isOngoing()) {
            // A dismissable item is collapsed: the header's tap flips its whole group.
            boolean collapse = !item.isDismissable();
            for (int i = position; i < notifications.size() && (i == position || !notifications.get(i).isOngoing()); i++) {
                notifications.get(i).setDismissable(collapse);
            }
            adapter.setItems(notifications);
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_NOTIFICATION, item.toJson().toString()));
        finish();
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
