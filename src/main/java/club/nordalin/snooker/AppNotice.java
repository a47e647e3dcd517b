/*
 * Shows a short message as a rounded, bordered notice along the bottom of an activity, using a
 * warning or success mark before the text. The given context is unwrapped to its Activity, and all
 * view work runs on that activity's UI thread. Each new notice removes the one found under the
 * shared tag, fades in, and goes away when tapped or after five seconds. NoticeText centres the
 * text by its measured ink rather than by font metrics.
 */
package club.nordalin.snooker;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows one bordered, in-window notice at the bottom of the activity, replacing any notice
 * already shown.
 */
final class AppNotice {
    /**
     * Warning form: the message gets a leading "!" in the DANGER colour.
     */
    static void show(Context context, String message) {
        show(context, message, false);
    }

    /**
     * Success form: the message gets a leading "✓" in the SUCCESS colour.
     */
    static void success(Context context, String message) {
        show(context, message, true);
    }

    private static void show(Context context, String message, boolean success) {
        // A null message falls back to a default text. The displayed string is used both for the
        // notice and for the limit-width check further down.
        String display = UserFacingError.display(message == null ? "Action unavailable" : message);
        Context unwrapped = context;
        // Walks the ContextWrapper chain until it reaches an Activity, and stops if a base context
        // is the wrapper itself so the loop cannot spin. A chain with no Activity ends the call at
        // the next check without showing anything.
        while (unwrapped instanceof ContextWrapper && !(unwrapped instanceof Activity)) {
            Context next = ((ContextWrapper) unwrapped).getBaseContext();
            if (next == unwrapped) break;
            unwrapped = next;
        }
        if (!(unwrapped instanceof Activity)) return;
        Activity activity = (Activity) unwrapped;
        // No notice is attached to an activity that is finishing or already destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.runOnUiThread(() -> {
            // MainActivity supplies its own container. Other activities use the window decor view,
            // and any container that is not a FrameLayout silently ends the call.
            View decor = activity instanceof MainActivity
                    ? ((MainActivity) activity).noticeDecor()
                    : activity.getWindow().getDecorView();
            if (!(decor instanceof FrameLayout)) return;
            FrameLayout parent = (FrameLayout) decor;
            // The tag keeps a single notice on screen. The old one is removed only if it is a
            // direct child, because removeView acts only on direct children.
            View previous = parent.findViewWithTag("app-notice");
            if (previous != null && previous.getParent() == parent) parent.removeView(previous);

            TextView text = new NoticeText(activity);
            text.setTag("app-notice");
            // The mark is the first character, so spans over 0..1 colour and bold only the symbol.
            // The two spaces keep it apart from the message.
            SpannableString mark = new SpannableString((success ? "✓  " : "!  ") + display);
            mark.setSpan(new ForegroundColorSpan(success ? AppPalette.SUCCESS : AppPalette.DANGER),
                    0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mark.setSpan(new StyleSpan(Typeface.BOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(mark);
            text.setTextColor(AppPalette.TEXT);
            text.setTypeface(ClubStyle.regular(activity));
            text.setTextSize(14);
            text.setGravity(Gravity.CENTER);
            text.setIncludeFontPadding(false);
            text.setMaxLines(4);
            // A polite live region lets screen readers announce the notice without interrupting
            // other speech.
            text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            float density = activity.getResources().getDisplayMetrics().density;
            // At density 2 this gives 32 px side padding and 16 px vertical padding.
            int horizontal = Math.round(16 * density);
            int vertical = horizontal / 2;
            text.setPadding(horizontal, vertical, horizontal, vertical);

            GradientDrawable surface = new GradientDrawable();
            surface.setColor(0xF50A100E);
            surface.setCornerRadius(6 * density);
            surface.setStroke(Math.max(1, Math.round(density)),
                    AppPalette.LINE);
            text.setBackground(surface);
            text.setElevation(8 * density);

            // The default width cap is 520 dp. Limit messages are measured and widened to their
            // full text width plus both paddings and 4 dp of slack, so they can stay on one line.
            int preferredWidth = Math.round(520 * density);
            if (display.contains(" player limit reached.")
                    || display.contains(" match limit reached.")) {
                int measured = (int) Math.ceil(text.getPaint().measureText(mark.toString()));
                int widthNeeded = measured + horizontal * 2 + Math.round(4 * density);
                preferredWidth = Math.max(preferredWidth, widthNeeded);
            }
            // Width is capped at the parent width minus both side margins. Math.max(1, …) keeps it
            // positive before the parent is laid out, for example 0 - 64 = -64 becomes 1, so it
            // never becomes the negative MATCH_PARENT or WRAP_CONTENT constants.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    Math.min(preferredWidth, Math.max(1, parent.getWidth() - horizontal * 2)),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.bottomMargin = horizontal;
            parent.addView(text, params);
            MatchArchiveView.feedback(text, "ALERT");
            // Starts fully transparent and fades in over 140 ms.
            text.setAlpha(0f);
            text.animate().alpha(1f).setDuration(140).start();
            text.setOnClickListener(v -> parent.removeView(text));
            // After 5 s the notice fades out over 180 ms and is then removed. The parent check
            // skips this if the notice was already tapped away or replaced.
            text.postDelayed(() -> {
                if (text.getParent() == parent) {
                    text.animate().alpha(0f).setDuration(180)
                            .withEndAction(() -> parent.removeView(text)).start();
                }
            }, 5_000L);
        });
    }

    /** Centres the drawn text vertically by the measured ink bounds of its visible runs. */
    private static final class NoticeText extends TextView {
        private final Rect ink = new Rect();

        NoticeText(Context context) { super(context); }

        /**
         * Collects the ink bounds of every visible line, piece by piece, then shifts the canvas so
         * the ink's centre sits at the view's vertical centre.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            Layout layout = getLayout();
            // Before layout, or with no lines, the default drawing is used unchanged.
            if (layout == null || layout.getLineCount() == 0) { super.onDraw(canvas); return; }
            CharSequence sequence = getText();
            Spanned spanned = sequence instanceof Spanned ? (Spanned) sequence : null;
            TextPaint paint = new TextPaint(getPaint());
            // Only lines within maxLines are measured, so lines that are cut off do not move the
            // centre.
            int lines = getMaxLines() > 0
                    ? Math.min(layout.getLineCount(), getMaxLines()) : layout.getLineCount();
            float top = Float.POSITIVE_INFINITY;
            float bottom = Float.NEGATIVE_INFINITY;
            for (int line = 0; line < lines; line++) {
                int end = layout.getLineVisibleEnd(line);
                int start = layout.getLineStart(line);
                // Each line is split where MetricAffectingSpans change, such as the bold span on
                // the mark, so each piece is measured with its own font style.
                while (start < end) {
                    int next = spanned == null ? end
                            : spanned.nextSpanTransition(start, end, MetricAffectingSpan.class);
                    // The paint is reset for every piece so one piece's span styling does not
                    // carry into the next.
                    paint.set(getPaint());
                    if (spanned != null) {
                        MetricAffectingSpan[] spans =
                                spanned.getSpans(start, next, MetricAffectingSpan.class);
                        for (MetricAffectingSpan span : spans) span.updateMeasureState(paint);
                    }
                    String chunk = sequence.subSequence(start, next).toString();
                    paint.getTextBounds(chunk, 0, chunk.length(), ink);
                    // Whitespace-only pieces have empty bounds and are skipped.
                    if (!ink.isEmpty()) {
                        top = Math.min(top, layout.getLineBaseline(line) + ink.top);
                        bottom = Math.max(bottom, layout.getLineBaseline(line) + ink.bottom);
                    }
                    start = next;
                }
            }
            // If no ink was found, for example text that is all spaces, the default drawing is
            // used.
            if (top == Float.POSITIVE_INFINITY) { super.onDraw(canvas); return; }
            float inkCentre = (top + bottom) * 0.5f;
            float geometryCentre = getHeight() * 0.5f;
            // depth is the distance from the view's top to the first baseline, which covers
            // padding and gravity offset. Example: height 40, depth 10, ink from -12 to 2 gives an
            // ink centre of -5, so shift = 20 - (10 - 5) = 15.
            float depth = getBaseline() - layout.getLineBaseline(0);
            float shift = geometryCentre - (depth + inkCentre);
            // Saving and restoring the canvas keeps the translation from affecting anything drawn
            // after this view.
            int save = canvas.save();
            canvas.translate(0f, shift);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        }
    }
}
