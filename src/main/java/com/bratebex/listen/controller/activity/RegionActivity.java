/*
 * Shows a region picker for one station. onCreate reads the station id and flags from the
 * launching intent and looks the station up in the shared init feed. It then puts the station's
 * logo in the header and binds a tabbed ViewPager of region pages to a RegionPagerAdapter built
 * for that station. tint later recolours the header and tabs with the station colour, so it
 * depends on onCreate having set station. The back key closes the screen only when it was opened
 * from settings.
 */
package com.bratebex.listen.controller.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.adapter.RegionPagerAdapter;
import com.bratebex.listen.model.StationItem;
import com.bratebex.listen.utils.GlideApp;
import com.google.android.material.tabs.TabLayout;
import com.renvolia.framework.utils.Log;

/**
 * The select region activity to select the region/location
 */
public class RegionActivity extends ListenOverlayActivity {

    private ViewPager viewPager;
    private RegionPagerAdapter regionPagerAdapter;
    private StationItem station;
    /**
     * Set from the "fromSettings" intent extra; while false, onKeyDown consumes the back key so it
     * cannot close this screen.
     */
    private boolean fromSettings = false;
    private String stationBrandCode = null;


    /* Lifecycle Events *******************************************************************************************************************************/

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d("onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_region);

        // When the framework is not ready the layout is shown, but every field below stays unset.
        if (app == null || !app.frameworkInitialised) return;

        setTitle(listenApp.getLanguageString("access_region_page"));

        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ignore) {
        }

        // get passed station id
        String stationId = getIntent().getStringExtra("stationId");
        fromSettings = getIntent().getBooleanExtra("fromSettings", false);
        stationBrandCode = getIntent().getStringExtra("stationBrandCode");
        station = listenApp.initFeed.getStation(stationId);

        // set brand logo within the header
        ImageView imgLogo = (ImageView) findViewById(R.id.imgLogo);
        // A null station makes this call throw, and the catch leaves the header image empty
        // instead of crashing.
        try {
            GlideApp.with(thisActivity).load(station.getSplashLogoUrl()).into(imgLogo);
        } catch (Exception ex) {
            imgLogo.setImageBitmap(null);
        }

        TextView txtInfo = (TextView) findViewById(R.id.txtInfo);
        txtInfo.setText(listenApp.getLanguageString("region_message"));

        regionPagerAdapter =
                new RegionPagerAdapter(getSupportFragmentManager(), -1, station);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(regionPagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so switching between
        // nearby tabs does not rebuild their fragments.
        viewPager.setOffscreenPageLimit(3);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // The tab titles and tab count come from the adapter's pages, and selecting a tab moves
        // the pager.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        Log.d("onDestroy()");

        super.onDestroy();
    }

    /* Event Handlers *********************************************************************************************************************************/

    @Override
    protected void tint() {
        super.tint();
        FrameLayout lytHeader = (FrameLayout) findViewById(R.id.lytHeader);
        // Color.parseColor throws IllegalArgumentException when the station colour string is not a
        // colour it can parse.
        lytHeader.setBackgroundColor(Color.parseColor(station.getColor()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(station.getColor()));
        // Unselected tabs use a fixed dark grey and the selected tab uses the station colour.
        tabLayout.setTabTextColors(Color.parseColor("#3B3B3B"), Color.parseColor(station.getColor()));
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back press, so without the settings flag the activity
            // stays open.
            if (!fromSettings) return true;
            // Hiding the root and passing zero transitions makes the overlay vanish at once
            // instead of animating out.
            findViewById(R.id.root).setVisibility(View.GONE);
            finish();
            overridePendingTransition(0, 0);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Left empty, so now-playing updates have no effect on this screen.
     */
    @Override
    public void updateNowPlaying() {
    }

}
