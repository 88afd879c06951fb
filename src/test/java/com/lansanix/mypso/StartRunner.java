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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The README's start command: starts the stand-in server, then runs the steps of the system
 * property "steps" (default "launch") against the app, one process, state kept between steps:
 * launch (tap the app's icon), click:ID (tap the view or dialog button with that id name, e.g.
 * acceptLegalTermsCheck or android:button1), tap:TEXT (the view showing that text), touch:ID@X,Y,
 * swipe:ID (a pager to its next page), camera (answers the last camera intent with a picture),
 * back. After each step it follows the activities the app starts, then prints the screen and its
 * visible texts and writes target/start-N-Screen.png.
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
                    driver.current().onBackPressed();
                } else if (step.startsWith("click:")) {
                    click(step.substring("click:".length()));
                } else if (step.startsWith("tap:")) {
                    tap(step.substring("tap:".length()));
                } else if (step.startsWith("touch:")) {
                    touch(step.substring("touch:".length()));
                } else if (step.startsWith("swipe:")) {
                    ViewPager pager = (ViewPager) view(step.substring("swipe:".length()));
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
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

    /** Taps the shown view whose text is TEXT, or with TEXT#N its N-th one in screen order. */
    private void tap(String text) {
        String[] spec = text.split("#", 2);
        List<View> found = new ArrayList<>();
        for (View root : roots()) {
            collect(root, spec[0], found);
        }
        int n = spec.length > 1 ? Integer.parseInt(spec[1]) : 1;
        if (found.size() < n) {
            throw new IllegalArgumentException("no view with text " + text + " shown");
        }
        View target = found.get(n - 1);
        if (target.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else {
            target.performClick();
        }
    }

    private static void collect(View v, String text, List<View> found) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            // a label inside a clickable widget (a tracking button) or a list row taps that
            View target = v;
            while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
                target = (View) target.getParent();
            }
            found.add(target);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), text, found);
            }
        }
    }

    /** touch:ID@X,Y touches the view at X,Y given as fractions of its width and height. */
    private void touch(String spec) {
        String[] parts = spec.split("[@,]");
        View v = view(parts[0]);
        float x = v.getWidth() * Float.parseFloat(parts[1]), y = v.getHeight() * Float.parseFloat(parts[2]);
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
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
        for (View root : roots) {
            endExitAnimations(root);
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

    /**
     * Robolectric draws no frames, so a view sliding out (a replaced fragment's) would stay on
     * screen; a device's frames would have ended its animation by now.
     */
    private static void endExitAnimations(View v) {
        if (v instanceof ViewGroup) {
            ((ViewGroup) v).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                endExitAnimations(((ViewGroup) v).getChildAt(i));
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
