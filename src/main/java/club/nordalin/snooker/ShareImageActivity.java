/*
 * Full-screen preview for one match card whose content Uri arrives as the intent data, with a
 * status line and buttons to save or send it. onCreate builds the page and starts a background
 * decode. Saving runs ShareGallery on another thread and, before API 29, only after the storage
 * permission reply comes back. Both worker threads post their outcome to the UI thread and drop it
 * once the activity is destroyed. The saving flag keeps at most one copy in flight.
 */
package club.nordalin.snooker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Share preview for a saved match card: shows the image from MatchCardProvider, copies it to
 * Pictures / Snooker Network and hands it to the system chooser.
 */
public final class ShareImageActivity extends Activity {
    /**
     * Intent extra holding the caller's Configuration orientation; any value other than landscape
     * or portrait leaves rotation free.
     */
    static final String EXTRA_ORIENTATION = "snooker.share.orientation";
    /**
     * Request code that ties the permission reply to requestSave.
     */
    private static final int STORAGE = 2101;

    private InterfaceSounds sounds;
    private Uri card;
    private ImageView preview;
    private TextView status;
    private Button save;
    /**
     * True from the start of a copy until its result reaches the UI thread; it is read and written
     * only on the UI thread.
     */
    private boolean saving;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // A pending reset redirects before any view exists; sounds and card stay null.
        if (FactoryResetActivity.redirectIfPending(this)) return;
        card = getIntent().getData();
        // Without a Uri there is nothing to show or share, so the screen closes at once.
        if (card == null) {
            finish();
            return;
        }
        // Keeps the orientation of the screen that opened the preview, so it does not turn.
        int orientation = getIntent().getIntExtra(EXTRA_ORIENTATION,
                Configuration.ORIENTATION_UNDEFINED);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setNavigationBarColor(0xff0b1110);
        // With the sticky immersive flag, the hidden bars return only briefly on a swipe.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        sounds = new InterfaceSounds(this);

        LinearLayout page = MatchArchiveView.column(this);
        page.setTag("share-image-page");
        page.setBackgroundColor(0xff0b1110);
        page.setPadding(dp(12), dp(4), dp(12), dp(12));
        // The heading's back action finishes this screen and returns to whichever screen opened
        // it.
        page.addView(ClubStyle.navigationHeading(this, "SHARE", this::finish),
                new LinearLayout.LayoutParams(-1, -2));

        preview = new ImageView(this);
        preview.setTag("share-preview");
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setContentDescription("Match image");
        // Height 0 with weight 1 lets the preview take all the height that the heading and the
        // action row leave.
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, 0, 1);
        previewParams.topMargin = dp(8);
        previewParams.bottomMargin = dp(12);
        page.addView(preview, previewParams);

        LinearLayout actions = MatchArchiveView.row(this);
        status = MatchArchiveView.text(this, "", 14, 0xffaebbb2, false);
        status.setTag("share-status");
        status.setMaxLines(2);
        // The status text takes the row's spare width, and a two-line cap keeps the row height
        // steady.
        actions.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
        save = button("SAVE", false, "CHOICE", this::requestSave);
        save.setTag("share-save");
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(-2, dp(48));
        saveParams.leftMargin = dp(12);
        actions.addView(save, saveParams);
        Button share = button("SHARE", true, "SHARE", this::openChooser);
        share.setTag("share-send");
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(-2, dp(48));
        shareParams.leftMargin = dp(8);
        actions.addView(share, shareParams);
        page.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        setContentView(page);
        // Decoding starts only after setContentView, because its result writes into preview and
        // status.
        load();
    }

    /** Plays the interface sound of kind; the haptic tap is left to MatchArchiveView.feedback. */
    void interfaceFeedback(View view, String kind) {
        // sounds is null when onCreate returned early for a pending reset.
        if (sounds != null) sounds.feedback(kind);
    }

    /**
     * Builds an action button with no minimum size, so the 48 dp row params decide its height;
     * primary chooses bold text and the other surface colour.
     */
    private Button button(String label, boolean primary, String kind, Runnable action) {
        InkButton button = new InkButton(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(primary ? ClubStyle.bold(this) : ClubStyle.regular(this));
        button.setTextSize(14);
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(0); button.setMinimumHeight(0);
        button.setBackgroundTintList(null);
        button.setBackground(MatchArchiveView.surface(this, primary ? 0xff246b4c : 0xff1c2321));
        button.setForeground(ProfilePressFeedback.fullSurface(this));
        // The disabled colour comes first; the empty state set matches everything else.
        button.setTextColor(new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
                new int[] {0xff676b70, 0xffefe7d1}));
        button.setPadding(dp(18), 0, dp(18), 0);
        // Feedback comes first, so the tap is felt even when action returns early, as requestSave
        // does while a save runs.
        button.setOnClickListener(view -> {
            MatchArchiveView.feedback(view, kind);
            action.run();
        });
        return button;
    }

    /** Decodes the card off the main thread; a card of up to 4096 px a side is shown unscaled. */
    private void load() {
        ContentResolver resolver = getContentResolver();
        // The Uri and resolver are copied to locals, so the worker reads nothing from the
        // activity's fields.
        Uri uri = card;
        new Thread(() -> {
            Bitmap bitmap;
            try {
                bitmap = decode(resolver, uri);
            } catch (IOException | RuntimeException error) {
                // Any failure, including a null stream or data that cannot be decoded, ends up as
                // the unavailable message rather than a crash.
                bitmap = null;
            }
            Bitmap result = bitmap;
            runOnUiThread(() -> {
                // Views of a destroyed activity are no longer shown, so a late result is dropped.
                if (isDestroyed()) return;
                if (result == null) status.setText("Match image unavailable.");
                else preview.setImageBitmap(result);
            });
        }, "share-preview").start();
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels; the stream is reopened
        // afterwards because this read consumed it.
        options.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, options);
        }
        // A non-positive size means the bounds pass could not read the data as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException();
        // Halves until the longer side fits 4096, e.g. 2048×12000 decodes as 512×3000.
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > 4096) sample *= 2;
        options.inJustDecodeBounds = false;
        // inSampleSize expects powers of two, which the loop above produces.
        options.inSampleSize = sample;
        try (InputStream input = resolver.openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            if (bitmap == null) throw new IOException();
            return bitmap;
        }
    }

    /** Before API 29 storage access is asked for first; the copy follows once it is granted. */
    private void requestSave() {
        if (saving) return;
        if (!ShareGallery.canWrite(this)) {
            // The reply arrives in onRequestPermissionsResult, which starts the copy only on a
            // grant.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE);
            return;
        }
        saveToGallery();
    }

    private void saveToGallery() {
        // The flag and the disabled button are set before the thread starts, so a second tap
        // cannot start another copy.
        saving = true;
        save.setEnabled(false);
        status.setText("Saving…");
        // The copy uses the application context, which stays valid if this activity is destroyed
        // mid-copy.
        Context app = getApplicationContext();
        Uri uri = card;
        new Thread(() -> {
            boolean saved;
            try {
                ShareGallery.save(app, uri);
                saved = true;
            } catch (IOException | RuntimeException error) {
                saved = false;
            }
            boolean result = saved;
            runOnUiThread(() -> {
                // saving is reset before the destroyed check, so the flag is always cleared.
                saving = false;
                if (isDestroyed()) return;
                // A saved card keeps the button off, so one preview adds one picture.
                save.setEnabled(!result);
                status.setText(result ? "Saved to Pictures / Snooker Network."
                        : "Could not save the image. Check device storage.");
            });
        }, "share-gallery").start();
    }

    private void openChooser() {
        try {
            // The chooser gets the card Uri through MatchCardProvider's share intent, so sending
            // needs no gallery copy.
            startActivity(MatchCardProvider.chooserIntent(MatchCardProvider.shareIntent(card)));
        } catch (ActivityNotFoundException error) {
            status.setText("No app is available to share the image.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Replies to other request codes are left to the superclass call above.
        if (code != STORAGE) return;
        // An empty result, as from an interrupted request, counts as denied.
        if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED) {
            saveToGallery();
        } else {
            status.setText("Allow storage access to save the image.");
        }
    }

    @Override
    protected void onDestroy() {
        // sounds is null when onCreate returned early, so it is closed only when it was created.
        if (sounds != null) sounds.closeAfterPlayback();
        super.onDestroy();
    }

    /**
     * Delegates to MatchArchiveView.dp, the same conversion the shared view helpers use.
     */
    private int dp(int value) {
        return MatchArchiveView.dp(this, value);
    }
}
