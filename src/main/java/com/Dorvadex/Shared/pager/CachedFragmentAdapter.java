package com.Dorvadex.Shared.pager;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * A pager adapter whose pages are fragments that are saved and dropped when off screen, so that a
 * page removed from the adapter is not found again by its old position.
 */
public abstract class CachedFragmentAdapter extends FragmentStatePagerAdapter {
    public CachedFragmentAdapter(FragmentManager fm) {
        super(fm);
    }
}
