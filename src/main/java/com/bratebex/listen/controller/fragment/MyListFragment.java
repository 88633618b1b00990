package com.bratebex.listen.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.google.android.material.tabs.TabLayout;
import com.renvolia.framework.utils.Log;

/**
 * The "My list" tab: two pages, continue listening and bookmarks, each its own fragment.
 */
public class MyListFragment extends ListenFragment {

    /**
     * Set once the view exists and cleared in onDestroy, like the other tab roots.
     */
    private static MyListFragment instance;

    private ViewPager viewPager;

    public static MyListFragment getInstance() {
        return instance;
    }

    public static MyListFragment newInstance() {

        MyListFragment fragment = new MyListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_my_list, container, false);

        viewPager = rootView.findViewById(R.id.viewPager);
        viewPager.setAdapter(new MyListPagerAdapter(getChildFragmentManager()));

        TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
        tabLayout.setSelectedTabIndicatorColor(app.getAppColor());
        tabLayout.setupWithViewPager(viewPager);

        instance = this;

        return rootView;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Scrolls the page on show.
     */
    public void scrollToTop() {
        Log.d("SCR scrollToTop()");
        if (viewPager == null) return;
        if (viewPager.getCurrentItem() == 0) {
            if (ContinueListeningFragment.getInstance() != null) ContinueListeningFragment.getInstance().scrollToTop();
        } else {
            if (BookmarksFragment.getInstance() != null) BookmarksFragment.getInstance().scrollToTop();
        }
    }

    /**
     * Page 0 is continue listening, page 1 bookmarks.
     */
    private static class MyListPagerAdapter extends FragmentPagerAdapter {

        MyListPagerAdapter(@NonNull FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return position == 0 ? ContinueListeningFragment.newInstance() : BookmarksFragment.newInstance();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return ListenMainApplication.getInstance().getLanguageString(position == 0 ? "my_list_continue_listening" : "my_list_bookmarks");
        }
    }
}
