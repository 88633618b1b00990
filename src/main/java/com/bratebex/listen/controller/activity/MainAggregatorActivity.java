package com.bratebex.listen.controller.activity;

import android.view.View;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.HomeAggregatorFragment;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.controller.fragment.MyListFragment;
import com.bratebex.listen.controller.fragment.PodcastsFragment;
import com.bratebex.listen.controller.fragment.SettingsFragment;
import com.bratebex.listen.utils.AnalyticsManager;

/**
 * The main activity
 */
public class MainAggregatorActivity extends MainActivity {

	/**
	 * The shows tab is relabelled as podcasts. With no shows, the later and shows tabs are hidden
	 * and the weight sum set to 2 so the two remaining tabs fill the bar.
	 */
	@Override
	protected void initNavBar() {
		super.initNavBar();
		txtMenuShows.setText(listenApp.getLanguageString("main_navbar_podcasts"));
		txtMenuShows.setContentDescription(listenApp.getLanguageString("access_podcasts_tab", "access_suffix_tab"));
		if(!listenApp.showsFeed.hasShows()) {
			navMenu.findViewById(R.id.lytMenuLater).setVisibility(View.GONE);
			navMenu.findViewById(R.id.lytMenuShows).setVisibility(View.GONE);
			navMenu.setWeightSum(2);
		}
	}

	/**
	 * Switch the current Fragment for this new page ID
	 * @param newPage   the page of the menu that has been selected
	 */
	@Override
	public void switchPage(final int newPage, final boolean addToBackStack) {
		// make sure we are not trying to switch to the same page we are already on
		if(currentPage != newPage) {
			// True when moving to a lower tab index, for example from 3 to 1.
			boolean forwards = currentPage > newPage;
			// store the new current page
			currentPage = newPage;
			// update the back stack with this new page
			if(addToBackStack) {
				// The tab is recorded only when the caller asks for it.
				tabBackStack.add(newPage);
			}
			// update the tint to reflect the new page
			tint();
			// Page indexes: 0 home, 1 podcasts, 2 my list. Any other value opens settings.
			if(newPage == 0) {
				// load the HomeAggregatorFragment
				setFragmentRoot(HomeAggregatorFragment.newInstance(), newPage, forwards);
				// analytics
				AnalyticsManager.getInstance().sendEvent("menu", "tab", "home", 0);
				// page view
				AnalyticsManager.getInstance().sendPageView("/home/");
				listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_home_page"));
			} else if(newPage == 1) {
				// load the PodcastsFragment
				setFragmentRoot(PodcastsFragment.newInstance(), newPage, forwards);
				// analytics
				AnalyticsManager.getInstance().sendEvent("menu", "tab", "podcasts", 0);
				// page view
				AnalyticsManager.getInstance().sendPageView("/podcast/");
				listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_podcasts_page"));
			} else if(newPage == 2) {
				// load the MyListFragment
				setFragmentRoot(MyListFragment.newInstance(), newPage, forwards);
				// analytics
				AnalyticsManager.getInstance().sendEvent("menu", "tab", "later", 0);
				// page view
				AnalyticsManager.getInstance().sendPageView("/queue/");
				listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_my_list_page"));
			} else {
				// load the SettingsFragment
				setFragmentRoot(SettingsFragment.newInstance(), newPage, forwards);
				// analytics
				AnalyticsManager.getInstance().sendEvent("menu", "tab", "settings", 0);
				// page view
				AnalyticsManager.getInstance().sendPageView("/settings/");
				listenApp.sendAccessibilityEvent(listenApp.getLanguageString("access_settings_page"));
			}
		} else {
			// the current page is the same as the new page, so instead we want to either pop to the root of the tab (if the user is not already at the root), or scroll to the top
			if(getSupportFragmentManager().getBackStackEntryCount() > 1) {
				// Tapping the current tab pops back to its root entry, leaving exactly one. If
				// already at the root, it scrolls to the top.
				while(getSupportFragmentManager().getBackStackEntryCount() > 1) {
					getSupportFragmentManager().popBackStackImmediate();
				}
			} else {
				scrollToTop(currentPage);
			}
		}
		// This runs on every call, including taps on the current tab.
		updateToolbarParent(1);
	}

	/**
	 * Scroll to top
	 * @param newPage   the page of the menu that has been selected
	 */
	@Override
	public void scrollToTop(final int newPage) {
		// Any index other than 0, 1 or 2 scrolls the settings fragment.
		if(newPage == 0) {
            HomeFragment.getInstance().scrollToTop();
        } else if(newPage == 1) {
            PodcastsFragment.getInstance().scrollToTop();
        } else if(newPage == 2) {
            MyListFragment.getInstance().scrollToTop();
        } else {
            SettingsFragment.getInstance().scrollToTop();
        }
    }
}
