/*
 * Makes a view open its match on click and share a picture of itself on long press. share renders
 * the view into a bitmap on the calling thread, saves it through MatchCardProvider on a new
 * thread, then posts back to the view to open the share preview or show a notice.
 */
package club.nordalin.snooker;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

/**
 * A click opens the match; a long press draws the visible view into a temporary image, saves it on
 * a background thread and opens the share preview for it.
 */
final class MatchImageShare {
    static void attach(View view, Runnable open) {
        view.setClickable(true);
        view.setLongClickable(true);
        view.setForeground(ProfilePressFeedback.surface(view.getContext()));
        view.setOnClickListener(clicked -> {
            MatchArchiveView.feedback(clicked, "OPEN");
            if (open != null) {
                open.run();
            }
        });
        view.setOnLongClickListener(clicked -> {
            share(clicked);
            return true;
        });
        LibraryHoldFeedback.attach(view);
    }

    private static void share(View view) {
        // createBitmap rejects a zero size, so unmeasured or detached views are not captured.
        if (!view.isAttachedToWindow() || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        MatchArchiveView.feedback(view, "HAPTIC_ONLY");
        // The image aims at 2048 px wide, capped at four times the view size: a 400 px view is
        // drawn at 4x (1600 px), a 1024 px view at 2x.
        float scale = Math.min(4f, 2048f / view.getWidth());
        Bitmap bitmap = Bitmap.createBitmap(Math.round(view.getWidth() * scale),
                Math.round(view.getHeight() * scale), Bitmap.Config.ARGB_8888);
        // The press-feedback foreground is left out of the image.
        Drawable foreground = view.getForeground();
        view.setForeground(null);
        try {
            Canvas canvas = new Canvas(bitmap);
            // An opaque fill first keeps transparent parts of the view from coming out transparent
            // in the image.
            canvas.drawColor(0xff0b1110);
            canvas.scale(scale, scale);
            view.draw(canvas);
        } finally {
            view.setForeground(foreground);
        }
        Context context = view.getContext();
        // The background thread only gets the application context; the view's context is used back
        // on the view's thread.
        Context app = context.getApplicationContext();
        new Thread(() -> {
            Uri uri;
            try {
                uri = MatchCardProvider.saveScoreCard(app, bitmap);
            } catch (Exception exception) {
                uri = null;
            } finally {
                // The bitmap is recycled whether saving succeeds or fails; any exception leaves a
                // null uri and leads to the failure notice.
                bitmap.recycle();
            }
            Uri result = uri;
            view.post(() -> {
                // If the view has left its window by then, the result is dropped without any
                // notice.
                if (!view.isAttachedToWindow()) {
                    return;
                }
                if (result == null) {
                    AppNotice.show(context, "Could not prepare the scoreboard image.");
                    return;
                }
                try {
                    context.startActivity(MatchCardProvider.previewIntent(
                            context, MatchCardProvider.shareIntent(result)));
                } catch (ActivityNotFoundException exception) {
                    AppNotice.show(context, "No app is available to share the scoreboard.");
                }
            });
        }, "share-visible-score").start();
    }
}
