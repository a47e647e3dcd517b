package club.nordalin.snooker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class PlayersView extends LinearLayout {
    private LinearLayout body;
    private boolean comparing;
    private int comparisonReturnPage;
    private String comparisonReturnProfile;
    private int comparisonReturnScroll;
    private String first;
    private LibraryViewport libraryReturn;
    private ScrollView listScroll;
    private boolean lockedOnly;
    private String profileKey;
    private String second;
    private boolean sortAscending;
    private int statisticsPage;
    private String query = "";
    private int limit = 8;
    private final LinkedHashMap<String, Integer> savedMatchLimits = new LinkedHashMap<>();
    private int sortColumn = 2;
    private boolean library = true;
    /**
     * With the full long range, the period is unbounded by default.
     */
    private long periodFrom = Long.MIN_VALUE;
    private long periodTo = Long.MAX_VALUE;
    private final HashSet<String> expanded = new HashSet<>();

    /**
     * Snapshot of the transient player navigation state.
     */
    public static final class NavigationState {
        final String query;
        final String profile;
        final String first;
        final String second;
        final String comparisonReturn;
        final int sort;
        final int limit;
        final int page;
        final int comparisonPage;
        final int comparisonScroll;
        final boolean ascending;
        final boolean lockedOnly;
        final boolean comparison;
        final boolean picking;
        final long from;
        final long to;
        final HashSet<String> expanded;
        final LibraryViewport viewport;
        final LibraryViewport libraryViewport;
        final LinkedHashMap<String, Integer> savedMatchLimits;

        NavigationState(PlayersView view) {
            query = view.query;
            profile = view.profileKey;
            first = view.first;
            second = view.second;
            comparisonReturn = view.comparisonReturnProfile;
            sort = view.sortColumn;
            limit = view.limit;
            page = view.statisticsPage;
            comparisonPage = view.comparisonReturnPage;
            comparisonScroll = view.comparisonReturnScroll;
            ascending = view.sortAscending;
            lockedOnly = view.lockedOnly;
            comparison = view.comparing;
            // Picking means neither the library nor a profile nor a comparison is shown. It is
            // derived here rather than stored in the view.
            picking = !view.library && view.profileKey == null && !view.comparing;
            from = view.periodFrom;
            to = view.periodTo;
            // The set and map are copied, so later changes to the view do not alter this snapshot.
            expanded = new HashSet<>(view.expanded);
            viewport = LibraryViewport.capture(view.listScroll, view.body);
            libraryViewport = view.libraryReturn;
            savedMatchLimits = new LinkedHashMap<>(view.savedMatchLimits);
        }
    }

    private final class PlayerPager extends ScrollView {
        private final int slop;
        private float x;
        private float y;
        private boolean held;
        private boolean horizontal;
        private boolean vertical;
        private boolean multiple;
        private boolean matchGesture;
        /**
         * Runs once the long-press timeout passes with the finger still inside the slop and only
         * one pointer down. It first sends children a cancel so they never see a click, then
         * shares the statistics.
         */
        private final Runnable hold = () -> {
            if (horizontal || vertical || multiple) return;
            held = true;
            MotionEvent cancel = MotionEvent.obtain(SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0);
            // Calls super directly so the synthetic cancel skips this class's own gesture
            // tracking.
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            shareStatistics();
        };

        PlayerPager(Context context) {
            super(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final boolean statistics = comparing && statisticsPage == 1;
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            // Outside comparison, result groups and detail columns share one height.
            if (!comparing && body != null && body.getParent() == this && height > 0) {
                final int reserved = unit(13);
                // The shared height is what remains after paddings and unit(13), clamped to
                // unit(184)..unit(224).
                final int rowHeight = Math.max(unit(184), Math.min(unit(224),
                        height - body.getPaddingTop() - body.getPaddingBottom() - reserved));
                View groups = body.findViewWithTag("player-result-groups");
                View details = body.findViewWithTag("player-profile-detail-columns");
                if (groups instanceof LinearLayout) {
                    LinearLayout row = (LinearLayout) groups;
                    for (int i = 0; i < row.getChildCount(); i++) {
                        View child = row.getChildAt(i);
                        ViewGroup.LayoutParams lp = child.getLayoutParams();
                        // setLayoutParams requests another layout, so it is only called when the
                        // height actually changes. Otherwise every measure pass would trigger a
                        // new one.
                        if (lp.height != rowHeight) {
                            lp.height = rowHeight;
                            child.setLayoutParams(lp);
                        }
                    }
                }
                if (details != null) {
                    ViewGroup.LayoutParams lp = details.getLayoutParams();
                    if (lp.height != rowHeight) {
                        lp.height = rowHeight;
                        details.setLayoutParams(lp);
                    }
                }
            }
            // On the comparison statistics page, the statistics rows share the
            // remaining page height.
            if (body != null && body.getParent() == this && height > 0 && statistics) {
                int fixedHeight = body.getPaddingTop() + body.getPaddingBottom()
                        + getPaddingTop() + getPaddingBottom();
                int rows = 0;
                for (int i = 0; i < body.getChildCount(); i++) {
                    View child = body.getChildAt(i);
                    LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) child.getLayoutParams();
                    int childHeight = params.topMargin + params.bottomMargin;
                    // String.valueOf turns a null tag into "null", so untagged children are
                    // counted as fixed and never throw.
                    if (String.valueOf(child.getTag()).startsWith("player-statistics-row:")) {
                        rows++;
                    } else childHeight += Math.max(0, params.height);
                    fixedHeight += childHeight;
                }
                if (rows > 0) {
                    // The leftover height is split evenly and clamped to unit(44)..unit(80), using
                    // integer division. For example, 600 px over 7 rows gives 85 px, which is then
                    // cut to unit(80) if that is smaller.
                    int rowHeight = Math.max(unit(44),
                            Math.min(unit(80), (height - fixedHeight) / rows));
                    for (int i = 0; i < body.getChildCount(); i++) {
                        View child = body.getChildAt(i);
                        if (!String.valueOf(child.getTag()).startsWith("player-statistics-row:")) {
                            continue;
                        }
                        ViewGroup.LayoutParams params = child.getLayoutParams();
                        if (params.height != rowHeight) {
                            params.height = rowHeight;
                            child.setLayoutParams(params);
                        }
                    }
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Keeps the pending long press from firing after detach.
            removeCallbacks(hold);
            super.onDetachedFromWindow();
        }

        /**
         * Raw screen coordinates are compared against each direct child's on-screen bounds. Only
         * children of body tagged "player-saved-match:" count.
         */
        private boolean hitsSavedMatch(float x, float y) {
            if (body == null) return false;
            for (int i = 0; i < body.getChildCount(); i++) {
                View child = body.getChildAt(i);
                Object tag = child.getTag();
                if (tag instanceof String
                        && ((String) tag).startsWith("player-saved-match:")) {
                    int[] location = new int[2];
                    child.getLocationOnScreen(location);
                    if (x >= location[0] && x < location[0] + child.getWidth()
                            && y >= location[1] && y < location[1] + child.getHeight()) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Saved-match rows handle their own gesture, without page long press or swipe.
                matchGesture = hitsSavedMatch(event.getRawX(), event.getRawY());
                // Drops any long press still pending from an earlier gesture.
                if (matchGesture) removeCallbacks(hold);
            }
            if (matchGesture) {
                boolean consumed = super.dispatchTouchEvent(event);
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Ends the bypass, so the next ACTION_DOWN tests the hit again.
                    matchGesture = false;
                }
                return consumed;
            }
            if (action == MotionEvent.ACTION_DOWN) {
                this.x = event.getX();
                this.y = event.getY();
                held = false;
                multiple = false;
                vertical = false;
                horizontal = false;
                removeCallbacks(hold);
                postDelayed(hold, ViewConfiguration.getLongPressTimeout());
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger rules out long press and page swiping for this gesture.
                multiple = true;
                removeCallbacks(hold);
            }
            // These are offsets from the ACTION_DOWN position of the first pointer, in this view's
            // coordinates.
            float dx = event.getX() - x;
            float dy = event.getY() - y;
            // Moving beyond the slop, or ending the gesture, cancels the pending long press.
            if (Math.abs(dx) > slop || Math.abs(dy) > slop
                    || action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                removeCallbacks(hold);
            }
            // After a long press the rest of the gesture is swallowed.
            if (held) {
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    held = false;
                }
                return true;
            }
            if (action == MotionEvent.ACTION_MOVE && !horizontal && !multiple) {
                // Once vertical is set, it stays set for the gesture and rules out a page swipe.
                if (Math.abs(dy) > slop && Math.abs(dy) > Math.abs(dx)) vertical = true;
                // Once a horizontal swipe is recognized, children get a cancel and the
                // parent may no longer intercept.
                if (!vertical && Math.abs(dx) > MatchArchiveView.dp(getContext(), 40.0F)
                        && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    horizontal = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
            if (action == MotionEvent.ACTION_UP && horizontal) {
                // No paging after a multi-finger gesture.
                if (!multiple && Math.abs(dx) > MatchArchiveView.dp(getContext(), 40.0F)
                        && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    changeStatisticsPage(dx < 0 ? 1 : -1);
                }
                horizontal = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            }
            if (action == MotionEvent.ACTION_CANCEL) {
                // After a recognized swipe the children have already had a cancel, so this one is
                // not forwarded again.
                boolean consumed = horizontal;
                horizontal = false;
                multiple = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return consumed || super.dispatchTouchEvent(event);
            }
            // While swiping horizontally, events are consumed here and never reach the ScrollView,
            // so it cannot scroll vertically at the same time.
            return horizontal || super.dispatchTouchEvent(event);
        }
    }

    private static final class ComparisonDirection extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path ray = new Path();
        private final boolean right;

        ComparisonDirection(Context context, boolean right) {
            super(context);
            this.right = right;
            setTag(right ? "player-comparison-decoration:right"
                    : "player-comparison-decoration:left");
            // This is a pure decoration: it is hidden from accessibility and takes no touch or
            // focus.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            setClickable(false);
            setFocusable(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float center = getHeight() / 2f;
            // The ray's wide end is at most 1 dp to each side of center and never more than a
            // quarter of the height.
            float halfWidth = Math.min(MatchArchiveView.dp(getContext(), 1.0F), getHeight() / 4f);
            // Returns before canvas.save, so there is no save to balance.
            if (width <= 0) return;
            int save = canvas.save();
            // Mirroring makes the right-hand ray point the opposite way while reusing the same
            // path.
            if (right) {
                canvas.translate(width, 0);
                canvas.scale(-1, 1);
            }
            // The gradient is fully transparent at the tip (x = 0) and partly opaque at the wide
            // end.
            paint.setShader(new LinearGradient(0, center, width, center,
                    new int[]{0x00aebbb2, 0x88aebbb2}, null, Shader.TileMode.CLAMP));
            ray.reset();
            ray.moveTo(0, center);
            ray.lineTo(width, center - halfWidth);
            ray.lineTo(width, center + halfWidth);
            ray.close();
            canvas.drawPath(ray, paint);
            canvas.restoreToCount(save);
        }
    }
}
