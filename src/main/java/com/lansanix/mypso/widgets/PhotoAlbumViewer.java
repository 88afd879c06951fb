/*
 * A photo viewer with a wheel of date items and one image view. Scrolling or tapping the wheel
 * changes its current item, and the change listener then loads that photo into the image view.
 * play() posts an AlbumPlayer runner to a Handler. Every two seconds the runner shows the photo at
 * photoIndex, moves the wheel to it and advances the index, wrapping to the start after the last
 * photo. setPhotos must run before play or any wheel use, because displayImage reads photosMedia.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansanix.mypso.ApplicationController;
import com.lansanix.mypso.R;
import com.lansanix.mypso.utils.DateUtils;
import com.lansanix.mypso.widgets.wheel.AbstractWheel;
import com.lansanix.mypso.widgets.wheel.OnWheelChangedListener;
import com.lansanix.mypso.widgets.wheel.OnWheelClickedListener;
import com.lansanix.mypso.widgets.wheel.WheelHorizontalView;
import com.lansanix.mypso.widgets.wheel.adapters.ArrayWheelAdapter;
import com.squareup.picasso.Picasso;

import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PhotoAlbumViewer extends RelativeLayout {

    private AbstractWheel wheelHorizontalView;
    private ArrayList<MediaItemTagModel> photosMedia;
    private ImageView imageView;
    /**
     * The next photo the slideshow shows. It is kept across stop and play, so playback resumes
     * where it left off, and it is reset only by setPhotos or by wrapping.
     */
    private AtomicInteger photoIndex = new AtomicInteger(0);
    /**
     * Read by each AlbumPlayer tick; clearing it ends the slideshow on the next tick.
     */
    private AtomicBoolean isPlaying = new AtomicBoolean(false);
    private Handler handler;

    public PhotoAlbumViewer(Context context) {
        super(context);
        init();
    }

    public PhotoAlbumViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoAlbumViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        inflate(getContext(), R.layout.photo_album_viewer_layout, this);

        wheelHorizontalView = (WheelHorizontalView) findViewById(R.id.horizontalPicker);
        // The image follows the wheel's current item, so whatever changes that item, including
        // taps and the slideshow, drives the display through here.
        wheelHorizontalView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                displayImage(newValue);
            }
        });

        wheelHorizontalView.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(AbstractWheel wheel, int itemIndex) {
                // A tap only moves the wheel; the image then updates through the change listener
                // above.
                wheelHorizontalView.setCurrentItem(itemIndex);
            }
        });

        imageView = (ImageView) findViewById(R.id.imageView);
    }

    public void setPhotos(ArrayList<MediaItemTagModel> photosMedia) {
        this.photosMedia = photosMedia;
        // A new album plays from its first photo; the index left from a longer album would overrun it.
        photoIndex.set(0);

        // The adapter gets an array snapshot of the list, so later changes to the list reach the
        // wheel only through another setPhotos call.
        final TimeAdapter dayAdapter = new TimeAdapter(getContext(), wheelHorizontalView,
                photosMedia.toArray(new MediaItemTagModel[photosMedia.size()]));
        wheelHorizontalView.setViewAdapter(dayAdapter);

        //select the first photo by default
        wheelHorizontalView.setCurrentItem(0);
    }

    private void displayImage(int index) {
        MediaItemTagModel mediaItemTagModel = photosMedia.get(index);
        if (mediaItemTagModel.getContentURL() != null) {
            // Picasso loads the image asynchronously and scales it to fit within 600 by 600
            // pixels, keeping its aspect ratio. A photo with no content URL clears the image
            // instead.
            Picasso.with(getContext()).load(mediaItemTagModel.getContentURL()).resize(600, 600).centerInside().into(imageView);
        } else {
            imageView.setImageBitmap(null);
        }
    }

    /**
     * Each call creates a new Handler, cancels any runner still pending on the previous one and
     * posts a new runner. stop() only clears the flag, and each runner exits on its next tick.
     */
    public void play() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        isPlaying.set(true);
        // new Handler() binds to the calling thread's Looper, so play needs a thread with one,
        // such as the UI thread, and the runner then executes on that thread.
        handler = new Handler();
        handler.post(new AlbumPlayer());
    }

    public void stop() {
        isPlaying.set(false);
    }

    public boolean isPlaying() {
        return isPlaying.get();
    }

    private class AlbumPlayer implements Runnable {

        @Override
        public void run() {
            if (isPlaying.get()) {
                displayImage(photoIndex.get());
                wheelHorizontalView.setCurrentItem(photoIndex.get());
                // With three photos the index runs 0, 1, 2 and then resets to 0, two seconds
                // apart. Both branches repost, so only the isPlaying flag ends the loop.
                if (photoIndex.get() < (photosMedia.size() - 1)) {
                    photoIndex.incrementAndGet();
                    handler.postDelayed(this, 2000);
                } else {
                    photoIndex.set(0);
                    handler.postDelayed(this, 2000);
                }
            }
        }
    }

    /**
     * Wheel adapter that shows each photo's creation day of month above a three-letter month name.
     */
    private class TimeAdapter extends ArrayWheelAdapter<MediaItemTagModel> {

        private AbstractWheel wheelHorizontalView;

        private TextView textView1;
        private TextView textView2;
        Calendar calendar;
        SimpleDateFormat dateFormatter;

        protected TimeAdapter(Context context, AbstractWheel wheelHorizontalView,
                              MediaItemTagModel[] values) {
            super(context, values);
            this.wheelHorizontalView = wheelHorizontalView;
            // One calendar instance is reused for every row, so getItem calls must not overlap.
            calendar = DateUtils.getGMTCalendar();
            dateFormatter = new SimpleDateFormat(PhotoAlbumViewer.this.getResources().getString(R.string.month_date_format), Locale.getDefault());
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            View itemView = null;
            // Inflates a row only when the wheel has none to recycle.
            if (convertView == null) {
                itemView = inflater.inflate(R.layout.photo_album_nav_item, parent, false);

            } else {
                itemView = convertView;
            }
            textView1 = (TextView) itemView.findViewById(android.R.id.text1);
            textView2 = (TextView) itemView.findViewById(android.R.id.text2);

            MediaItemTagModel tagModel = getItem(index);
            if (tagModel != null) {
                // For a timestamp that falls on 5 March in the calendar's time zone, text1 shows
                // "5" and text2 shows the first three letters of the month name in the app locale,
                // for example "Mar" in English.
                calendar.setTimeInMillis(tagModel.getCreatedTimestamp());
                textView1.setText(calendar.get(Calendar.DAY_OF_MONTH) + "");
                textView2.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, ApplicationController
                        .getInstance().getLocale()).substring(0, 3));
            }
            return itemView;
        }
    }
}
