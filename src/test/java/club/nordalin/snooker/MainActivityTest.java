/*
 * Launches the app through the launcher intent on a landscape screen of 1280 by 800 dp with native
 * graphics, so that views draw real pixels. With a file named in the snooker.screen property, it
 * saves the first screen as a PNG. It then goes past the welcome screen and opens Options from the
 * home corner, then Help. It waits until the help plate shows the screenshot. Two back presses
 * must return first to Options and then to home. settle advances the main looper clock instead of
 * sleeping, so fades and delayed posts finish at once.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way the launcher does. With -Dsnooker.screen=FILE it also saves a PNG of the
 * first screen, which makes this test the app's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MainActivityTest {
    @Test
    public void startShowsWelcomeOrHomeAndOptionsWithHelpGoesBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launcher entry from the manifest makes the test fail if that entry stops
        // pointing at MainActivity.
        Intent launcher = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launcher);
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Lets the startup brand fade away.
        settle();
        View decor = activity.getWindow().getDecorView();

        // An unset or empty property skips the screenshot, and the test runs as usual.
        String screen = System.getProperty("snooker.screen");
        if (screen != null && !screen.isEmpty()) {
            // The bitmap takes the decor's size after setup and settle have laid it out. Before
            // layout, a size of zero would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screen)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }

        // The button exists only while the welcome screen shows. Otherwise home is already up and
        // the click is skipped.
        View offline = decor.findViewWithTag("welcome-continue-offline");
        if (offline != null) {
            offline.performClick();
            settle();
        }
        assertNotNull(decor.findViewWithTag("home-brand-account"));

        // Signed out, the corner action of home opens Options.
        decor.findViewWithTag("home-corner-qr").performClick();
        settle();
        assertNotNull(decor.findViewWithTag("options-panel"));
        assertNull(decor.findViewWithTag("home-brand-account"));

        // Help from Options shows the first guide's screenshot, decoded from the bundled plates.
        decor.findViewWithTag("match-list-icon:help").performClick();
        settle();
        View plate = decor.findViewWithTag("help-screen");
        // The new bitmap starts fully transparent, so the centre pixel equals the corner pixel
        // until the plate is drawn into it.
        Bitmap shown = Bitmap.createBitmap(plate.getWidth(), plate.getHeight(), Bitmap.Config.ARGB_8888);
        int centreX = plate.getWidth() / 2, centreY = plate.getHeight() / 2;
        // Redraws up to 50 times, 100 ms apart, until the centre differs from the corner, which
        // shows the decoded screenshot is in place.
        for (int wait = 0; wait < 50 && shown.getPixel(centreX, centreY) == shown.getPixel(0, 0); wait++) {
            Thread.sleep(100);
            settle();
            plate.draw(new Canvas(shown));
        }
        // Without the screenshot only the plate's own background shows, the same in its corner.
        assertNotEquals(shown.getPixel(0, 0), shown.getPixel(centreX, centreY));
        // The first back press leaves Help for Options. The second leaves Options for home.
        activity.onBackPressed();
        settle();
        assertNotNull(decor.findViewWithTag("options-panel"));

        activity.onBackPressed();
        settle();
        assertNull(decor.findViewWithTag("options-panel"));
        assertNotNull(decor.findViewWithTag("home-brand-account"));
    }

    private static void settle() {
        // idleFor runs every message due within three seconds of looper time, with no real delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
