/*
 * Runs one round trip of the share screen under Robolectric with native graphics. A bitmap is
 * saved through MatchCardProvider, and the intent built from its share intent is started as
 * ShareImageActivity. The test finds the preview, status and buttons by view tag and waits for
 * worker results with waitFor. It counts MediaStore inserts with gallery before and after Save,
 * then checks that Send starts a chooser for the same card Uri.
 */
package club.nordalin.snooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

/** Opens a saved card the way the share actions do, then saves it and shares it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareImageActivityTest {
    @Test
    public void showsSavesAndSharesTheCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The fixed 120 by 80 size lets the test confirm later that the preview shows this bitmap
        // at its full size.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff246b4c);
        Uri card = MatchCardProvider.save(context, bitmap);
        Intent intent = MatchCardProvider.previewIntent(context, MatchCardProvider.shareIntent(card));
        assertEquals(new ComponentName(context, ShareImageActivity.class), intent.getComponent());

        ShareImageActivity activity = Robolectric.buildActivity(ShareImageActivity.class, intent)
                .setup().get();
        // The opening screen's orientation (portrait here) is kept.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                activity.getRequestedOrientation());
        ImageView preview = activity.getWindow().getDecorView().findViewWithTag("share-preview");
        // The drawable stays null until the decoded card is delivered on the main looper, so the
        // test polls for it.
        waitFor(() -> preview.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        assertEquals(80, shown.getHeight());

        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // Inserts are counted before the click, so the later assertion proves that one Save adds
        // exactly one gallery entry for this card.
        int before = gallery(resolver, card).size();
        TextView status = activity.getWindow().getDecorView().findViewWithTag("share-status");
        activity.getWindow().getDecorView().findViewWithTag("share-save").performClick();
        // The wait needs only the prefix, so a changed wording fails on the exact comparison below
        // with a readable difference rather than as a timeout.
        waitFor(() -> status.getText().toString().startsWith("Saved"));
        assertEquals("Saved to Pictures / Snooker Network.", status.getText().toString());
        assertEquals(before + 1, gallery(resolver, card).size());
        assertFalse(activity.getWindow().getDecorView().findViewWithTag("share-save").isEnabled());

        activity.getWindow().getDecorView().findViewWithTag("share-send").performClick();
        // Only the outer chooser is recorded as started. The real ACTION_SEND is read from its
        // EXTRA_INTENT and must carry the card Uri as EXTRA_STREAM.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(card, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The MediaStore inserts that carry the card's file name. */
    private static List<ContentValues> gallery(ShadowContentResolver resolver, Uri card) {
        List<ContentValues> found = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            // An insert counts only when it targets the MediaStore authority and its DISPLAY_NAME
            // equals the card Uri's last path segment, so other inserts in the shadow resolver are
            // ignored.
            if (MediaStore.AUTHORITY.equals(insert.getUri().getAuthority())
                    && card.getLastPathSegment().equals(insert.getContentValues()
                    .getAsString(MediaStore.Images.Media.DISPLAY_NAME))) {
                found.add(insert.getContentValues());
            }
        }
        return found;
    }

    /** The card is read and copied on worker threads; their results arrive on the main looper. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop tries at most 200 times with 25 ms sleeps, about 5 seconds in all, and idles
        // the main looper each time so posted results run. If the condition is still false, the
        // final assertion fails the test.
        for (int attempt = 0; attempt < 200 && !condition.getAsBoolean(); attempt++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
