/*
 * Draws a body figure with tappable markers for body parts, whose positions are stored as
 * fractions of the view size, and reports taps to a listener. The caller supplies the part list, a
 * photo map keyed by the hash of each part's album tag key, and a Type; onDraw and onTouchEvent
 * both read these fields. In Library mode only parts that have a photo get an album marker, and
 * taps on other parts are not reported. Tracking mode reports every tapped part and draws a dot
 * for the selection. The male or female coordinate set is chosen once, from the stored gender,
 * when the view is built.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lansanix.mypso.Constants;
import com.lansanix.mypso.R;
import com.lansanix.mypso.models.BodyPartSelectionModel;
import com.lansanix.mypso.models.PhotoModel;
import com.lansanix.mypso.models.Point;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class BodyHolder extends ImageView {
    public enum LPBodyOrientation {
        LPBodyOrientationBack,
        LPBodyOrientationFront
    }

    public enum LPBodyGender {
        LPBodyMale,
        LPBodyFemale
    }

    public enum Type {
        Library,
        Tracking,
    }

    public interface OnBodySelectionListener {
        void onBodyPartSelected(BodyPartSelectionModel bodyPartSelectionModel);
    }

    /**
     * Starts empty, so the touch and draw loops run with no markers until
     * setBodyPartSelectionModels supplies a list.
     */
    private ArrayList<BodyPartSelectionModel> bodyPartSelectionModels = new ArrayList<>();
    private Paint paint;
    private Paint redPaint;
    private Paint bitmapPaint;
    /**
     * The 15 dp padding also sizes the touch target in isPointInsideView. It is computed at field
     * initialisation, before init() applies it as view padding.
     */
    private final int padding = (int) Utils.pxFromDp(getContext(), 15);
    private LPBodyGender currentBodyGender = LPBodyGender.LPBodyMale;
    private OnBodySelectionListener callback;
    private BodyPartSelectionModel selectedBodyPart;
    private Type type = Type.Library;
    private Bitmap albumBitmap;
    private HashMap<Integer, PhotoModel> photosData;
    private Rect srcRect = new Rect();
    private Rect rect = new Rect();

    public BodyHolder(Context context) {
        super(context);
        init();
    }

    public BodyHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BodyHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setPadding(padding, padding, padding, padding);
        // the same figure the loaders pick: Constants.FEMALE is female
        currentBodyGender = UserPreferences.getInstance().getGender(getContext()) == Constants.FEMALE ? LPBodyGender.LPBodyFemale : LPBodyGender.LPBodyMale;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.white60));

        redPaint = new Paint();
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setColor(getResources().getColor(R.color.i_light_purple));

        bitmapPaint = new Paint(-1);

        ColorFilter filter = new LightingColorFilter(Color.WHITE, 1);
        bitmapPaint.setColorFilter(filter);
        // The album icon is decoded once here and reused for every marker in onDraw.
        albumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tab_bar_library);
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setBodyPartSelectionModels(ArrayList<BodyPartSelectionModel> bodyPartSelectionModels) {
        this.bodyPartSelectionModels = bodyPartSelectionModels;
        invalidate();
    }

    /**
     * This map must be set before the first draw and before any Library-mode tap, since both look
     * entries up in it directly.
     */
    public void setPhotosData(HashMap<Integer, PhotoModel> photosData) {
        this.photosData = photosData;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Only a press starts a hit test. The first part whose marker contains the point wins: it
        // is stored as the selection and consumes the event even when the listener is not called.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            for (BodyPartSelectionModel bodyPartSelectionModel : bodyPartSelectionModels) {
                if (currentBodyGender == LPBodyGender.LPBodyFemale) {
                    if (isPointInsideView(event.getX(), event.getY(), bodyPartSelectionModel.getCenterFemale().x, bodyPartSelectionModel.getCenterFemale().y)) {
                        if (callback != null) {
                            // In Library mode the listener is called only for parts that have an
                            // entry in photosData; a tap on any other part still stores the
                            // selection and redraws.
                            if (type == Type.Tracking || (type == Type.Library && photosData.get(bodyPartSelectionModel.getPhotoAlbumTagElementKey().hashCode()) != null)) {
                                callback.onBodyPartSelected(bodyPartSelectionModel);
                            }
                        }
                        selectedBodyPart = bodyPartSelectionModel;
                        invalidate();
                        return true;
                    }
                } else {
                    if (isPointInsideView(event.getX(), event.getY(), bodyPartSelectionModel.getCenterMale().x, bodyPartSelectionModel.getCenterMale().y)) {
                        if (callback != null) {
                            if (type == Type.Tracking || (type == Type.Library && photosData.get(bodyPartSelectionModel.getPhotoAlbumTagElementKey().hashCode()) != null)) {
                                callback.onBodyPartSelected(bodyPartSelectionModel);
                            }
                        }
                        selectedBodyPart = bodyPartSelectionModel;
                        invalidate();
                        return true;
                    }
                }
            }
        }
        // Presses that hit no marker, and every other kind of event, fall back to the default
        // ImageView handling.
        return super.onTouchEvent(event);
    }

    public void setCallback(OnBodySelectionListener callback) {
        this.callback = callback;
    }

    /**
     * The hit area is a square reaching 2 * padding each way from the marker centre, measured on
     * the full view size. With a 400 px wide view, centerX 0.5 and padding 30 px, x counts as
     * inside between 140 and 260, both exclusive.
     */
    private boolean isPointInsideView(float x, float y, double centerX, double centerY) {
        int width = getWidth();
        int height = getHeight();
        return (Math.abs(x - width * centerX) < padding * 2) && (Math.abs(y - height * centerY) < padding * 2);
    }

    /**
     * Clearing the selection makes the next onDraw draw the full marker set again.
     */
    public void clearSelection() {
        selectedBodyPart = null;
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // Markers are placed inside the padded area. With a 330 px wide view and 15 px padding the
        // usable width is 300, so a part at x 0.5 lands at 150 + 15 = 165 px.
        int width = getWidth() - padding * 2;
        int height = getHeight() - padding * 2;
        int imageHalfWidth = (int) Utils.pxFromDp(getContext(), 7);
        // Outside Library mode a selection replaces the whole marker set with a single 3 dp dot on
        // the chosen part.
        if (selectedBodyPart != null && type != Type.Library) {
            Point point;
            if (currentBodyGender == LPBodyGender.LPBodyFemale) {
                point = selectedBodyPart.getCenterFemale();
            } else {
                point = selectedBodyPart.getCenterMale();
            }
            canvas.drawCircle(((int) (point.x * width)) + padding, ((int) (point.y * height)) + padding, Utils.pxFromDp(getContext(), 3), paint);
        } else {
            for (BodyPartSelectionModel bodyPartSelectionModel : bodyPartSelectionModels) {
                PhotoModel photoModel = photosData.get(bodyPartSelectionModel.getPhotoAlbumTagElementKey().hashCode());
                Point point;
                if (currentBodyGender == LPBodyGender.LPBodyFemale) {
                    point = bodyPartSelectionModel.getCenterFemale();
                } else {
                    point = bodyPartSelectionModel.getCenterMale();
                }
                int x = ((int) (point.x * width)) + padding;
                int y = ((int) (point.y * height)) + padding;
                // A part with a photo gets a 15 dp filled circle with the album icon scaled into a
                // 14 dp square at its centre. A part without one shows a small dot only in
                // Tracking mode and nothing in Library mode.
                if (photoModel != null) {
                    canvas.drawCircle(x, y, Utils.pxFromDp(getContext(), 15), redPaint);
                    srcRect.set(0, 0, albumBitmap.getWidth(), albumBitmap.getHeight());
                    rect.set(x - imageHalfWidth, y - imageHalfWidth, x + imageHalfWidth, y + imageHalfWidth);
                    canvas.drawBitmap(albumBitmap, srcRect, rect, bitmapPaint);
                } else {
                    if (type == Type.Tracking) {
                        canvas.drawCircle(x, y, Utils.pxFromDp(getContext(), 3), paint);
                    }
                }
            }
        }
    }
}
