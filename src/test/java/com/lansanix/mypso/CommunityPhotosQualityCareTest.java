/*
 * Drives the app end to end under Robolectric against a StubServer that is started before each
 * test and stopped after it. firstStartDone takes the app through its first start. The tracking
 * helpers hand ratings, triggers and photos to TrackingActivity as the tracking fragments would,
 * then wait until the server holds the synced rows. mainOnTab relaunches the app onto a
 * main-screen tab so the test can check what it shows. otherUserTracks plays a second user that
 * creates itself, logs in and uploads items over plain HTTP, so the all-users figures cover two
 * people.
 */
package com.lansanix.mypso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.accesslayer.TagsAdapter;
import com.lansanix.mypso.factory.StatisticTagsCursorFactory;
import com.lansanix.mypso.factory.SymptomTagsCursorFactory;
import com.lansanix.mypso.factory.TriggerTagsCursorFactory;
import com.lansanix.mypso.models.BodyPartSelectionModel;
import com.lansanix.mypso.models.PhotoModel;
import com.lansanix.mypso.models.PhotosMapParcelable;
import com.lansanix.mypso.models.StatisticTagModel;
import com.lansanix.mypso.models.SymptomTagModel;
import com.lansanix.mypso.models.TrackSymptomsChangeModel;
import com.lansanix.mypso.models.TrackTriggersChangeModel;
import com.lansanix.mypso.models.TriggerTagTopTagModel;
import com.lansanix.mypso.models.UserTrackingItemModel;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.utils.DateUtils;
import com.lansanix.mypso.utils.FileUtils;
import com.lansanix.mypso.widgets.BodyHolder;

import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;
import dk.alririo.platforms.bmp.providers.models.TagModel;
import dk.alririo.platforms.bmp.utils.UserGroupUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The main screen's Community, My photos and Quality care tabs, on data tracked the way the
 * tracking screens hand it to TrackingActivity and synced with the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommunityPhotosQualityCareTest {
    /**
     * Real-time limit in milliseconds for each driver.runUntil wait; a wait that runs out returns
     * false and fails its assertTrue.
     */
    private static final long TIMEOUT = 30000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh activity stack and
     * service bookkeeping; the AppDriver constructor also clears the reminders singleton left over
     * from an earlier test.
     */
    private final AppDriver driver = new AppDriver();
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // The server must be up before firstStartDone, because the first start creates the user
        // and syncs the catalog against it.
        server = AppDriver.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** First start (new user, catalog), then terms and wizard done, as their screens store them. */
    private void firstStartDone(String... trackedSymptoms) {
        // firstStartTermsAccepted returns the intent of the screen the first start opened without
        // opening it; on a fresh start that must be WelcomeActivity.
        assertEquals(WelcomeActivity.class.getName(), driver.firstStartTermsAccepted().getComponent().getClassName());
        UserPreferences.getInstance().startupWizardDone(app);
        // Tracked symptoms are stored as catalog server ids looked up from each element key; with
        // no arguments an empty list is stored.
        ArrayList<Long> ids = new ArrayList<>();
        for (String symptom : trackedSymptoms) {
            ids.add(tag(symptom).getServerId());
        }
        UserPreferences.getInstance().setTrackedSymptoms(app, ids);
    }

    private TagModel tag(String elementKey) {
        // Looks the tag up in the catalog that the first start synced, so it only works after
        // firstStartDone.
        return INCatalogManager.getTagByElementKey(app, elementKey, false);
    }

    private TrackingActivity tracking(String action) {
        // Pushes TrackingActivity onto the driver's stack, with the action choosing which kind of
        // tracking it saves; callers then call acceptOperation on it directly instead of going
        // through the tracking fragments.
        return (TrackingActivity) driver.open(new Intent(app, TrackingActivity.class).setAction(action));
    }

    private static UserTrackingItemModel item(int rating) {
        UserTrackingItemModel item = new UserTrackingItemModel();
        // Names the item with today's GMT date string; the rating is stored both as the rating
        // value and as the description text.
        item.setName("Data / user tracking " + DateUtils.getDateString(DateUtils.getGMTCalendar().getTime()));
        item.setRatingValue(rating);
        item.setDescription(String.valueOf(rating));
        return item;
    }

    /** Rates one symptom and answers the treatment question, as TrackSymptomsFragment hands them on. */
    private void trackSymptom(String symptom, int rating) {
        HashMap<SymptomTagModel, UserTrackingItemModel> ratings = new HashMap<>();
        // The keys must be typed SymptomTagModel instances, so the tag is read through
        // SymptomTagsCursorFactory rather than tag().
        ratings.put((SymptomTagModel) INCatalogManager.getTagByElementKey(app, symptom, SymptomTagsCursorFactory.FACTORY), item(rating));
        // The array holds the symptom ratings first, then a rating-1 item for the treatment
        // answer, then two nulls, in the order TrackSymptomsFragment hands them on.
        tracking(TrackingActivity.ACTION_TYPE_SYMPTOMS).acceptOperation(Controller.SAVE_SYMPTOMS_TRACKING,
                new Parcelable[] {new TrackSymptomsChangeModel(ratings), item(1), null, null});
        // Waits for two "items" rows on the server, one for each item handed on above.
        synced("items", 2);
    }

    /** Waits for the sync that follows tracking: the server holds the rows, the app took the reply. */
    private void synced(String type, int rows) {
        // Relies on the app's own user being first in server.usernames(); every test calls
        // firstStartDone before otherUserTracks.
        assertTrue(driver.runUntil(() -> server.rowsOf(server.usernames().get(0), type).size() == rows, TIMEOUT));
        // The server holding the rows does not yet mean the app has handled the reply, so the app
        // then runs until it has had a second of quiet with no wait dialog.
        driver.settle(1000);
    }

    /** Another user of the server, on another phone: a new user that logs in and syncs its items. */
    private void otherUserTracks(String... tagsAndRatings) throws IOException {
        int business = app.getResources().getInteger(R.integer.businessId);
        int solution = app.getResources().getInteger(R.integer.solutionId);
        // Uses the same resource paths as the app, filled in with the app's business and solution
        // ids, so this user belongs to the same solution; the reply is the new user as JSON.
        JsonObject user = post(app.getString(R.string.create_anonymous_user_service_path, business, solution, "it"), "", null);
        HttpURLConnection login = (HttpURLConnection) new URL(app.getString(R.string.login_service_path, business, solution)).openConnection();
        // The created user's JSON is sent unchanged as the login body.
        send(login, user.toString(), null);
        // Keeps only the name=value part of the session cookie and drops attributes such as Path,
        // so it can be sent back as a Cookie header.
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        JsonArray items = new JsonArray();
        // tagsAndRatings alternates element key and rating, so it needs an even length; with an
        // odd length the last pair reads past the end and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < tagsAndRatings.length; i += 2) {
            JsonObject item = new JsonObject();
            // Ids run -1, -3, -5 as i steps through 0, 2, 4, so each item in one call gets its own
            // negative id.
            item.addProperty("id", -1 - i);
            item.addProperty("name", "Data / user tracking");
            // keyvalues is JSON inside a JSON string, for example {"ratingValue":1} for rating
            // "1"; the rating text is spliced in without quotes, so it must be a number.
            item.addProperty("keyvalues", "{\"ratingValue\":" + tagsAndRatings[i + 1] + "}");
            JsonArray tags = new JsonArray();
            tags.add(tag(tagsAndRatings[i]).getServerId());
            item.add("parentTagIds", tags);
            items.add(item);
        }
        JsonObject inserted = new JsonObject();
        inserted.add("items", items);
        JsonObject sync = new JsonObject();
        sync.addProperty("lastServerSyncDateAsLong", 0);
        sync.add("inserted", inserted);
        // Posted with the login cookie to the private catalog feature's path, so the server files
        // the items under this second user.
        post(app.getString(R.string.new_catalog_service_path_format, business, solution,
                app.getResources().getInteger(R.integer.privateCatalogFeatureId)), sync.toString(), cookie);
    }

    private static JsonObject post(String url, String body, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        send(connection, body, cookie);
        // Reads the whole reply as UTF-8 and parses it as a JSON object; send has already checked
        // that the status is 200.
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void send(HttpURLConnection connection, String body, String cookie) throws IOException {
        connection.setRequestMethod("POST");
        // Output must be enabled before getOutputStream is called, or the body cannot be written.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // The create call sends no cookie; only the sync call, made after login, has one.
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Closing the stream above ends the body, and getResponseCode then waits for the reply;
        // any status other than 200 fails the test here, before the caller parses anything.
        assertEquals(200, connection.getResponseCode());
    }

    private Float allUsersAverage(String statistic) {
        // Returns a Float, so the test compares it with Float.valueOf; a missing average then
        // fails assertEquals instead of throwing.
        return ((StatisticTagModel) INCatalogManager.getTagByElementKey(app, statistic, StatisticTagsCursorFactory.FACTORY)).getStatisticsAverageAllUsers();
    }

    /** The app started again, on the main screen's tab at that index, tapped as the user does. */
    private Activity mainOnTab(int index) {
        // The launcher activity is opened afresh, and settle opens whatever it starts in turn, so
        // current() is the main screen once a second of quiet has passed.
        driver.launch();
        driver.settle(1000);
        Activity main = driver.current();
        assertTrue(main instanceof MainActivity);
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        driver.settle(1000);
        return main;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** What the compare view with that id shows on the symptom's page: its value, or no data. */
    private static String compared(Activity main, int id, String symptom) {
        // The compare views sit inside the pager's page views; a page is chosen by its text2 label
        // containing the symptom name, such as "Itching".
        ViewGroup pager = (ViewGroup) main.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View view = pager.getChildAt(i).findViewById(id);
            if (text(view, android.R.id.text2).contains(symptom)) {
                // A compare view shows either its value container or its no-data container, and
                // whichever one is visible decides which text is returned.
                return view.findViewById(R.id.withDataContainer).getVisibility() == View.VISIBLE
                        ? text(view, android.R.id.text1) : text(view, R.id.withoutDataContainer);
            }
        }
        // null means no page for that symptom exists yet; the first test waits on this.
        return null;
    }

    @Test
    public void trackedRatingsShowAgainstAllUsersFiguresOfTheSymptom() throws Exception {
        // Both symptoms are tracked, but only itching gets a rating below, so redness stays
        // without data.
        firstStartDone("SYMPTOM_ITCHING", "SYMPTOM_REDNESS");
        // The other user rates itching 1 and pain 2 before this user tracks, so the sync that
        // follows brings back figures over both users.
        otherUserTracks("SYMPTOM_ITCHING", "1", "SYMPTOM_PAIN", "2");

        // This user rates itching 3, so with the other user's 1 the all-users average is (1 + 3) /
        // 2 = 2.
        trackSymptom("SYMPTOM_ITCHING", 3);
        // the sync after tracking brings back the statistics over both users
        assertEquals(Float.valueOf(2f), allUsersAverage("STATISTICS_SYMPTOM_ITCHING"));
        Activity main = mainOnTab(1);

        // Waits until the pager has a page for itching, because the pages fill in after the tab is
        // shown.
        assertTrue(driver.runUntil(() -> compared(main, R.id.compareAllAvgLevel, "Itching") != null, TIMEOUT));
        assertEquals("3.0", compared(main, R.id.compareYouAvgLevel, "Itching"));
        assertEquals("2.0", compared(main, R.id.compareAllAvgLevel, "Itching"));
        assertEquals("100", compared(main, R.id.compareYouAllTracking, "Itching"));
        assertEquals("66", compared(main, R.id.compareAllAllTracking, "Itching"));
        // nobody rated redness: no figures, rather than an average of 0
        String noData = app.getString(R.string.community_view_no_data);
        for (int id : new int[] {R.id.compareYouAvgLevel, R.id.compareAllAvgLevel, R.id.compareYouAllTracking, R.id.compareAllAllTracking}) {
            assertEquals(noData, compared(main, id, "Redness"));
        }
    }

    @Test
    public void helpOverlayShowsOnFirstVisitUntilTappedThrough() {
        firstStartDone();
        // Show-me-help is set to false before the first visit, and the overlay is still expected
        // on that visit.
        UserPreferences.getInstance().setShowMeHelp(app, false);
        mainOnTab(1);
        Dialog help = helpShowing();
        assertNotNull(help);

        // The overlay's picture is the first child of the dialog's content view, the same view
        // helpShowing looks for.
        View picture = ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        // One tap is not enough: the dialog stays open after the first tap and closes only on the
        // second.
        picture.performClick();
        assertTrue(help.isShowing());
        picture.performClick();
        assertFalse(help.isShowing());

        // A later launch shows no overlay, so having tapped through it is remembered across
        // launches.
        mainOnTab(1);
        assertNull(helpShowing());
    }

    /** The help overlay: a dialog showing one picture. */
    private static Dialog helpShowing() {
        // ShadowDialog lists every dialog shown so far, including dismissed ones, so isShowing
        // picks out the open one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View content = dialog.findViewById(android.R.id.content);
            if (dialog.isShowing() && content != null && ((ViewGroup) content).getChildAt(0) instanceof ImageView) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void triggersTabShowsYourTopThreeAgainstEveryones() throws Exception {
        firstStartDone();
        // The other user logs stress with rating 0, so across both users stress has two entries
        // and alcohol one.
        otherUserTracks("TRIGGER_STRESS", "0");

        HashMap<TriggerTagTopTagModel, UserTrackingItemModel> triggers = new HashMap<>();
        for (String trigger : new String[] {"TRIGGER_STRESS", "TRIGGER_ALCOHOL"}) {
            // Both triggers get a rating-0 item; the typed TriggerTagTopTagModel keys come from
            // TriggerTagsCursorFactory.
            triggers.put((TriggerTagTopTagModel) INCatalogManager.getTagByElementKey(app, trigger, TriggerTagsCursorFactory.FACTORY), item(0));
        }
        tracking(TrackingActivity.ACTION_TYPE_TRIGGERS).acceptOperation(Controller.SAVE_TRIGGERS_TRACKING, new TrackTriggersChangeModel(triggers, new ArrayList<UserTrackingItemModel>()));
        // Waits for two "items" rows, one per trigger.
        synced("items", 2);
        Activity main = mainOnTab(1);
        // The community tab holds its own TabHost inside tabcontent; tapping its tab 1 switches to
        // the trigger comparison.
        ViewGroup community = (ViewGroup) main.findViewById(android.R.id.tabcontent);
        ((TabHost) community.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();

        // Waits for the everyone panel to exist and show its first entry, which happens once its
        // figures are loaded.
        assertTrue(driver.runUntil(() -> main.findViewById(R.id.allTop3Triggers) != null
                && main.findViewById(R.id.allTop3Triggers).findViewById(R.id.top1Trigger).getVisibility() == View.VISIBLE, TIMEOUT));
        View yours = main.findViewById(R.id.userTop3Triggers);
        View everyones = main.findViewById(R.id.allTop3Triggers);
        List<String> yourTop = Arrays.asList(text(yours.findViewById(R.id.top1Trigger), android.R.id.text1),
                text(yours.findViewById(R.id.top2Trigger), android.R.id.text1));
        // Each of your two triggers is 1 of 2 entries, so each shows 50%; the order between equal
        // shares is not fixed, so only membership is checked.
        assertTrue(yourTop.toString(), yourTop.containsAll(Arrays.asList("Stress\n50%", "Alcohol\n50%")));
        // Only two triggers were logged, so the third slot is hidden but still takes its space.
        assertEquals(View.INVISIBLE, yours.findViewById(R.id.top3Trigger).getVisibility());
        // Across everyone, stress is 2 of 3 entries and shows 66%, cut down from 66.7, while
        // alcohol is 1 of 3 and shows 33%.
        assertEquals("Stress\n66%", text(everyones.findViewById(R.id.top1Trigger), android.R.id.text1));
        assertEquals("Alcohol\n33%", text(everyones.findViewById(R.id.top2Trigger), android.R.id.text1));
    }

    /** A camera photo of the body part in a temporary file, as TrackPhotosFragment gets it. */
    private String cameraPhoto() throws IOException {
        // Writes a small 8x8 JPEG as the camera would and returns its absolute path, which is the
        // form the photo models take as content.
        return AppDriver.writePicture(FileUtils.getInstance().getTempFile(app), 8, 8).getAbsolutePath();
    }

    private static String day(long timestamp) {
        // Day of month in GMT, the form the wheel labels are compared in, for example "7" for the
        // 7th.
        return String.valueOf(DateUtils.getGMTCalendar(timestamp).get(Calendar.DAY_OF_MONTH));
    }

    /** The labels of the wheel's items from left to right, and the one in its middle. */
    private static List<String> wheel(ViewGroup wheel, boolean middleOnly) {
        List<View> items = new ArrayList<>();
        for (int i = 0; i < wheel.getChildCount(); i++) {
            View item = wheel.getChildAt(i);
            // Skips children without a text1 label; an item is the middle one when its centre is
            // the wheel's centre, that is when left + right equals the width, for example 140 +
            // 220 = 360 on a wheel 360 wide.
            if (item.findViewById(android.R.id.text1) != null && (!middleOnly || item.getLeft() + item.getRight() == wheel.getWidth())) {
                items.add(item);
            }
        }
        // Sorted by left edge so the labels read left to right whatever the child order.
        items.sort((a, b) -> a.getLeft() - b.getLeft());
        List<String> labels = new ArrayList<>();
        for (View item : items) {
            labels.add(text(item, android.R.id.text1));
        }
        return labels;
    }

    @Test
    public void twoDaysPhotosOfABodyPartShowAsTwoWheelItemsAndPlay() throws Exception {
        firstStartDone();
        String knee = "INVICTUS_PHOTOS_LEFT_KNEE";
        // yesterday's photo, stored as the worker thread stores one, then today's through tracking
        long yesterday = DateUtils.getCurrentDatetimeTimestamp() - 24 * 60 * 60 * 1000L;
        TagModel part = INCatalogManager.getTagByElementKey(app, knee, true);
        // The media name is the part's name plus yesterday's date string, and its created time is
        // yesterday, so the album dates the photo one day back.
        part.addMedia(MediaItemTagModel.MediaItemTagBuilder.getInstance().setContentURL(cameraPhoto())
                .setName(part.getName() + "_" + DateUtils.getDateString(yesterday)).setCreatedTimestamp(yesterday).build());
        // The user's group id is passed for both group arguments of insertMediaForTag, together
        // with the private catalog feature id.
        long group = UserGroupUtils.getInstance().getUserGroupId(ApplicationController.getInstance().getUserModel(), app);
        assertTrue(new TagsAdapter(app).insertMediaForTag(part, group, group, app.getResources().getInteger(R.integer.privateCatalogFeatureId)));
        PhotoModel photo = new PhotoModel();
        photo.setFileSource(cameraPhoto());
        photo.setElementKey(knee);
        HashMap<Integer, PhotoModel> photos = new HashMap<>();
        photos.put(knee.hashCode(), photo);
        tracking(TrackingActivity.ACTION_TYPE_PHOTOS).acceptOperation(Controller.SAVE_PHOTOS_TRACKING, new PhotosMapParcelable(photos));
        // Waits for two "mediainfos" rows: yesterday's inserted media and today's tracked photo.
        synced("mediainfos", 2);

        Activity main = mainOnTab(3);
        BodyHolder body = (BodyHolder) main.findViewById(R.id.bodyHolder);
        // Waits for the body picture, because the touch position below is computed from the view's
        // laid-out size.
        assertTrue(driver.runUntil(() -> body.getDrawable() != null, TIMEOUT));
        for (BodyPartSelectionModel model : INCatalogManager.getBodyPartsForBodyOrientation(app, BodyHolder.LPBodyOrientation.LPBodyOrientationFront)) {
            if (model.getPhotoAlbumTagElementKey().equals(knee)) {
                int padding = body.getPaddingLeft();
                // Model centres are fractions of the padded area: x = fraction * (width - 2 *
                // padding) + padding, so 0.25 on a view 400 wide with padding 20 gives 0.25 * 360
                // + 20 = 110; the left padding is used for both axes.
                float x = (float) (model.getCenterMale().x * (body.getWidth() - 2 * padding) + padding);
                float y = (float) (model.getCenterMale().y * (body.getHeight() - 2 * padding) + padding);
                // A single ACTION_DOWN at the knee's male-figure centre is expected to open the
                // album, as the next wait checks.
                body.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
            }
        }
        View album = main.findViewById(R.id.photoViewer);
        assertTrue(driver.runUntil(() -> album.getVisibility() == View.VISIBLE, TIMEOUT));
        ViewGroup dates = (ViewGroup) album.findViewById(R.id.horizontalPicker);
        String today = day(DateUtils.getCurrentDatetimeTimestamp());
        assertTrue(driver.runUntil(() -> wheel(dates, false).size() == 2, TIMEOUT));
        // Yesterday sits left of today, and yesterday is also the middle item, so the album opens
        // on the older photo.
        assertEquals(Arrays.asList(day(yesterday), today), wheel(dates, false));
        assertEquals(Arrays.asList(day(yesterday)), wheel(dates, true));
        // the photo stays once the album is laid out again
        ImageView picture = (ImageView) album.findViewById(R.id.imageView);
        assertTrue(driver.runUntil(() -> picture.getDrawable() != null, TIMEOUT));
        album.requestLayout();
        // settle lets the new layout pass run before the picture's width is checked.
        driver.settle(500);
        assertTrue(picture.getDrawable().getIntrinsicWidth() > 0);

        TextView play = (TextView) main.findViewById(R.id.rightButton);
        // Play turns the button into Stop and moves the wheel on to today's photo within the
        // timeout.
        play.performClick();
        assertEquals(app.getString(R.string.btn_title_stop), play.getText().toString());
        assertTrue(driver.runUntil(() -> wheel(dates, true).equals(Arrays.asList(today)), TIMEOUT));
        // stopped and played again: the next photo now, then one every two seconds still
        play.performClick();
        play.performClick();
        // Playing again from today wraps round: idle runs only the tasks due now, and those show
        // the next photo, yesterday, at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(day(yesterday)), wheel(dates, true));
        // 2100 ms is just over the two-second step, so exactly one more step runs and today is
        // back in the middle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(Arrays.asList(today), wheel(dates, true));

        // The left button closes the album, and the play button goes back to invisible.
        main.findViewById(R.id.leftButton).performClick();
        assertEquals(View.GONE, album.getVisibility());
        assertEquals(View.INVISIBLE, play.getVisibility());
    }

    @Test
    public void continueOpensJoinTodayPageWithCampaignParameters() {
        firstStartDone();
        Activity main = mainOnTab(4);

        main.findViewById(R.id.continueButton).performClick();

        // The tap starts the view intent straight away, so it is taken from the application
        // without running the looper; getNextStartedActivity also removes it from the queue.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.quality_care_view_join_today_url)
                + "?utm_source=MyPso&utm_medium=app&utm_campaign=Join-today-app-traffic", browser.getDataString());
    }
}
