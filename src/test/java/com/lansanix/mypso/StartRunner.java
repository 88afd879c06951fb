package com.lansanix.mypso;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.webkit.WebView;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import stubserver.StubServer;

/**
 * The README's start command: starts the stand-in server, then runs the steps of the system
 * property "steps" (default "launch") against the app, one process, state kept between steps:
 * launch (tap the app's icon), click:ID (tap the view or dialog button with that id name, e.g.
 * acceptLegalTermsCheck or android:button1), tap:TEXT[#N] (the list row or view showing that text,
 * or its N-th one; tap: alone touches the middle of the topmost window), item:N (entry N of the list or spinner on screen), touch:ID@X,Y, swipe[:ID]
 * (the pager on screen, or that one, to its next page), camera (answers the last camera intent
 * with a picture), back (to the dialog on top, if any). After each step it follows the activities
 * the app starts, then prints the screen and its visible texts and writes
 * target/start-N-Screen.png.
 * Not part of the test run (pom excludes it); run with -Dtest=StartRunner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {
    private final AppDriver driver = new AppDriver();
    private Intent camera;
    private Toast lastToast;

    @Test
    public void run() throws Exception {
        StubServer server = AppDriver.startServer();
        try {
            int n = 0;
            for (String step : System.getProperty("steps", "launch").split(",(?=[a-z]+(:|,|$))")) {
                System.out.println("== step " + (++n) + ": " + step);
                if (step.equals("launch")) {
                    driver.launch();
                } else if (step.equals("back")) {
                    back();
                } else if (step.startsWith("click:")) {
                    click(step.substring("click:".length()));
                } else if (step.startsWith("tap:")) {
                    tap(step.substring("tap:".length()));
                } else if (step.equals("swipe")) {
                    swipe((ViewPager) find(v -> v instanceof ViewPager, "pager"));
                } else if (step.startsWith("item:")) {
                    item(Integer.parseInt(step.substring("item:".length())));
                } else if (step.startsWith("touch:")) {
                    touch(step.substring("touch:".length()));
                } else if (step.startsWith("swipe:")) {
                    swipe((ViewPager) view(step.substring("swipe:".length())));
                } else if (step.equals("camera")) {
                    driver.answerCamera(camera, 32, 32);
                } else {
                    throw new IllegalArgumentException("unknown step " + step);
                }
                for (Intent started : driver.settle(3000)) {
                    System.out.println("started: " + started);
                    camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction()) ? started : camera;
                }
                show(n);
            }
        } finally {
            server.stop();
        }
    }

    private View view(String idName) {
        return driver.current().findViewById(driver.current().getResources().getIdentifier(idName, "id", driver.current().getPackageName()));
    }

    private void click(String idName) {
        String pkg = idName.startsWith("android:") ? "android" : driver.current().getPackageName();
        int id = driver.current().getResources().getIdentifier(idName.replace("android:", ""), "id", pkg);
        tapView(find(v -> v.getId() == id, idName), idName);
    }

    /** A finger's tap: a view that is not enabled takes none. */
    private static void tapView(View v, String what) {
        if (v.isEnabled()) {
            v.performClick();
        } else {
            System.out.println("disabled: " + what + ", the tap does nothing");
        }
    }

    /** Back goes to the topmost dialog showing, else to the activity. */
    private void back() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            top = d.isShowing() ? d : top;
        }
        if (top != null) {
            top.onBackPressed();
        } else {
            driver.current().onBackPressed();
        }
    }

    /** Taps the text (TEXT#N: its N-th one on screen): a list's row as its item, else the clickable view showing it. */
    private void tap(String text) {
        if (text.isEmpty()) {
            // no text: a touch in the middle of the topmost window (a help overlay)
            List<View> roots = roots();
            View top = roots.get(roots.size() - 1);
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                top.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, top.getWidth() / 2f, top.getHeight() / 2f, 0));
            }
            return;
        }
        String[] spec = text.split("#", 2);
        List<View> found = findAll(x -> x instanceof TextView && ((TextView) x).getText().toString().equals(spec[0]));
        int n = spec.length > 1 ? Integer.parseInt(spec[1]) : 1;
        if (found.size() < n) {
            throw new IllegalArgumentException("no view with text " + text + " shown");
        }
        View v = found.get(n - 1);
        while (!(v.getParent() instanceof AdapterView) && !v.isClickable()) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof AdapterView && v.isEnabled()) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            tapView(v, text);
        }
    }

    /** The first view on screen that matches, topmost window first. */
    private View find(Predicate<View> match, String what) {
        List<View> found = findAll(match);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no view " + what + " shown");
        }
        return found.get(0);
    }

    /** The views on screen that match, topmost window first, in screen order within a window. */
    private List<View> findAll(Predicate<View> match) {
        List<View> roots = roots();
        List<View> found = new ArrayList<>();
        for (int i = roots.size() - 1; i >= 0; i--) {
            collect(roots.get(i), match, found);
        }
        return found;
    }

    private static View find(View root, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        collect(root, match, found);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void collect(View v, Predicate<View> match, List<View> found) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (match.test(v)) {
            found.add(v);
            return;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), match, found);
        }
    }

    /** Picks entry n of the first list or spinner on screen, as a tap on it does. */
    private void item(int n) {
        for (View root : roots()) {
            AdapterView<?> list = adapterView(root);
            if (list instanceof AbsSpinner) {
                list.setSelection(n);
                return;
            } else if (list != null) {
                list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
                return;
            }
        }
        throw new IllegalArgumentException("no list shown");
    }

    private static AdapterView<?> adapterView(View v) {
        if (v instanceof AdapterView && v.isShown()) {
            return (AdapterView<?>) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AdapterView<?> found = adapterView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** touch:ID@X,Y touches the view at X,Y given as fractions of its width and height. */
    private void touch(String spec) {
        String[] parts = spec.split("[@,]");
        View v = view(parts[0]);
        float x = v.getWidth() * Float.parseFloat(parts[1]), y = v.getHeight() * Float.parseFloat(parts[2]);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Moves the pager to its next page as a fling does: a smooth scroll, which show() draws until it settles. */
    private static void swipe(ViewPager pager) {
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    /** The windows on screen, bottom first: the activity's, then each dialog showing. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(driver.current().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // a dialog shown again (its fragment restarted) is listed once more
            if (d.isShowing() && !roots.contains(d.getWindow().getDecorView())) {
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
        // Frames 16 ms apart, as the device draws them while a pager scrolls to its page
        for (int i = 0; i < 100 && find(decor, v -> v instanceof ViewPager
                && v.getScrollX() != ((ViewPager) v).getCurrentItem() * v.getWidth()) != null; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
        // Robolectric runs view animations without drawing them, so a view removed while it
        // animated out (a fragment replaced) would stay drawn; on the device its animation is over
        clearDisappearingChildren(decor);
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
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void clearDisappearingChildren(View v) {
        if (v instanceof ViewGroup) {
            ((ViewGroup) v).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clearDisappearingChildren(((ViewGroup) v).getChildAt(i));
            }
        }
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
