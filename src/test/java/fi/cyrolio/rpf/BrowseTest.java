package fi.cyrolio.rpf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.HomeFragment;
import com.bratebex.listen.model.DeepLinkManager;
import com.bratebex.listen.model.PageItemType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.listenapi.ListenApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing from the main screen (A7, A8, A18, A22), each job started where its user starts it. */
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

    private void startFromLauncher() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Taps the text on screen: its nearest clickable parent, or the button layer (lytButton) that covers its row. */
    private void tap(String text) throws Exception {
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " not in " + AppHost.visibleTexts(screen), view);
        while (!view.isClickable()) {
            View parent = (View) view.getParent();
            View layer = parent.findViewById(R.id.lytButton);
            view = layer != null && layer.isClickable() ? layer : parent;
        }
        tap(view);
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
    public void universalLinkOpensItsShowPage() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://listen.example/page/share-podcast-201")));
        assertTrue(AppHost.visibleTexts(screen).contains("The Hits Chat 12: Summer songs"));
    }
}
