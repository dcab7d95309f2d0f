/*
 * Supplies the two home tabs, own and guest videos, as HomeTabFragment pages for a view pager.
 * getItem builds each fragment and marks it as the guest page when its position is 1.
 * instantiateItem hands every fragment it returns the add and scroll callbacks and records it by
 * position. notifyEditChange then relays an edit toggle to each page recorded so far.
 */
package com.eltemex.capture.ui.home

import android.os.Bundle
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

import com.eltemex.capture.R
import com.eltemex.capture.util.Logs
import com.eltemex.capture.util.getTranslatedString

class HomeTabAdapter (
    val activity: AppCompatActivity,
    val onScrollChange: (Int, Int) -> Unit,
    val onAddClick: (Boolean) -> Unit
) : FragmentStatePagerAdapter(activity.supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    val TAG = "HomeTabAdapter"
    val titles = arrayListOf(R.string.captureApp_screens_home_myVideos, R.string.captureApp_screens_home_guestVideos)
    /**
     * Maps position to fragment; entries are overwritten on re-instantiation and never removed
     * here.
     */
    lateinit var pages: HashMap<Int, HomeTabFragment>

    init {
        pages = HashMap()
    }

    /**
     * Only pages already recorded in pages receive the change; pages instantiated later do not get
     * it from this call.
     */
    fun notifyEditChange(editing: Boolean, ifNoMore: (() -> Unit)? = null) {
        Logs.i(TAG, "Tab adapter edit request")
        pages.values.forEach { it.notifyEditChange(editing, ifNoMore) }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Callbacks are passed here as well as in getItem, because this path also returns
        // fragments the adapter already holds.
        val fragment = super.instantiateItem(container, position) as HomeTabFragment
        fragment.deliverReference(onAddClick, onScrollChange)
        pages[position] = fragment

        return fragment
    }

    override fun getItem(position: Int): Fragment =
        HomeTabFragment().also {
            // The second tab lists guest videos
            it.arguments = Bundle().also { bundle -> bundle.putBoolean(HomeTabFragment.GUEST_PARAMETER, position == 1) }
            it.deliverReference(onAddClick, onScrollChange)
        }

    override fun getPageTitle(position: Int): CharSequence? = getTranslatedString(activity, titles[position])


    /**
     * Fixed at two to match titles; getPageTitle indexes titles directly by position.
     */
    override fun getCount(): Int = 2
}
