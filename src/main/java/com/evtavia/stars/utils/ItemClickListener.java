package com.evtavia.stars.utils;

/**
 * Told which list position was tapped.
 */
public interface ItemClickListener {
    void onClicked(int position);
}
