package fi.cyrolio.rpf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.listenapi.ListenApiServer;
import standin.webapi.SerendipityApiServer;

/**
 * The README's start command: starts the Listen API and Serendipity web API stand-ins, then the app under
 * Robolectric as the system does (Application.onCreate, then the launcher activity), runs it until it settles,
 * accepts the consent message if it shows, prints the activity on screen with its visible texts and the requests
 * the SDK made, and saves the screen as target/screen.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ListenApiServer server = ListenApiServer.start(Integer.getInteger("listenapi.port", 8089));
        SerendipityApiServer webApi = AppHost.startSerendipityApi();
        try {
            AppHost host = new AppHost();
            host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            Activity screen = host.settle(4000, 90000);
            for (int taps = 0; taps < 3 && AppHost.visibleTexts(screen).contains("Accept all"); taps++) {
                System.out.println("A first-time user taps Accept all (a first tap may only close the Cast intro over it)");
                AppHost.tap(screen, "Accept all");
                screen = host.settle(3000, 30000);
            }

            System.out.println("On screen: " + screen.getClass().getName());
            for (String text : AppHost.visibleTexts(screen)) System.out.println("  " + text);

            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/screen.png");
            System.out.println("Serendipity web API requests: " + webApi.requests());
        } finally {
            webApi.stop();
            server.stop();
        }
    }
}
