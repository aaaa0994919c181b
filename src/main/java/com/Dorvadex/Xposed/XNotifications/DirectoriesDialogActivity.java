/*
 * One activity walks the file system. show fills entries and the adapter's labels in step for a
 * folder. A list tap on a folder calls show again, a tap on a file calls choose, and the button
 * chooses the current folder. choose stores the absolute path and finishes with
 * createResultIntent, which a subclass may override to add more to the result.
 */
package com.Dorvadex.Xposed.XNotifications;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses folders from EXTRA_PATH, titled EXTRA_TITLE. With EXTRA_IS_FILE_DIALOG it lists the
 * backup files too and a tap on one chooses it; otherwise the button chooses the folder shown.
 * The choice comes back as RESULT_OK with createResultIntent(); back gives RESULT_CANCELED.
 */
public class DirectoriesDialogActivity extends AppCompatActivity {
    /**
     * Kept parallel to the adapter's rows: entry i is the File behind label i, which the click
     * handler relies on.
     */
    private final ArrayList<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private boolean fileDialog;
    /**
     * The folder last passed to show; the select button chooses it.
     */
    private File folder;
    /**
     * Set by choose just before createResultIntent reads it.
     */
    private String chosenPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directories);
        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setTitle(getIntent().getStringExtra("EXTRA_TITLE"));
        fileDialog = getIntent().getBooleanExtra("EXTRA_IS_FILE_DIALOG", false);
        String path = getIntent().getStringExtra("EXTRA_PATH");

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File entry = entries.get(position);
                // The ".." row holds the parent folder, so it navigates up like any other folder.
                if (entry.isDirectory()) {
                    show(entry);
                } else {
                    choose(entry);
                }
            }
        });

        View selectFolderButton = findViewById(R.id.selectFolderButton);
        // A file dialog hides the button, so there only a tap on a file can choose.
        selectFolderButton.setVisibility(fileDialog ? View.GONE : View.VISIBLE);
        selectFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                choose(folder);
            }
        });

        // Without EXTRA_PATH, browsing starts at external storage.
        show(path == null ? Environment.getExternalStorageDirectory() : new File(path));
    }

    /**
     * Lists the parent folder as "..", then the subfolders and, in a file dialog, the backup files.
     */
    private void show(File dir) {
        folder = dir;
        entries.clear();
        adapter.clear();
        // The root has no parent, so it gets no ".." row.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add("..");
        }
        // listFiles gives null for an unreadable folder or a non-folder, which leaves only the
        // ".." row.
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorted by path before filtering, so entries and labels keep the same order.
            Arrays.sort(files);
            for (File file : files) {
                // Folders are always listed; files only in a file dialog, and only when the name
                // ends in .bck, case-sensitively.
                if (file.isDirectory() || (fileDialog && file.getName().endsWith(".bck"))) {
                    entries.add(file);
                    // A trailing slash marks folders in the list.
                    adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
        getSupportActionBar().setSubtitle(dir.getAbsolutePath());
    }

    private void choose(File chosen) {
        chosenPath = chosen.getAbsolutePath();
        setResult(RESULT_OK, createResultIntent());
        finish();
    }

    protected Intent createResultIntent() {
        return new Intent().putExtra("EXTRA_PATH", chosenPath);
    }
}
