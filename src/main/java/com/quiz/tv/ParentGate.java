/*
 * The parent password gate: a dialog with a number-password field, shown every time it is asked
 * for. The right password closes it and runs the callback; a wrong or empty entry shows a toast
 * and keeps the dialog open (the positive button's click is replaced after show(), so the dialog
 * does not close by itself). When no password has been set yet, the entry becomes the password
 * (4 to 8 digits, as ParentPassword.set checks) and is then approved.
 */
package com.quiz.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

/** 家长密码验证弹窗。 */
public final class ParentGate {

    private static final String TAG = "QuizGuard";

    public interface Approved { void onApproved(); }

    private ParentGate() {}

    public static void verifyAlways(final Activity act, String title, String message, final Approved cb) {
        try {
            final boolean isSet = ParentPassword.isSet(act);
            final EditText in = new EditText(act);
            in.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            in.setHint(isSet ? "请输入家长密码" : "尚未设置：输入 4–8 位数字作为家长密码");
            FrameLayout box = new FrameLayout(act);
            int p = Design.dp(act, 20);
            box.setPadding(p, Design.dp(act, 8), p, 0);
            box.addView(in);
            final AlertDialog d = new AlertDialog.Builder(act)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(box)
                    .setPositiveButton("确定", null)
                    .setNegativeButton("取消", null)
                    .show();
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                String s = in.getText().toString().trim();
                if (s.isEmpty()) { toast(act, "请输入家长密码"); return; }
                if (isSet && !ParentPassword.verify(act, s)) { toast(act, "密码错误"); in.setText(""); return; }
                if (!isSet) {
                    // 首次使用：本次输入即设为家长密码
                    if (!ParentPassword.set(act, s)) { toast(act, "密码需为 4–8 位数字"); return; }
                    toast(act, "家长密码已设置，请牢记");
                }
                d.dismiss();
                cb.onApproved();
            }});
        } catch (Throwable t) { Log.w(TAG, "家长验证弹窗失败", t); }
    }

    private static void toast(Activity act, String s) {
        try { Toast.makeText(act, s, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
    }
}
