package com.Dorvadex.Xposed.XNotifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.Dorvadex.Shared.listeners.ItemClickListener;
import com.Dorvadex.Xposed.XNotifications.adapters.NotificationLogAdapter;
import com.Dorvadex.Xposed.XNotifications.model.HistoryManager;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;

import java.util.ArrayList;

/**
 * Lists the recorded notifications; a tap gives the chosen one back to the caller as JSON.
 */
public class NotificationsLogActivity extends AppCompatActivity implements ItemClickListener {
    public static final String EXTRA_NOTIFICATION = "NotificationData";
    private ArrayList<NotificationData> notifications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setSupportActionBar((Toolbar) findViewById(R.id.app_bar));
        getSupportActionBar().setTitle(R.string.notifications_log_en);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        notifications = HistoryManager.loadAll();
        NotificationLogAdapter adapter = new NotificationLogAdapter(this);
        adapter.setItems(notifications);
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_NOTIFICATION, notifications.get(position).toJson().toString()));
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
