// The start: does the host's part of running the app under Robolectric (the host stands in for Android).
// It launches the manifest's launcher activity, replays the user's steps from a file (-Dsteps), plays the
// activity manager and prints what the screen shows after each step, with a PNG of it in -Dout.
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Launcher {
    /** Thrown instead of ending the JVM when the app calls System.exit. */
    public static class ExitTrap extends SecurityException {
        public final int status;

        ExitTrap(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    public final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private File out;
    private int toasts;

    /** Makes System.exit throw ExitTrap; System.setSecurityManager(null) ends that. */
    @SuppressWarnings("removal")
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrap(status);
            }
        });
    }

    @Test
    public void run() throws Exception {
        out = new File(System.getProperty("out", "target/run"));
        out.mkdirs();
        String steps = System.getProperty("steps");
        List<String> lines = steps == null ? List.of() : Files.readAllLines(new File(steps).toPath());
        trapExit();
        stubs.tuner.TunerDevice.plugIn();
        stubs.server.Server.start();
        try {
            launch(null);
            show(0, "start");
            int n = 0;
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                step(line);
                show(++n, line);
            }
        } catch (ExitTrap e) {
            System.out.println("== the app called " + e.getMessage() + ": the run ends");
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Starts the launcher activity (intent null) or the one the intent names, on top of the stack. */
    public Activity launch(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        if (intent == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.push(c);
        return c.get();
    }

    public Activity top() {
        return stack.peek().get();
    }

    /** Plays the activity manager: starts what the app asked for and resumes the previous one on finish(). */
    public void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            idle(0);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                ComponentName cn = next.getComponent();
                if (cn != null && cn.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    launch(next);
                } else {
                    System.out.println("   foreign intent: " + next.getAction() + " " + next.getType() + " " + next.getData());
                }
                continue;
            }
            if (!stack.isEmpty() && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (stack.isEmpty()) {
                    return;
                }
                stack.peek().restart().resume();
                continue;
            }
            return;
        }
    }

    /** Lets background threads run for ms and the main looper handle what they posted. */
    public static void idle(long ms) throws InterruptedException {
        long start = System.currentTimeMillis(), done = 0;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (ms > 0) {
                Thread.sleep(20);
                // the main looper's clock keeps pace with the real one, ms in all
                long now = Math.min(ms, System.currentTimeMillis() - start);
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - done));
                done = now;
            }
        } while (done < ms);
    }

    /**
     * One step: tap X, type X text, swipe LIST ROW, touch X Y, touch X Y X2 Y2 (a drag), key NAME, back, wait MS.
     * X is an id name, a text or a description.
     */
    public void step(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "tap":
                tap(find(line.substring(4).trim()));
                break;
            case "type":
                ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "swipe":
                swipe((AdapterView<?>) find(w[1]), Integer.parseInt(w[2]));
                break;
            case "touch":
                String[] xy = line.substring(6).trim().split("\\s+");
                float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
                touch(window(), x, y, xy.length > 3 ? Float.parseFloat(xy[2]) : x, xy.length > 3 ? Float.parseFloat(xy[3]) : y);
                break;
            case "key":
                int code = KeyEvent.class.getField("KEYCODE_" + w[1]).getInt(null);
                window().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                window().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "back":
                PopupWindow p = popup();
                Dialog d = dialog();
                if (p != null) {
                    p.dismiss();
                } else if (d != null) {
                    d.onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "wait":
                idle(Long.parseLong(w[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        settle();
    }

    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** A showing popup window, such as a Spinner's drop-down list, or null. */
    public static PopupWindow popup() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    /** The window on top: a showing popup, else a showing dialog, else the top activity. */
    public View window() {
        PopupWindow p = popup();
        if (p != null) {
            return p.getContentView().getRootView();
        }
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    public View find(String what) {
        View root = window();
        int id = root.getResources().getIdentifier(what, "id", RuntimeEnvironment.getApplication().getPackageName());
        View v = id != 0 ? root.findViewById(id) : null;
        if (v == null) {
            v = findText(root, what);
        }
        if (v == null) {
            throw new IllegalArgumentException("nothing shown matches: " + what);
        }
        return v;
    }

    private static View findText(View v, String what) {
        if (!v.isShown()) {
            return null;
        }
        CharSequence t = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (t != null && t.toString().trim().equals(what)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), what);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** A tap: the view's own click, else the row click of the list it sits in, else the nearest clickable parent. */
    public static void tap(View v) {
        for (View c = v; c != null; ) {
            ViewParent p = c.getParent();
            if (c.isClickable() || c.hasOnClickListeners()) {
                c.performClick();
                return;
            }
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
            c = p instanceof View ? (View) p : null;
        }
        v.performClick();
    }

    /** Drags a list row from its right part to the left, as a finger does. */
    public static void swipe(AdapterView<?> list, int row) {
        View r = list.getChildAt(row - list.getFirstVisiblePosition());
        float y = r.getTop() + r.getHeight() / 2f;
        touch(list, list.getWidth() * 0.8f, y, list.getWidth() * 0.2f, y);
    }

    /** A touch at (x, y) in the view that moves to (x2, y2) in five steps before it lifts. */
    public static void touch(View target, float x, float y, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 5, y + (y2 - y) * i / 5, 0));
        }
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Prints the visible texts, new toasts, a showing dialog and popup, and saves a PNG of the screen. */
    public void show(int n, String what) throws Exception {
        System.out.println("== step " + n + ": " + what);
        if (stack.isEmpty()) {
            System.out.println("   no activity left");
            return;
        }
        System.out.println("   screen " + top().getClass().getSimpleName() + ": " + texts(top().getWindow().getDecorView(), new StringBuilder()));
        for (int i = toasts; i < ShadowToast.shownToastCount(); i++) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        toasts = ShadowToast.shownToastCount();
        Dialog d = dialog();
        if (d != null) {
            System.out.println("   dialog: " + texts(d.getWindow().getDecorView(), new StringBuilder()));
        }
        PopupWindow p = popup();
        if (p != null) {
            System.out.println("   popup: " + texts(p.getContentView(), new StringBuilder()));
        }
        File png = new File(out, String.format("step%02d.png", n));
        try (FileOutputStream f = new FileOutputStream(png)) {
            screen(top(), d, p).compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("   png: " + png);
    }

    public static StringBuilder texts(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return sb;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
        return sb;
    }

    /** The activity's window with a showing dialog drawn over its centre and a showing popup at its place. */
    public static Bitmap screen(Activity a, Dialog d, PopupWindow p) {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        if (p != null) {
            View pv = p.getContentView().getRootView();
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) pv.getLayoutParams();
            c.setMatrix(null);
            c.translate(lp.x, lp.y);
            pv.draw(c);
        }
        return b;
    }
}
