package com.Dorvadex.Xposed.XNotifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import com.Dorvadex.Xposed.XNotifications.model.AppSettings;

/**
 * The WhatsApp settings, each stored as soon as it is switched, and the way to the quick messages.
 */
public class WhatsAppModesActivity extends AppCompatActivity {
    private AppSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whatsapp_modes);
        setSupportActionBar(findViewById(R.id.app_bar));
        getSupportActionBar().setTitle(R.string.label_whatsapp_modes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        settings = AppSettings.getSettings(this);

        bind(R.id.whatsappIntegrationEnabled, settings.isWhatsappNotificationsIntegrationEnabled(), new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settings.setWhatsappNotificationsIntegrationEnabled(checked);
            }
        });
        bind(R.id.unGroupWhatsappNotificationsEnabled, settings.isUnGroupWhatsappNotificationsEnabled(), new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settings.setUnGroupWhatsappNotificationsEnabled(checked);
            }
        });
        bind(R.id.whatsappQuickReplyEnabled, settings.isWhatsappQuickReplyEnabled(), new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settings.setWhatsappQuickReplyEnabled(checked);
            }
        });
        bind(R.id.whatsappDismissQuickReplyOnSend, settings.isWhatsappDismissQuickReplyOnSend(), new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settings.setWhatsappDismissQuickReplyOnSend(checked);
            }
        });
        bind(R.id.removeWhatsappReplyAction, settings.isRemoveWhatsappReplyAction(), new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                settings.setRemoveWhatsappReplyAction(checked);
            }
        });

        findViewById(R.id.quickMessagesLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(WhatsAppModesActivity.this, QuickMessagesEditorActivity.class));
            }
        });
    }

    private void bind(int switchId, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        SwitchCompat view = findViewById(switchId);
        view.setChecked(checked);
        view.setOnCheckedChangeListener(listener);
    }
}
