package com.Dorvadex.Xposed.XNotifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.Dorvadex.Xposed.XNotifications.Fragments.MainFragment;
import com.Dorvadex.Xposed.XNotifications.model.NotificationData;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;

/**
 * The launcher: the rule list, which installs its own toolbar.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MainFragment()).commit();
        }
    }

    /**
     * A notification chosen in the log (request 99) becomes a new rule in the rule editor.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99 && resultCode == RESULT_OK && data != null) {
            NotificationRule rule = NotificationRule.fromNotification(
                    NotificationData.parse(data.getStringExtra(NotificationsLogActivity.EXTRA_NOTIFICATION)));
            rule.setName(getString(R.string.untitled_en));
            startActivity(new Intent(this, NotificationRuleActivity.class)
                    .putExtra("IsNewNotificationRule", true)
                    .putExtra("NotificationRule", rule.toJsonString()));
        }
    }
}
