/*
 * Shows the group-details title on the collapsing toolbar only while the app bar is fully
 * collapsed, and blanks it otherwise; isShow makes the blank title be written once per departure
 * from the collapsed state.
 */
package com.evtavia.stars.ui

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.evtavia.stars.R

class CollapsingToolbarOffsetListener(
    private val collapsingToolbarLayout: CollapsingToolbarLayout,
    private val activity: ConferenceDetailsActivity
) : AppBarLayout.OnOffsetChangedListener {

    private var isShow = true
    /**
     * -1 marks "not read yet", so totalScrollRange is cached on the first callback.
     */
    private var scrollRange = -1

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        if (scrollRange == -1) {
            scrollRange = appBarLayout.totalScrollRange
        }

        // The offset runs from 0 (expanded) to minus the range; with a range of 300, an offset of
        // -300 sums to 0 and sets the title.
        if (scrollRange + verticalOffset == 0) {
            collapsingToolbarLayout.title = activity.getString(R.string.group_details)
            isShow = true
        } else if (isShow) {
            collapsingToolbarLayout.title = " "
            isShow = false
        }
    }
}
