/*
 * Carries out one request from the launching Intent's "operation" extra, then finishes at once.
 * The request either covers the screen with an overlay window that swallows touches, or sends a
 * media key press to the active player. The overlay is built from the application context and
 * added through a WindowManager stored on PanelApplication, so it outlives this activity. Its
 * touch listener collects each stroke's points and removes the overlay when isUnlockGesture
 * accepts them.
 */
package me.pelmevex.hipanel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class DA extends Activity {

    /**
     * 禁止屏幕触摸
     * <br>注意，该方法需要“显示在其他应用上层”权限
     */
    private void blockTouch() {
        PanelApplication application = (PanelApplication) getApplicationContext();

        // The manager is cached on the application object, not on the activity, so the listener
        // can still remove the overlay after this activity has finished.
        if (application.windowManager == null) {
            application.windowManager = (WindowManager) application.getSystemService(WINDOW_SERVICE);
        }
        // Overlay permission is granted at install below Android 6.0, so only newer versions check
        // it; without it the user is sent to the settings page and no view is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
            // 无“悬浮窗”权限就跳转到应用授权页面，并提示一下
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
            startActivity(i);
            Toast.makeText(application, "此功能需要在其他应用上层显示的权限，请先授权。", Toast.LENGTH_SHORT).show();
        } else {
            // 有“悬浮窗”权限或者低于安卓6.0就执行禁止触摸
            try {
                application.windowManager.addView(createOverlayView(), createOverlayParams());
                Toast.makeText(getApplicationContext(), "已禁止触摸", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // A failed addView is reported only in a toast and the log.
                Toast.makeText(application, "无浮窗权限", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /*屏幕解锁手势匹配：存放屏幕触点 -> 取四角 -> 取宽高较小者 -> 中心点重合度来检测解锁屏幕的手势（✕）*/
    private boolean isUnlockGesture(List<Point> traces) {
        // Fewer than four samples, such as a short tap, are rejected.
        if (traces.size() < 4) {
            return false;
        }

        // 取四角
        Point lt = traces.get(0), rb = lt, tr = lt, bl = lt;
        // Strict comparisons keep the earliest point on ties: lt ends with the smallest x, rb the
        // largest x, tr the smallest y and bl the largest y.
        for (Point tp : traces) {
            if (tp.x < lt.x) {
                lt = tp;
            }
            if (tp.x > rb.x) {
                rb = tp;
            }
            if (tp.y < tr.y) {
                tr = tp;
            }
            if (tp.y > bl.y) {
                bl = tp;
            }
        }

        // 中心点及重合度
        Point ltrb = new Point((lt.x + rb.x) / 2, (lt.y + rb.y) / 2);
        Point trbl = new Point((tr.x + bl.x) / 2, (tr.y + bl.y) / 2);
        int xx2 = (ltrb.x - trbl.x) * (ltrb.x - trbl.x);
        int yy2 = (ltrb.y - trbl.y) * (ltrb.y - trbl.y);
        int dist_center_cross = xx2 + yy2;

        // 宽高较小者
        int w = rb.x - lt.x;
        int h = bl.y - tr.y;
        int min_len = Math.min(w, h);

        // 判断
        double tolerant = min_len * 0.3;
        // Accepts when the vertical extremes share nearly one x, the horizontal extremes share
        // nearly one y and both midpoints nearly coincide, each within 30% of the smaller span.
        // Example: (0,50),(50,0),(100,50),(50,100) gives midpoints (50,50) twice and a tolerance
        // of 30, with all three gaps at 0, so it returns true.
        return Math.abs(tr.x - bl.x) < tolerant
                && Math.abs(lt.y - rb.y) < tolerant
                && Math.sqrt(dist_center_cross) < tolerant;
    }

    // 获取悬浮窗视图
    private View createOverlayView() {
        View floatView = new View(getApplicationContext());
        floatView.setOnTouchListener(new View.OnTouchListener() {
            List<Point> touchPoints;
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // ACTION_DOWN starts a fresh list, reusing the old one, ACTION_MOVE appends to it
                // and ACTION_UP judges the whole stroke.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (null == touchPoints) {
                            touchPoints = new ArrayList<Point>();
                        } else {
                            touchPoints.clear();
                        }
                        touchPoints.add(new Point((int) event.getX(), (int) event.getY()));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        touchPoints.add(new Point((int) event.getX(), (int) event.getY()));
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isUnlockGesture(touchPoints)) {
                            PanelApplication application = (PanelApplication) getApplicationContext();
                            // v is the overlay itself, so removing it through the manager that
                            // added it lifts the block.
                            application.windowManager.removeView(v);
                            Toast.makeText(getApplicationContext(), "已允许触摸", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                // Returning true consumes every event, so no touch reaches the apps underneath.
                return true;
            }
        });
        return floatView;
    }

    // 获取其他应用上层视图的window参数
    private WindowManager.LayoutParams createOverlayParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From Android 8.0, the first level above N_MR1, app overlays must use
        // TYPE_APPLICATION_OVERLAY.
        params.type = Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.TRANSLUCENT;
        // FLAG_NOT_FOCUSABLE leaves key input to other windows, while touches still land on this
        // view.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        return params;
    }

    /**
     * 向正在播放的应用发送媒体键事件
     *
     * @param key 上一曲/播放暂停/下一曲
     */
    public void sendMediaKey(String key) {
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (null == am) {
                return;
            }

            KeyEvent downEvent = null;
            KeyEvent upEvent = null;
            // Both events share one key code, so the player sees a full press and release.
            switch (key) {
                case "播放暂停":
                    downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    break;
                case "下一曲":
                    downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
                    upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT);
                    break;
                case "上一曲":
                    downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    upEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    break;
            }
            // 发送媒体键事件（先按下 随后弹起）
            am.dispatchMediaKeyEvent(downEvent);
            am.dispatchMediaKeyEvent(upEvent);
        } catch (Exception e) {
            // Errors are only printed, so onCreate still reaches finish().
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String operation = intent.getStringExtra("operation");
        if ("禁止触摸".equals(operation)) {
            blockTouch();
        } else {
            sendMediaKey(operation);
        }

        // The overlay, if added, stays after finishing because it belongs to the application
        // context.
        finish();
    }
}
