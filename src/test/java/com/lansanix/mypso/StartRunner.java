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
 * acceptLegalTermsCheck or android:button1), back. After each step it follows the activities the
 * app starts, then prints the screen and its visible texts and writes target/start-N-Screen.png.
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
                    driver.current().onBackPressed();
                } else if (step.startsWith("click:")) {
                    click(step.substring("click:".length()));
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
