package fi.cyrolio.rpf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.ListenMainApplication;
import com.bratebex.listen.controller.activity.MainActivity;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.controller.fragment.SearchRegionFragment;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.PageItemType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.listenapi.ListenApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing from the main screen, each job started where its user starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BrowseTest {

    private ListenApiServer server;
    private final AppHost host = new AppHost();
    private Activity screen;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        System.clearProperty("listenapi.appType");
        // The app keeps the link id for its process; each test is a new start.
        DeepLinkManager.getInstance().setUniversalLinkId(null);
    }

    private void start(Intent intent) throws Exception {
        server = ListenApiServer.start(8089);
        host.launch(intent);
        screen = host.settle(4000, 90000);
    }

    /** A new user's start from the launcher: the consent message answered and the cast tip closed. */
    private void startFromLauncher() throws Exception {
        server = ListenApiServer.start(8089);
        screen = AccountTest.startAsNewUser(host);
    }

    /** The user scrolls the screen's lists to the text and taps it. */
    private void tap(String text) throws Exception {
        AppHost.scrollAndTap(screen, text);
        screen = host.settle(2000, 20000);
    }

    private void tap(View view) throws Exception {
        view.performClick();
        screen = host.settle(2000, 20000);
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** From the Shows tab to the preview of an episode of The Hits Chat. */
    private View previewEpisode() throws Exception {
        startFromLauncher();
        tap("Shows");
        tap("The Hits Chat");
        tap("The Hits Chat 11: Live and loud");
        for (Fragment page : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            Fragment preview = page.getChildFragmentManager().findFragmentByTag("EpisodePreviewDialog");
            if (preview != null) return ((DialogFragment) preview).getDialog().getWindow().getDecorView();
        }
        throw new AssertionError("No episode preview");
    }

    private static RecyclerView homeList() {
        return HomeFragment.getInstance().getView().findViewById(R.id.recItems);
    }

    private static PageItemType row(RecyclerView list, int position) {
        return PageItemType.fromInt(list.getAdapter().getItemViewType(position));
    }

    @Test
    public void homeTopPromoClosesForGood() throws Exception {
        startFromLauncher();
        RecyclerView list = homeList();
        assertEquals(PageItemType.PROMO_TOP, row(list, 0));
        tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnClose));
        assertEquals(PageItemType.LISTEN_LIVE, row(homeList(), 0));
        assertTrue(AppHost.visibleTexts(screen).contains("RPF Chill"));
    }

    @Test
    public void aggregatorCarouselPromoClosesAndAStationOpensItsBrandPage() throws Exception {
        System.setProperty("listenapi.appType", "aggregator");
        startFromLauncher();
        RecyclerView list = homeList();
        assertEquals(PageItemType.PROMO_TOP_LIST, row(list, 0));
        RecyclerView carousel = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recItems);
        tap(carousel.getChildAt(0).findViewById(R.id.btnClose));
        assertEquals(PageItemType.PROMO_TOP, row(homeList(), 0));

        tap("RPF Chill");
        assertTrue(AppHost.visibleTexts(screen).contains("RPF Gold"));
    }

    @Test
    public void homePromoOpensItsWebPage() throws Exception {
        startFromLauncher();
        tap("Read more");
        assertTrue(AppHost.visibleTexts(screen).contains("RPF Hits now in Scotland"));
        WebView page = screen.findViewById(R.id.webPage);
        assertEquals(server.url() + "page/news-rpf-scotland", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void postcodeSearchListsTheLocalStationsAndATapPlaysOne() throws Exception {
        startFromLauncher();
        tap("RPF Hits");
        tap("Search");
        EditText postcode = null;
        for (Fragment page : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            // The Near you page (a SearchRegionFragment too) has a postcode field of its own, off screen.
            if (page.getClass() == SearchRegionFragment.class) postcode = page.getView().findViewById(R.id.edtPostcode);
        }
        postcode.setText("XY");
        postcode.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppHost.visibleTexts(screen).contains("That postcode was not found"));
        postcode.setText("M1 1AE");
        postcode.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        screen = host.settle(2000, 20000);
        tap("RPF Hits North");
        assertEquals(MainActivity.class, screen.getClass());
        assertEquals("rpf_hits_north", ListenMainApplication.getInstance().settings.getString("lastPlayedStationId"));
        assertTrue(ListenMainApplication.getInstance().isPlaying());
    }

    @Test
    public void showPageLoadsMoreEpisodes() throws Exception {
        startFromLauncher();
        tap("Shows");
        tap("The Hits Chat");
        assertFalse(AppHost.visibleTexts(screen).contains("The Hits Chat 7: One-hit wonders"));
        tap("Load more");
        assertTrue(AppHost.visibleTexts(screen).contains("The Hits Chat 7: One-hit wonders"));
    }

    @Test
    public void episodeFromTheShowsTabPlaysAndARelatedEpisodeFromNowPlaying() throws Exception {
        tap(previewEpisode().findViewById(R.id.btnPlay));
        ListenMainApplication app = ListenMainApplication.getInstance();
        assertTrue(app.isOnDemandPlaying());

        // Now Playing lists the show's other episodes; a tap plays one.
        tap(screen.findViewById(R.id.btnNowPlaying));
        tap("The Hits Chat 10: First records");
        assertEquals("The Hits Chat 10: First records", app.playlist.get(app.playlistIdx).title);
    }

    @Test
    public void episodeSavedForLaterIsInMyListAndItsDeleteCanBeUndone() throws Exception {
        tap(previewEpisode().findViewById(R.id.btnListenLater));
        tap("My list");
        tap("Bookmarks");
        View row = find(screen.getWindow().getDecorView(), "The Hits Chat 11: Live and loud");
        while (row.findViewById(R.id.btnDelete) == null) row = (View) row.getParent();

        tap(row.findViewById(R.id.btnDelete));
        assertFalse(AppHost.visibleTexts(screen).contains("The Hits Chat 11: Live and loud"));
        tap("Undo");
        assertTrue(AppHost.visibleTexts(screen).contains("The Hits Chat 11: Live and loud"));
        assertFalse(ListenMainApplication.getInstance().isOnDemandPlaying());
        tap("The Hits Chat 11: Live and loud");
        assertTrue(ListenMainApplication.getInstance().isOnDemandPlaying());
    }

    @Test
    public void shareOffersEachAppOnce() throws Exception {
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        for (String app : new String[] {"com.example.mail", "com.example.chat"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Share";
            shadowOf(packages).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        previewEpisode().findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("com.example.mail", first.getComponent().getPackageName());
        assertEquals(1, others.length);
        assertEquals("com.example.chat", ((Intent) others[0]).getComponent().getPackageName());
    }

    /** A link to a show's episode whose episode part is no number opens the show and is done with. */
    @Test
    public void episodeLinkWithoutAnEpisodeNumberOpensItsShow() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("rpfapp://podcast/201/latest")));
        assertEquals(MainActivity.class, screen.getClass());
        assertTrue(AppHost.visibleTexts(screen).contains("The Hits Chat 12: Summer songs"));
        assertFalse(DeepLinkManager.getInstance().hasLink());
    }

    @Test
    public void universalLinkOpensItsShowPage() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://listen.example/page/share-podcast-201")));
        assertTrue(AppHost.visibleTexts(screen).contains("The Hits Chat 12: Summer songs"));
    }
}
