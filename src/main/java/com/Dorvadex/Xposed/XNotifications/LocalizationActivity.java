package com.Dorvadex.Xposed.XNotifications;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.Dorvadex.Xposed.XNotifications.adapters.LocalizedValueAdapter;

/**
 * The labels that the module shows in other apps, each of which the user may put in own words.
 */
public class LocalizationActivity extends AppCompatActivity {
    private LocalizedValueAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setTitle(R.string.label_localization);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new LocalizedValueAdapter(this);
        RecyclerView list = findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_localization, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            adapter.saveValues();
            return true;
        } else if (item.getItemId() == R.id.action_reset) {
            adapter.resetValues();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
