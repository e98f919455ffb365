/*
 * A scrolling text view for the privacy policy (or any long text shown in a dialog). On TV it is a
 * TvScrollView, so D-pad up/down pages through it, and the text is set larger for reading from a
 * distance. The dark surface behind the text keeps it readable whatever the dialog theme is.
 */
package com.quiz.tv;

import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

/** 隐私政策等长文本的滚动视图。 */
public final class PrivacyPolicyView {

    private PrivacyPolicyView() {}

    public static ScrollView build(Context ctx, String text, boolean tv) {
        ScrollView sv = tv ? new TvScrollView(ctx) : new ScrollView(ctx);
        sv.setBackgroundColor(Design.SURFACE);
        TextView t = new TextView(ctx);
        t.setText(text);
        // 电视远看，取大档字号（Design 的 tv 参数取的是小档）
        t.setTextSize(Design.fsLabel(!tv));
        t.setTextColor(Design.TEXT_SECONDARY);
        t.setLineSpacing(0f, 1.35f);
        int p = Design.dp(ctx, Design.cardPad(true));
        t.setPadding(p, p, p, p);
        sv.addView(t);
        return sv;
    }
}
