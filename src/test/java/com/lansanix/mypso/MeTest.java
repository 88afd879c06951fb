/*
 * Robolectric tests of the Me tab of MainActivity, each run against a StubServer after a first
 * start with the wizard done and the catalog's second and third symptoms tracked. track saves a
 * day's ratings, treatment answer, triggers and optional photo through a fresh
 * ApplicationWorkerThread, waits for one reply per save, then moves the new rows in the products
 * and media tables to noon UTC of the chosen day. openMe relaunches the app and opens the activity
 * the launch starts, and slot turns a date into its x position in the 14-day view. The tests read
 * the graph's series and viewport, the period label and the previous button, the seek bar's top-3
 * triggers, the help overlay, and the share flow, whose PDF is parsed with PDFBox.
 */
package com.lansanix.mypso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.invictus.InvictusLineGraphSeries;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.factory.SymptomTagsCursorFactory;
import com.lansanix.mypso.factory.TriggerTagsCursorFactory;
import com.lansanix.mypso.models.PhotoModel;
import com.lansanix.mypso.models.PhotosMapParcelable;
import com.lansanix.mypso.models.SymptomTagModel;
import com.lansanix.mypso.models.TrackSymptomsChangeModel;
import com.lansanix.mypso.models.TrackTriggersChangeModel;
import com.lansanix.mypso.models.TriggerTagTopTagModel;
import com.lansanix.mypso.models.UserTrackingItemModel;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.threads.ApplicationWorkerThread;
import com.lansanix.mypso.utils.FileUtils;
import com.lansanix.mypso.widgets.GraphHideShowSeriesWidget;
import com.lansanix.mypso.widgets.graph.GraphLegendModel;

import dk.alririo.platforms.bmp.db.GeneralDbAdapter;
import dk.alririo.platforms.bmp.providers.models.TagModel;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The Me tab of the main screen: the graph of what was tracked, its periods and seek bar, the help
 * overlay, and sharing the report the server makes.
 */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    /**
     * The limit in milliseconds for each runUntil wait.
     */
    private static final long TIMEOUT = 30000;
    /**
     * UTC, the same zone in which track dates rows and slot counts days.
     */
    private static final LocalDate TODAY = LocalDate.now(ZoneOffset.UTC);

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    private StubServer server;
    private List<SymptomTagModel> symptoms;
    private List<TriggerTagTopTagModel> triggers;

    /** A first start (user, catalog), terms and set-up done, two of the symptoms tracked. */
    @Before
    public void firstStart() throws Exception {
        server = AppDriver.startServer();
        driver.firstStartTermsAccepted();
        UserPreferences.getInstance().startupWizardDone(app);
        symptoms = INCatalogManager.getChildrenTags(app, INCatalogManager.getSymptomsGroup(app), "sort_order", false, SymptomTagsCursorFactory.FACTORY);
        triggers = INCatalogManager.getChildrenTags(app, INCatalogManager.getTriggersGroup(app), "sort_order", false, TriggerTagsCursorFactory.FACTORY);
        ArrayList<Long> tracked = new ArrayList<>();
        tracked.add(symptoms.get(1).getServerId());
        tracked.add(symptoms.get(2).getServerId());
        UserPreferences.getInstance().setTrackedSymptoms(app, tracked);
        // the symptoms screen's loader reads it before anything is saved
        INCatalogManager.getAreYouTakingMedicationGroup(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Saves through the app's worker thread what the tracking screens send for a day: a rating for
     * each tracked symptom, the treatment answer, the triggers and a photo of a body part. The app
     * stamps what it saves with the time of saving; the rows are then dated on that day.
     */
    private void track(LocalDate day, int first, int second, String photo, TriggerTagTopTagModel... dayTriggers) {
        // Saves made after this moment are the ones redated below.
        long savedFrom = System.currentTimeMillis();
        AtomicInteger replies = new AtomicInteger();
        ApplicationWorkerThread worker = new ApplicationWorkerThread(app);
        worker.init();
        // The handler counts every reply from the worker; the lambda always returns true, marking
        // the message handled.
        worker.setCallback(new Messenger(new Handler(Looper.getMainLooper(), msg -> replies.incrementAndGet() > 0)));
        HashMap<SymptomTagModel, UserTrackingItemModel> ratings = new HashMap<>();
        ratings.put(symptoms.get(1), item(first));
        ratings.put(symptoms.get(2), item(second));
        // item(1) is the treatment answer; the symptom ratings are first and second.
        worker.saveSymptomsTracking(new TrackSymptomsChangeModel(ratings), item(1), null, null);
        HashMap<TriggerTagTopTagModel, UserTrackingItemModel> picked = new HashMap<>();
        for (TriggerTagTopTagModel trigger : dayTriggers) {
            // Triggers are saved without a rating.
            picked.put(trigger, item());
        }
        worker.saveTriggersTracking(new TrackTriggersChangeModel(picked, new ArrayList<UserTrackingItemModel>()));
        if (photo != null) {
            HashMap<Integer, PhotoModel> photos = new HashMap<>();
            photos.put(0, new PhotoModel());
            photos.get(0).setFileSource(photo);
            List<TagModel> parts = INCatalogManager.getChildrenTags(app, INCatalogManager.getPhotosGroup(app), "sort_order", false, TriggerTagsCursorFactory.FACTORY);
            // The photo is tagged with the first body part of the photos group.
            photos.get(0).setElementKey(parts.get(0).getElementKey());
            worker.savePhotosTracking(new PhotosMapParcelable(photos));
        }
        // One reply is expected per save call: two without a photo, three with one.
        assertTrue(driver.runUntil(() -> replies.get() == (photo == null ? 2 : 3), TIMEOUT));
        // The worker is quit only after all replies are in, so no save is cut short.
        worker.quit();
        long savedUntil = System.currentTimeMillis();
        GeneralDbAdapter db = new GeneralDbAdapter(app);
        db.openWritableDatabase();
        ContentValues dated = new ContentValues();
        // Start of the day plus 43,200,000 ms, which is noon UTC, so the row falls inside that UTC
        // day.
        dated.put("created_timestamp", day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + 12 * 3600 * 1000L);
        for (String table : new String[] {"products", "media"}) {
            // Only rows stamped between savedFrom and savedUntil, the ones saved by this call, are
            // moved.
            db.getDb().update(table, dated, "created_timestamp BETWEEN ? AND ?", new String[] {String.valueOf(savedFrom), String.valueOf(savedUntil)});
        }
        db.closeDatabase();
    }

    private static UserTrackingItemModel item() {
        UserTrackingItemModel item = new UserTrackingItemModel();
        item.setName("Data / user tracking");
        return item;
    }

    private static UserTrackingItemModel item(int rating) {
        UserTrackingItemModel item = item();
        item.setRatingValue(rating);
        // The description holds the same number as text, so a rating of 3 gives "3".
        item.setDescription(String.valueOf(rating));
        return item;
    }

    /** Starts the app again, which syncs what was tracked, and shows the main screen's Me tab. */
    private MainActivity openMe() {
        driver.launch();
        // Waits up to TIMEOUT for the activity that the launch starts, then opens it.
        MainActivity main = (MainActivity) driver.open(driver.runUntilActivityStarts(TIMEOUT));
        driver.settle(500);
        return main;
    }

    private void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        driver.settle(500);
    }

    /** The dialog window on screen; the wait dialogs are closed by then. */
    private static Dialog dialogShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                // Returns the first dialog still showing, or null when none is.
                return dialog;
            }
        }
        return null;
    }

    /** The slot of a day in the 14 days view, which ends on the Sunday of this week. */
    private static int slot(LocalDate day) {
        // The result is 13 minus the number of days from that day to this week's Sunday (today if
        // it is a Sunday). If today is a Wednesday, Sunday is 4 days ahead, so today is slot 9,
        // Monday is slot 7 and the Sunday 13 days before slot 0; earlier days are negative.
        return 13 - (int) ChronoUnit.DAYS.between(day, TODAY.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)));
    }

    @Test
    public void graphHoldsOneSeriesPerTrackedSymptomWithItsRatingsOnTheirDays() {
        // The help overlay is turned off so that no dialog covers the tab.
        UserPreferences.getInstance().setShowMeHelp(app, false);
        track(TODAY, 3, 1, null);
        track(TODAY.minusDays(2), 2, 4, null);
        track(TODAY.minusDays(5), 0, 2, null);
        MainActivity main = openMe();
        // radio1 selects the 14-day view, whose x range the period test checks.
        click(main, R.id.radio1);

        List<GraphLegendModel> series = ((GraphHideShowSeriesWidget) main.findViewById(R.id.graphHideShowSeriesWidget)).getData();
        assertEquals(2, series.size());
        // Row s holds the ratings of series s on the days listed in days: series 0 gets each track
        // call's first rating, series 1 its second.
        int[][] ratings = {{3, 2, 0}, {1, 4, 2}};
        int[] days = {0, 2, 5};
        for (int s = 0; s < 2; s++) {
            assertEquals(symptoms.get(s + 1).getServerId(), series.get(s).getTagId().getServerId());
            InvictusLineGraphSeries line = (InvictusLineGraphSeries) series.get(s).getGraphViewSeries();
            for (int d = 0; d < 3; d++) {
                assertEquals(ratings[s][d], line.getDataPointByX(slot(TODAY.minusDays(days[d]))).getY(), 0);
            }
            // A day without tracking has no data point at all, rather than a zero.
            assertNull(line.getDataPointByX(slot(TODAY.minusDays(1))));
        }
        GraphView graph = (GraphView) main.findViewById(R.id.graphUI);
        // The first legend entry is the same series object that the graph draws first.
        assertEquals(series.get(0).getGraphViewSeries(), graph.getSeries().get(0));
        assertEquals(View.GONE, main.findViewById(R.id.no_data_container).getVisibility());
    }

    @Test
    public void aLoneRatingOnTheFortnightsFirstDayIsDrawn() {
        UserPreferences.getInstance().setShowMeHelp(app, false);
        // Sunday minus 13 days is slot 0, the first day of the fortnight.
        track(TODAY.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).minusDays(13), 3, 1, null);
        MainActivity main = openMe();
        click(main, R.id.radio1);
        GraphLegendModel first = ((GraphHideShowSeriesWidget) main.findViewById(R.id.graphHideShowSeriesWidget)).getData().get(0);
        assertEquals(3, ((InvictusLineGraphSeries) first.getGraphViewSeries()).getDataPointByX(0).getY(), 0);
    }

    @Test
    public void periodSetsTheXRangeAndWithoutTrackingTheEmptyStateShows() {
        UserPreferences.getInstance().setShowMeHelp(app, false);
        MainActivity main = openMe();
        GraphView graph = (GraphView) main.findViewById(R.id.graphUI);
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_data_container).getVisibility());
        // The default period ends at x 2.5, half a slot past index 2.
        assertEquals(2.5, graph.getViewport().getMaxX(false), 0);

        click(main, R.id.radio1);
        // 13.5 is half a slot past index 13, the last day of the fortnight.
        assertEquals(13.5, graph.getViewport().getMaxX(false), 0);
        click(main, R.id.radio3);
        assertEquals(11.5, graph.getViewport().getMaxX(false), 0);
        // radio3 spans slots 0 to 11 with half a slot of margin on each side.
        assertEquals(-0.5, graph.getViewport().getMinX(false), 0);
    }

    @Test
    public void previousPagesBackUntilTheFirstTrackedDay() {
        UserPreferences.getInstance().setShowMeHelp(app, false);
        track(TODAY, 3, 1, null);
        track(TODAY.minusDays(14), 2, 4, null);
        MainActivity main = openMe();
        click(main, R.id.radio1);
        TextView period = (TextView) main.findViewById(android.R.id.text2);
        String thisFortnight = period.getText().toString();

        click(main, R.id.previousButton);
        GraphLegendModel first = ((GraphHideShowSeriesWidget) main.findViewById(R.id.graphHideShowSeriesWidget)).getData().get(0);
        // On the previous page, x is the slot shifted by 14. On the Wednesday example, slot(TODAY
        // - 14) is -5, and -5 + 14 = 9.
        assertEquals(2, ((InvictusLineGraphSeries) first.getGraphViewSeries()).getDataPointByX(slot(TODAY.minusDays(14)) + 14).getY(), 0);
        String lastFortnight = period.getText().toString();
        LocalDate firstDay = TODAY.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).minusDays(27);
        // The earlier fortnight starts 27 days before this week's Sunday, and its label begins
        // with that day of the month followed by a space.
        assertTrue(lastFortnight, lastFortnight.startsWith(firstDay.getDayOfMonth() + " "));
        assertFalse(lastFortnight.equals(thisFortnight));

        click(main, R.id.previousButton);
        // Nothing was tracked before TODAY - 14, so a further press only shows the toast and
        // leaves the label unchanged.
        assertEquals(app.getString(R.string.no_previous_data), ShadowToast.getTextOfLatestToast());
        assertEquals(lastFortnight, period.getText().toString());
    }

    @Test
    public void seekBarOnADayWithTriggersShowsThemInTheTop3() {
        UserPreferences.getInstance().setShowMeHelp(app, false);
        track(TODAY, 3, 1, null);
        track(TODAY.minusDays(1), 2, 2, null, triggers.get(0), triggers.get(1));
        MainActivity main = openMe();
        click(main, R.id.radio1);
        SeekBar seekBar = (SeekBar) main.findViewById(R.id.seekBar);
        View top3 = main.findViewById(R.id.graphDetailsView);

        // Moving the seek bar to yesterday's slot fills the top-3 view with that day's triggers.
        seekBar.setProgress(slot(TODAY.minusDays(1)));
        String language = ApplicationController.getInstance().getLanguage();
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.top1Trigger, R.id.top2Trigger, R.id.top3Trigger}) {
            if (top3.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.add(((TextView) top3.findViewById(id).findViewById(android.R.id.text1)).getText().toString());
            }
        }
        // Two triggers were tracked that day, so two of the three top slots are visible, each
        // showing the name, a line break and 50%.
        assertEquals(2, shown.size());
        assertTrue(shown.contains(triggers.get(0).getName(language) + "\n50%"));
        assertTrue(shown.contains(triggers.get(1).getName(language) + "\n50%"));
        assertEquals(View.GONE, top3.findViewById(R.id.noTriggersTracked).getVisibility());

        seekBar.setProgress(slot(TODAY));
        // Today had no triggers, so the "no triggers tracked" view shows instead.
        assertEquals(View.VISIBLE, top3.findViewById(R.id.noTriggersTracked).getVisibility());
    }

    @Test
    public void helpOverlayShowsOnTheFirstVisitUntilTappedThroughItsTwoImages() {
        // The help flag is left unset here, so the overlay shows on this first visit.
        openMe();
        Dialog help = dialogShowing();
        ImageView image = (ImageView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        // the picture stays once the overlay is laid out again
        help.getWindow().getDecorView().requestLayout();
        driver.settle(500);
        assertTrue(image.getDrawable().getIntrinsicWidth() > 0);

        // The first tap keeps the overlay open; the second closes it and clears the flag.
        image.performClick();
        assertTrue(help.isShowing());
        image.performClick();
        driver.settle(500);
        assertFalse(help.isShowing());
        assertFalse(UserPreferences.getInstance().showMeHelp(app));

        driver.open(new Intent(app, MainActivity.class));
        driver.settle(500);
        // On the next open of Main, no overlay shows.
        assertNull(dialogShowing());
    }

    @Test
    public void shareHandsTheServersPdfOfTheRatingsAndTheLastPhotoToAnEmailChooser() throws Exception {
        UserPreferences.getInstance().setShowMeHelp(app, false);
        // the camera's picture, in the file the photos screen hands it on the phone's storage
        File photo = AppDriver.writePicture(FileUtils.getInstance().getTempFile(app), 40, 30);
        track(TODAY, 3, 1, photo.getPath());
        MainActivity main = openMe();
        // The right action bar button opens the share dialog, and its generate button starts the
        // report.
        click(main, R.id.rightButton);
        dialogShowing().findViewById(R.id.generateButton).performClick();
        List<Intent> started = driver.settle(500);

        // The chooser is the last intent started; it wraps a SEND_MULTIPLE intent with two
        // streams, the PDF first and then the photo.
        Intent chooser = started.get(started.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        ArrayList<Uri> attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, attached.size());
        String report;
        try (PDDocument pdf = Loader.loadPDF(new File(attached.get(0).getPath()))) {
            report = new PDFTextStripper().getText(pdf);
        }
        String language = ApplicationController.getInstance().getMainLanguage();
        // The report holds the day in ISO form, as LocalDate.toString gives it, and each tracked
        // symptom's name followed by its rating.
        assertTrue(report, report.contains(TODAY.toString()));
        assertTrue(report, report.contains(symptoms.get(1).getName(language) + " 3"));
        assertTrue(report, report.contains(symptoms.get(2).getName(language) + " 1"));
        // Width 40 matches the picture written above, so the attachment is that photo.
        assertEquals(40, BitmapFactory.decodeStream(app.getContentResolver().openInputStream(attached.get(1))).getWidth());
    }

    @Test
    public void shareWithoutConnectionShowsTheAlert() {
        UserPreferences.getInstance().setShowMeHelp(app, false);
        MainActivity main = openMe();
        click(main, R.id.rightButton);
        // The network is removed only after the share dialog is open, just before generate is
        // pressed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        dialogShowing().findViewById(R.id.generateButton).performClick();

        assertTrue(driver.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), TIMEOUT));
        assertEquals(app.getString(R.string.share_view_alert_title_device_cannot_send_email), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // No intent is started once the alert shows, so no email is prepared.
        assertTrue(driver.settle(500).isEmpty());
    }
}
