package com.Dorvadex.Shared;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

/**
 * The images that an ImageLoader has loaded, up to a share of the heap. It is kept in a retained
 * fragment of the activity, so it outlives a configuration change.
 */
public class DiskCache {
    private static final String TAG = "ImageLoaderCache";
    private final LruCache<String, Bitmap> bitmaps;

    private DiskCache(float heapFraction) {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 * heapFraction);
        bitmaps = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * The cache held by the activity's fragment manager, made on first use.
     */
    public static DiskCache find(FragmentManager fragmentManager, float heapFraction) {
        RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RetainFragment();
            fragment.cache = new DiskCache(heapFraction);
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        return fragment.cache;
    }

    public Bitmap get(String key) {
        return bitmaps.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }

    public static class RetainFragment extends Fragment {
        private DiskCache cache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
