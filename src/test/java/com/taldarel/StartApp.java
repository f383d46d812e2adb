package com.taldarel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run by name (not with the suite): starts the server replacement, launches the
 * login screen as the launcher does, and, given -Demail and -Dpassword, logs in and follows the app
 * to its next screens. Writes a screenshot of the last screen and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.setNetwork(true);
        Activity screen = Robolectric.buildActivity(Authenticate.class).setup().get();
        String email = System.getProperty("email");
        if (email != null) {
            AppTestSupport.logIn(screen, email, System.getProperty("password", ""));
            final Intent[] started = new Intent[1];
            final Activity[] current = {screen};
            while (AppTestSupport.waitUntil(() -> (started[0] = shadowOf(current[0]).getNextStartedActivity()) != null, 8000)) {
                current[0] = AppTestSupport.launch(started[0]);
            }
            screen = current[0];
        }
        String path = System.getProperty("screenshot", "target/start.png");
        AppTestSupport.screenshot(screen, path);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (screenshot " + path + ")");
        for (String text : AppTestSupport.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + AppTestSupport.texts(dialog));
        }
    }
}
