/*
 * Extends the directory picker's result with the two restore flags from the launching intent, each
 * defaulting to true when absent or when there is no intent.
 */
package com.Dorvadex.Xposed.XNotifications;

import android.content.Intent;

public class BackupAndRestoreBrowserActivity extends DirectoriesDialogActivity {
    @Override
    protected Intent createResultIntent() {
        Intent intent = super.createResultIntent();
        if (getIntent() != null) {
            intent.putExtra("EXTRA_RESTORE_RULES", getIntent().getBooleanExtra("EXTRA_RESTORE_RULES", true));
            intent.putExtra("EXTRA_RESTORE_SETTINGS", getIntent().getBooleanExtra("EXTRA_RESTORE_SETTINGS", true));
        }

        return intent;
    }
}
