/*
 * Pairing confirmation shown on the TV. request runs on the LAN sync thread: it registers a
 * one-slot queue under a fresh key, starts this activity in a new task and waits up to 60 s for
 * the answer. Confirm or reject puts the answer in that queue; leaving the screen any other way
 * answers no, and the screen closes itself when the wait has run out. While it shows, the quiz
 * overlay is taken off screen so it cannot cover the dialog.
 */
package com.quiz.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** 手机配对确认弹窗：显示手机名称与 6 位配对码，家长选择确认 / 拒绝。 */
public class PairConfirmActivity extends Activity {

    private static final String TAG = "QuizGuard";
    private static final long WAIT_MS = 60000L;
    /** 等待中的请求：键 → 单格队列，弹窗点击时放入答案 */
    private static final Map<String, BlockingQueue<Boolean>> PENDING = new ConcurrentHashMap<String, BlockingQueue<Boolean>>();
    private static final AtomicInteger SEQ = new AtomicInteger();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String key;
    private boolean answered = false;

    /** 在网络线程调用：弹出确认页并阻塞等待家长选择，超时（60 秒）或失败返回 false。 */
    public static boolean request(Context ctx, String pid, String name, String sas) {
        String k = String.valueOf(SEQ.incrementAndGet());
        BlockingQueue<Boolean> q = new ArrayBlockingQueue<Boolean>(1);
        PENDING.put(k, q);
        try {
            ctx.startActivity(new Intent(ctx, PairConfirmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("gx_key", k).putExtra("gx_name", TextUtils.isEmpty(name) ? pid : name).putExtra("gx_sas", sas));
            Boolean ok = q.poll(WAIT_MS, TimeUnit.MILLISECONDS);
            Log.i(TAG, "配对确认结果: " + (ok == null ? "超时" : ok));
            return ok != null && ok;
        } catch (Throwable t) {
            Log.w(TAG, "配对确认失败", t);
            return false;
        } finally {
            PENDING.remove(k);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QuizService.suspendOverlayForDialog();
        key = getIntent().getStringExtra("gx_key");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(Design.BG);
        root.setMinimumWidth(Design.dp(this, 420));
        root.setPadding(Design.dp(this, 24), Design.dp(this, 16), Design.dp(this, 24), Design.dp(this, 16));
        setContentView(root);

        TVLayout.head(root, "手机请求配对");
        TVLayout.note(root, "手机：" + getIntent().getStringExtra("gx_name"), Design.TEXT_SECONDARY);
        TextView code = new TextView(this);
        code.setText(getIntent().getStringExtra("gx_sas"));
        code.setTextSize(44);
        code.setTextColor(Design.WARNING);
        code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        code.setLetterSpacing(0.2f);
        code.setGravity(Gravity.CENTER);
        root.addView(code);
        TVLayout.note(root, "请核对手机上显示的 6 位配对码，一致才确认。", Design.TEXT_TERTIARY);
        LinearLayout row = TVLayout.twoCols(root);
        TVLayout.action(this, row, "确认", R.drawable.ic_check, new Runnable() { public void run() { answer(true); } });
        TVLayout.action(this, row, "拒绝", R.drawable.ic_close, new Runnable() { public void run() { answer(false); } });
        // 等待已结束（request 已按超时返回）时自行关闭
        handler.postDelayed(new Runnable() { public void run() { finish(); } }, WAIT_MS);
    }

    @Override protected void onResume() {
        super.onResume();
        QuizService.suspendOverlayForDialog();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        // 未作答就关闭（返回键、超时）按拒绝处理
        deliver(false);
        QuizService.resumeOverlayAfterDialog();
    }

    private void answer(boolean ok) { deliver(ok); finish(); }

    private void deliver(boolean ok) {
        if (answered) return;
        answered = true;
        BlockingQueue<Boolean> q = key == null ? null : PENDING.get(key);
        if (q != null) q.offer(ok);
    }
}
