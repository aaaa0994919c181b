package com.Dorvadex.Xposed.XNotifications.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;

import com.Dorvadex.Shared.pager.CachedFragmentAdapter;
import com.Dorvadex.Xposed.XNotifications.Fragments.NotificationPageFragment;
import com.Dorvadex.Xposed.XNotifications.model.NotificationRule;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Adapter implementation to render a notification page fragment for each given rule.
 */
public class NotificationPagerAdapter extends CachedFragmentAdapter {
    
    private ArrayList<NotificationRule> pages = new ArrayList<>();

    private Hashtable<Integer, Fragment> fragments = new Hashtable<>();

    private int count;

    public NotificationPagerAdapter(ArrayList<NotificationRule> rules, FragmentManager fragmentManager) {
        super(fragmentManager);
        // The list is kept by reference, not copied, so removePage also removes the rule from the
        // caller's list.
        this.pages = rules;
        this.count = pages.size();
    }

    /**
     * Removes NotificationRule
     *
     * @param page         notification rule to be removed
     * @param currentIndex The index of the removed notification rule
     *
     * @return the current index after the rule has been deleted
     */
    public int removePage(NotificationRule page, int currentIndex) {

        // Remove rule from list; the page hands back a copy of the rule, so it is found by uuid
        for (Iterator<NotificationRule> iterator = pages.iterator(); iterator.hasNext(); ) {
            if (iterator.next().getUuid().equals(page.getUuid())) {
                iterator.remove();
            }
        }

        // Update count
        count--;

        // Update index
        int index = currentIndex >= pages.size() ? currentIndex - 1 : currentIndex;
        // With no pages left the index is -1; otherwise a removal at the last position steps back
        // one, e.g. removing index 2 of 3 pages returns 1.
        index = count <= 0 ? -1 : index;

        // Return the index
        return index;
    }

    /**
     * Returns null when no fragment has yet been created for the key.
     */
    public Fragment getFragment(int key) {
        return fragments.containsKey(key) ? fragments.get(key) : null;
    }

    @Override
    public int getCount() {
        return count;
    }

    /**
     * Returns the notification page fragment for the given 'position' index.
     *
     * @param position index of the page
     *
     * @return notification page fragment
     */
    @Override
    public Fragment getItem(int position) {

        // Render notification rule page and remember the fragment
        Fragment fragment = NotificationPageFragment.newInstance(pages.get(position), false);
        // Fragments are keyed by position and never removed, so after a removal an entry may point
        // at a fragment created for a different rule until getItem runs again.
        fragments.put(position, fragment);

        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager recreate every page on each data change, so a
        // removed rule's page does not linger at its old position.
        return PagerAdapter.POSITION_NONE;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
