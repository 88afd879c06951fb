package com.lansanix.mypso.utils.blur;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lansanix.mypso.R;

/**
 * Dialog shown over a blurred picture of the activity's screen. While the dialog is up, a
 * snapshot of the screen, shrunk by getDownScaleFactor and box blurred by getBlurRadius (dimmed
 * when isDimmingEnable), lies over the activity's views; the action bar is left sharp unless
 * isActionBarBlurred.
 */
public abstract class SupportBlurDialogFragment extends DialogFragment {

    private ImageView blurredBackground;

    protected abstract boolean isActionBarBlurred();

    protected abstract boolean isDimmingEnable();

    protected abstract float getDownScaleFactor();

    protected abstract int getBlurRadius();

    @Override
    public void onStart() {
        if (blurredBackground == null) {
            addBlurredBackground();
        }
        super.onStart();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        removeBlurredBackground();
    }

    @Override
    public void onDestroyView() {
        removeBlurredBackground();
        super.onDestroyView();
    }

    private void addBlurredBackground() {
        ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
        // Without the action bar the picture starts where the content starts.
        int top = 0;
        if (!isActionBarBlurred()) {
            int[] location = new int[2];
            decorView.findViewById(android.R.id.content).getLocationInWindow(location);
            top = location[1];
        }
        int height = decorView.getHeight() - top;
        float factor = getDownScaleFactor();
        int scaledWidth = (int) (decorView.getWidth() / factor);
        int scaledHeight = (int) (height / factor);
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / factor, 1f / factor);
        canvas.translate(0, -top);
        decorView.draw(canvas);
        boxBlur(bitmap, getBlurRadius());
        if (isDimmingEnable()) {
            canvas.drawColor(getResources().getColor(R.color.app_black_transparent_color40));
        }

        blurredBackground = new ImageView(getActivity());
        blurredBackground.setScaleType(ImageView.ScaleType.FIT_XY);
        blurredBackground.setImageBitmap(bitmap);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.topMargin = top;
        decorView.addView(blurredBackground, params);
    }

    private void removeBlurredBackground() {
        if (blurredBackground != null) {
            ((ViewGroup) blurredBackground.getParent()).removeView(blurredBackground);
            blurredBackground = null;
        }
    }

    /**
     * Replaces each pixel by the mean of the pixels within radius of it, first along the rows and
     * then along the columns; the edge pixels stand in for those outside the picture.
     */
    private static void boxBlur(Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] blurred = new int[pixels.length];
        blurLines(pixels, blurred, width, height, 1, width, radius);
        blurLines(blurred, pixels, height, width, width, 1, radius);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Blurs lineCount lines of length pixels each; step is the distance between neighbours of a
     * line, lineStep between the starts of lines.
     */
    private static void blurLines(int[] in, int[] out, int length, int lineCount, int step, int lineStep, int radius) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lineCount; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
