package com.lansanix.mypso;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.webkit.WebView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The README's start command: starts the stand-in server, then runs the steps of the system
 * property "steps" (default "launch") against the app, one process, state kept between steps:
 * launch (tap the app's icon), click:ID (tap the view or dialog button with that id name, e.g.
 * acceptLegalTermsCheck or android:button1), tap:TEXT (tap the view showing that text; tap: alone
 * touches the middle of the topmost window), swipe (the pager shown on to its next page), back.
 * After each step it follows the activities the app starts, then prints the screen and its
 * visible texts and writes target/start-N-Screen.png. Not part of the test run (pom excludes it); run with -Dtest=StartRunner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {
    private final AppDriver driver = new AppDriver();

    @Test
    public void run() throws Exception {
        StubServer server = AppDriver.startServer();
        try {
            int n = 0;
            for (String step : System.getProperty("steps", "launch").split(",(?! )")) {
                System.out.println("== step " + (++n) + ": " + step);
                if (step.equals("launch")) {
                    driver.launch();
                } else if (step.equals("back")) {
                    driver.current().onBackPressed();
                } else if (step.startsWith("click:")) {
                    click(step.substring("click:".length()));
                } else if (step.startsWith("tap:")) {
                    tap(step.substring("tap:".length()));
                } else if (step.equals("swipe")) {
                    swipe(roots().get(roots().size() - 1));
                } else {
                    throw new IllegalArgumentException("unknown step " + step);
                }
                for (Intent started : driver.settle(3000)) {
                    System.out.println("started: " + started);
                }
                show(n);
            }
        } finally {
            server.stop();
        }
    }

    private void click(String idName) {
        String pkg = idName.startsWith("android:") ? "android" : driver.current().getPackageName();
        int id = driver.current().getResources().getIdentifier(idName.replace("android:", ""), "id", pkg);
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) {
                v.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no view " + idName + " shown");
    }

    /**
     * Taps the shown view with that text, topmost window first; "TEXT#n" taps the n-th of several
     * (from 1, in screen order). A list row is tapped through its list, else the view or its
     * nearest clickable parent is clicked. No text: a touch in the middle of the topmost window.
     */
    private void tap(String text) {
        String[] parts = text.split("#", 2);
        int n = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
        List<View> roots = roots();
        if (text.isEmpty()) {
            View top = roots.get(roots.size() - 1);
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(0, 0, action, top.getWidth() / 2f, top.getHeight() / 2f, 0);
                top.dispatchTouchEvent(event);
                event.recycle();
            }
            return;
        }
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> found = new ArrayList<>();
            find(roots.get(i), parts[0], found);
            if (found.size() >= n) {
                View v = found.get(n - 1);
                while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
                    v = (View) v.getParent();
                }
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                } else {
                    v.performClick();
                }
                return;
            }
        }
        throw new IllegalArgumentException("no view showing " + text);
    }

    /** Moves the first pager shown in the window one page on, as a finger swiping left does. */
    private static boolean swipe(View v) {
        if (v instanceof ViewPager && v.isShown()) {
            ViewPager pager = (ViewPager) v;
            // at once: Robolectric draws no frames, so a scrolling page would not settle
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (swipe(((ViewGroup) v).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static void find(View v, String text, List<View> found) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                find(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }

    /** The windows on screen, bottom first: the activity's, then each dialog showing. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(driver.current().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private void show(int n) throws Exception {
        Activity activity = driver.current();
        String screen = activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : "");
        System.out.println("screen: " + screen);
        List<View> roots = roots();
        View decor = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            if (root != decor) {
                System.out.println("dialog:");
            }
            printTexts(root);
            canvas.save();
            canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        File png = new File("target", "start-" + n + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + png.getPath());
    }

    private static void printTexts(View v) {
        // Robolectric's web view is not laid out: its page is printed from the data it got
        if (v instanceof WebView && v.isShown() && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
            System.out.println("  web page: " + Html.fromHtml(shadowOf((WebView) v).getLastLoadDataWithBaseURL().data).toString().trim().replaceAll("\\s+", " "));
        }
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof CompoundButton || v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String text = ((TextView) v).getText().toString();
            if (v instanceof CompoundButton) {
                text = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + text;
            } else if (v instanceof Button) {
                text = "[" + text + "]" + (v.isEnabled() ? "" : " (disabled)");
            }
            System.out.println("  " + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
