/*
 * Lays out an email view and a plan view side by side in one row. The plan is measured first at
 * its natural width, and the email gets only the width left after the plan and the gap, so a long
 * email shrinks rather than the plan. With center set the pair is centered horizontally; otherwise
 * it starts at the left edge.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class AccountIdentityRow extends ViewGroup {
    private final View email;
    private final View plan;
    private final int gap;
    private final boolean center;

    AccountIdentityRow(Context context, View email, View plan, int gap) {
        this(context, email, plan, gap, false);
    }

    AccountIdentityRow(Context context, View email, View plan, int gap, boolean center) {
        super(context);
        this.email = email;
        this.plan = plan;
        this.gap = gap;
        this.center = center;
        addView(email);
        addView(plan);
    }

    /**
     * Takes the incoming sizes as its own whatever the spec mode, and forces both children to the
     * full height. A GONE plan reserves no width or gap. For example, width 300, plan 80 and gap 8
     * leave the email at most 212.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int exactHeight = View.MeasureSpec.makeMeasureSpec(height,
                View.MeasureSpec.EXACTLY);
        plan.measure(View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.AT_MOST), exactHeight);
        int reserved = plan.getVisibility() == View.GONE ? 0
                : plan.getMeasuredWidth() + gap;
        email.measure(View.MeasureSpec.makeMeasureSpec(
                Math.max(0, width - reserved), View.MeasureSpec.AT_MOST),
                exactHeight);
        setMeasuredDimension(width, height);
    }

    /**
     * The centered start is clamped at 0, so an overflowing pair stays left-aligned. For example,
     * width 300, email 150 and plan 60 with gap 8 give (300 - 150 - 68) / 2 = 41.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int emailWidth = email.getMeasuredWidth();
        int planWidth = plan.getVisibility() == View.GONE ? 0
                : gap + plan.getMeasuredWidth();
        int start = center
                ? Math.max(0, (right - left - emailWidth - planWidth) / 2) : 0;
        email.layout(start, 0, start + emailWidth, bottom - top);
        if (plan.getVisibility() != View.GONE) {
            int planStart = start + emailWidth + gap;
            plan.layout(planStart, 0, planStart + plan.getMeasuredWidth(),
                    bottom - top);
        }
    }
}
