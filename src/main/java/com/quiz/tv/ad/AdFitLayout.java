/*
 * Lays out each visible child inside a rectangle inset by a fixed margin, shrinking it uniformly
 * to fit and centring it, but never enlarging it. onMeasure measures children with AT_MOST against
 * the inset size and always takes the full size offered. onLayout then computes one scale per
 * child from its measured size. It applies that scale through the view's scale properties around
 * the child's centre, so the layout box keeps its unscaled size.
 */
package com.quiz.tv.ad;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 广告内容容器：在「安全矩形」内对子广告做等比缩放并居中。
 *
 * 子视图以 AT_MOST 测量，超出安全区时按比例缩小，从不放大。
 */
public class AdFitLayout extends FrameLayout {
    /** 四周的安全边距（px）。 */
    private final int safeMargin;

    public AdFitLayout(Context context) {
        this(context, 8);
    }

    public AdFitLayout(Context context, int safeMarginDp) {
        super(context);
        // Converted from dp to px once; at density 2, 8 dp becomes 16 px, which removes 32 px from
        // each axis.
        safeMargin = (int) (context.getResources().getDisplayMetrics().density * safeMarginDp);
        setClipChildren(true);
        setClipToPadding(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pw = MeasureSpec.getSize(widthMeasureSpec);
        int ph = MeasureSpec.getSize(heightMeasureSpec);
        int availW = Math.max(0, pw - safeMargin * 2);
        int availH = Math.max(0, ph - safeMargin * 2);
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() != VISIBLE) continue;
            // AT_MOST 迫使子树暴露真实 wrap_content 尺寸，再由 onLayout 缩放
            c.measure(
                MeasureSpec.makeMeasureSpec(availW, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(availH, MeasureSpec.AT_MOST));
        }
        // The children's sizes play no part here: this view is always exactly as large as the
        // sizes in the incoming specs.
        setMeasuredDimension(pw, ph);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pw = r - l;
        int ph = b - t;
        int availW = Math.max(0, pw - safeMargin * 2);
        int availH = Math.max(0, ph - safeMargin * 2);
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() != VISIBLE) continue;
            int bw = c.getMeasuredWidth();
            int bh = c.getMeasuredHeight();
            // A zero-sized child, or no room left after the margins, falls back to filling the
            // whole frame with no scaling applied.
            if (bw <= 0 || bh <= 0 || availW <= 0 || availH <= 0) {
                c.layout(0, 0, pw, ph);
                continue;
            }
            // Example: with 300x100 available, a 600x100 child gets min(0.5, 1.0) = 0.5, while a
            // 200x50 child gets min(1.5, 2.0) = 1.5, which is clamped to 1.
            float s = Math.min(availW / (float) bw, availH / (float) bh);
            if (s > 1f) s = 1f;
            if (s <= 0f) s = 1f;
            int cx = safeMargin + availW / 2;
            int cy = safeMargin + availH / 2;
            c.setPivotX(bw / 2f);
            c.setPivotY(bh / 2f);
            c.setScaleX(s);
            c.setScaleY(s);
            // The box keeps its measured size and is centred on the inset area; scaling about its
            // own centre then shrinks it visually around that same point.
            c.layout(cx - bw / 2, cy - bh / 2, cx - bw / 2 + bw, cy - bh / 2 + bh);
        }
    }
}
