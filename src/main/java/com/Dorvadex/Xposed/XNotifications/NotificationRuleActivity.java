package com.Dorvadex.Xposed.XNotifications;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.Dorvadex.Xposed.XNotifications.Fragments.NotificationPageFragment;
import com.Dorvadex.Xposed.XNotifications.adapters.NotificationPagerAdapter;
import com.Dorvadex.Xposed.XNotifications.model.AppSettings;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;

import java.util.ArrayList;

/**
 * The rule editor. A new rule gets one page; an existing one opens in a pager over all the rules.
 * Each page saves its rule here when it pauses, until it is cancelled or removed.
 */
public class NotificationRuleActivity extends AppCompatActivity implements NotificationPageFragment.RuleListener {
    private ViewPager pager;
    private NotificationPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_rule);
        pager = findViewById(R.id.pager);
        NotificationRule rule = NotificationRule.fromJsonString(getIntent().getStringExtra("NotificationRule"));

        if (getIntent().getBooleanExtra("IsNewNotificationRule", false)) {
            pager.setVisibility(View.GONE);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, NotificationPageFragment.newInstance(rule, true)).commit();
            }
        } else {
            AppSettings settings = AppSettings.getSettings(this);
            pagerAdapter = new NotificationPagerAdapter(settings.getNotificationRules(), getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(Math.max(0, settings.indexOfRule(rule)));
        }
    }

    @Override
    public void saveRule(NotificationRule rule) {
        AppSettings settings = AppSettings.getSettings(this);
        ArrayList<NotificationRule> rules = settings.getNotificationRules();
        int index = settings.indexOfRule(rule);
        if (index < 0) {
            rules.add(rule);
        } else {
            rules.set(index, rule);
        }
        settings.setNotificationRules(rules);
    }

    @Override
    public void closeRule(NotificationRule rule, boolean wasRemoved) {
        if (wasRemoved) {
            AppSettings.getSettings(this).removeRule(rule);
            if (pagerAdapter != null) {
                int index = pagerAdapter.removePage(rule, pager.getCurrentItem());
                if (index >= 0) {
                    // The pages are made anew from the stored rules, after the pages left have
                    // saved theirs, so no page keeps the state of the one that stood there.
                    pager.setAdapter(null);
                    pagerAdapter = new NotificationPagerAdapter(AppSettings.getSettings(this).getNotificationRules(), getSupportFragmentManager());
                    pager.setAdapter(pagerAdapter);
                    pager.setCurrentItem(index);
                    return;
                }
            }
        }
        finish();
    }

    /**
     * The pages start the ringtone (1) and app (2) pickers on this activity; their results go to
     * the page on screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 || requestCode == 2) {
            Fragment page = pagerAdapter == null
                    ? getSupportFragmentManager().findFragmentById(R.id.container)
                    : pagerAdapter.getFragment(pager.getCurrentItem());
            if (page != null) {
                page.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
