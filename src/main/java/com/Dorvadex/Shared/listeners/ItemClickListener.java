package com.Dorvadex.Shared.listeners;

import android.view.View;

/**
 * Used to monitor clicks on items in a list
 * 
 * 
 */
public interface ItemClickListener {
    /**
     * Called when an item is clicked
     * 
     * @param view clicked item view
     * @param position of the clicked view
     */
    public void	onItemClick(View view, int position);

    /**
     * Called when an item is long clicked
     *
     * @param view clicked item view
     * @param position of the clicked view
     */
    public void	onItemLongClick(View view, int position);
}
