package com.lansanix.mypso;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.AbsSpinner;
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
import org.robolectric.shadows.ShadowLooper;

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
 * acceptLegalTermsCheck or android:button1), tap:TEXT (tap the list row or view showing that
 * text), item:N (entry N of the list or spinner on screen), swipe (to the next page of the pager on screen), back (to the dialog on top, if any).
 * After each step it follows the activities the app starts, then prints the screen and its visible
 * texts and writes target/start-N-Screen.png.
 * Not part of the test run (pom excludes it); run with -Dtest=StartRunner.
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
            for (String step : System.getProperty("steps", "launch").split(",")) {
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
                    ViewPager pager = (ViewPager) find(v -> v instanceof ViewPager, "pager");
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                } else if (step.startsWith("item:")) {
                    item(Integer.parseInt(step.substring("item:".length())));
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
        find(v -> v.getId() == id, idName).performClick();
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

    /** Taps the text: a list's row as its item, else the clickable view that shows it. */
    private void tap(String text) {
        View v = find(x -> x instanceof TextView && ((TextView) x).getText().toString().equals(text), text);
        while (!(v.getParent() instanceof AdapterView) && !v.isClickable()) {
            v = (View) v.getParent();
        }
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
    }

    /** The first view on screen that matches, topmost window first. */
    private View find(Predicate<View> match, String what) {
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = find(roots.get(i), match);
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view " + what + " shown");
    }

    private static View find(View v, Predicate<View> match) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (match.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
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
