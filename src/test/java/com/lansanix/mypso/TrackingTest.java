/*
 * Runs tracking flows end to end: from MainActivity the tests open a tracking screen, rate
 * symptoms, pick triggers or take a photo, save with the action bar's right button, then check
 * both the local database through INCatalogManager and the user's rows on the StubServer. The
 * field tracking holds the screen the helpers act on, so each test must set it before calling
 * done, saveAndSync, triggers or greyed. It must be set again after an ActivityController
 * recreate, which swaps in a new activity. firstStart performs a first start with accepted terms
 * and keeps the one username for server lookups. Network changes through the ConnectivityManager
 * shadow let tests save offline and sync later.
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
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.factory.TipTagsCursorFactory;
import com.lansanix.mypso.factory.UserTrackingItemsCursorFactory;
import com.lansanix.mypso.models.TipTagModel;
import com.lansanix.mypso.models.UserTrackingItemModel;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.utils.DateUtils;
import com.lansanix.mypso.widgets.BodyHolder;
import com.lansanix.mypso.widgets.RatingBar;
import com.lansanix.mypso.widgets.SelectionListView;
import com.lansanix.mypso.widgets.TrackingButton;

import dk.alririo.platforms.bmp.providers.models.MediaItemTagModel;
import dk.alririo.platforms.bmp.providers.models.TagModel;
import dk.alririo.platforms.bmp.services.AbstractDatabaseUpdateService;
import dk.alririo.platforms.bmp.services.NewSyncDatabaseService;
import dk.alririo.platforms.bmp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Tracking from the main screen: symptoms, triggers and photos saved for today, synced to the
 * stand-in server, then the track-more screen; the user has started the app once and accepted
 * the terms.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private static final long TIMEOUT = 30000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    private StubServer server;
    /**
     * The only user the first start created; rowsOf reads that user's server rows.
     */
    private String username;
    private Activity tracking;

    @Before
    public void firstStart() throws Exception {
        server = AppDriver.startServer();
        driver.firstStartTermsAccepted();
        username = server.usernames().get(0);
        // Recorded in the preferences before main is opened, so every test's main screen starts
        // from the same state.
        UserPreferences.getInstance().startupWizardDone(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Main as the app opens it, then the tracking screen its operation (45, 46, 48) starts. */
    private Activity track(int operation) {
        MainActivity main = (MainActivity) driver.open(new Intent(app, MainActivity.class));
        main.acceptOperation(operation);
        // The new screen starts asynchronously, so the helper settles before reading the driver's
        // current activity; in these tests 45 yields the symptom ratings and 46 the trigger grid.
        driver.settle(500);
        return driver.current();
    }

    /**
     * Clicks the right button in the action bar's custom view: on a tracking screen this saves,
     * and on the track-more screen it returns to main.
     */
    private void done() {
        ((AppCompatActivity) tracking).getSupportActionBar().getCustomView().findViewById(R.id.rightButton).performClick();
    }

    /** Saves with the action bar's Done, and waits for the track-more screen's tip and, online, the sync's end. */
    private void saveAndSync() {
        long syncs = syncsDone();
        // Connectivity is read before saving: offline there is no sync to wait for, so the wait
        // then ends as soon as the tip shows.
        boolean online = Utils.getInstance().getInternetConnection(app);
        done();
        // Waits for a non-empty tip on the track-more screen and, when online, for one more
        // database-updated broadcast than before the save; with 2 counted before, for example, a
        // third must arrive.
        assertTrue(driver.runUntil(() -> tracking.findViewById(R.id.tipText) != null
                && ((TextView) tracking.findViewById(R.id.tipText)).getText().length() > 0 && (!online || syncsDone() > syncs), TIMEOUT));
        // Lets pending main-looper work run before the test reads results.
        driver.settle(500);
    }

    /** The syncs ended so far: each ends with the database-updated broadcast. */
    private long syncsDone() {
        // Robolectric records every broadcast the app sends, so within a test this count only
        // grows.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> AbstractDatabaseUpdateService.DATABASE_UPDATED_BROADCAST.equals(intent.getAction())).count();
    }

    private SelectionListView<?> triggers() {
        SelectionListView<?> grid = (SelectionListView<?>) tracking.findViewById(R.id.gridView);
        // The grid fills asynchronously; an empty grid at the timeout fails the test.
        assertTrue(driver.runUntil(() -> grid.getCount() > 0, TIMEOUT));
        return grid;
    }

    private static long[] today() {
        // Bounds of the current GMT day as DateUtils defines them: the start once the time is
        // removed, then the end from setMidnightDate on the same calendar, so the two calls must
        // run in this order.
        Calendar calendar = DateUtils.getGMTCalendar();
        DateUtils.removeTime(calendar);
        long start = calendar.getTimeInMillis();
        DateUtils.setMidnightDate(calendar);
        return new long[] {start, calendar.getTimeInMillis()};
    }

    private UserTrackingItemModel itemToday(TagModel tag) {
        long[] day = today();
        List<UserTrackingItemModel> items = INCatalogManager.getItemsFoTagBetweenDates(app, tag, day[0], day[1], UserTrackingItemsCursorFactory.FACTORY);
        // Exactly one item per tag and day is required; none or a duplicate fails here, which is
        // how the tests check that rating again updates rather than adds.
        assertEquals(1, items.size());
        return items.get(0);
    }

    /** The ids of the user's items on the server, and of the tags each hangs on. */
    private Set<Long> serverItems(Set<Long> tagIds) {
        // The tag ids go into the caller's set as a second result; sets drop duplicates, so two
        // items on one tag count that tag once.
        Set<Long> ids = new HashSet<>();
        for (JsonObject item : server.rowsOf(username, "items")) {
            ids.add(item.get("id").getAsLong());
            for (JsonElement tagId : item.getAsJsonArray("parentTagIds")) {
                tagIds.add(tagId.getAsLong());
            }
        }
        return ids;
    }

    private static int rating(JsonObject item) {
        // keyvalues is a JSON object stored as a string, so it is parsed a second time; a value
        // such as {"ratingValue":3} yields 3.
        return JsonParser.parseString(item.get("keyvalues").getAsString()).getAsJsonObject().get("ratingValue").getAsInt();
    }

    /** Tracks the catalog's first symptoms, and returns their rating bars. */
    private List<RatingBar> trackSymptoms(ArrayList<Long> symptomIds, int count) {
        // A copy is stored because subList is only a view of the caller's list; count must not
        // exceed the number of symptoms.
        UserPreferences.getInstance().setTrackedSymptoms(app, new ArrayList<>(symptomIds.subList(0, count)));
        tracking = track(45);
        // Waits until one rating bar per tracked symptom is laid out, then collects them in view
        // order.
        assertTrue(driver.runUntil(() -> AppDriver.views(tracking.getWindow().getDecorView(), RatingBar.class).size() == count, TIMEOUT));
        return AppDriver.views(tracking.getWindow().getDecorView(), RatingBar.class);
    }

    /** Gives the ratings, and returns the treatment question's answers on the next page. */
    private SelectionListView<?> rate(List<RatingBar> bars, int... ratings) {
        // The rating is the radio button's index in the scale group, so rating 3 clicks the fourth
        // button; ratings may be fewer than bars, leaving the rest unrated.
        for (int i = 0; i < ratings.length; i++) {
            ((RadioGroup) bars.get(i).findViewById(R.id.scaleRadioGroup)).getChildAt(ratings[i]).performClick();
        }
        ((ViewPager) tracking.findViewById(R.id.viewPager)).setCurrentItem(1);
        // The answers are looked up under the pager after it is asked to turn to page 1, which
        // only happens once every symptom is rated.
        return (SelectionListView<?>) tracking.findViewById(R.id.viewPager).findViewById(android.R.id.list);
    }

    private ArrayList<Long> symptomIds() {
        // Symptom ids in sort_order, with Integer.MAX_VALUE as the limit.
        return INCatalogManager.getChildrenTagIds(app, INCatalogManager.getSymptomsGroup(app), "sort_order", false, Integer.MAX_VALUE);
    }

    @Test
    public void symptomRatingsAndTreatmentAnswerAreSavedForTodayAndSynced() {
        ArrayList<Long> symptomIds = symptomIds();
        List<RatingBar> bars = trackSymptoms(symptomIds, 2);
        // the treatment question waits until every symptom is rated
        ViewPager pager = (ViewPager) tracking.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        // The pager stayed on the first page because no symptom has a rating yet.
        assertEquals(0, pager.getCurrentItem());
        // "Yes, most of the time"
        rate(bars, 3, 1).performItemClick(null, 0, 0);
        saveAndSync();

        // Each itemToday call also asserts that the tag has exactly one item today.
        UserTrackingItemModel first = itemToday(INCatalogManager.getTagByServerId(app, symptomIds.get(0)));
        UserTrackingItemModel second = itemToday(INCatalogManager.getTagByServerId(app, symptomIds.get(1)));
        UserTrackingItemModel answer = itemToday(INCatalogManager.getAreYouTakingMedicationGroup(app));
        assertEquals(3, first.getRatingValue());
        assertEquals(1, second.getRatingValue());
        // Answer position 0 is stored as rating 1.
        assertEquals(1, answer.getRatingValue());
        Set<Long> tagIds = new HashSet<>();
        // The server holds exactly these three items, each on its own tag.
        assertEquals(Set.of(first.getServerId(), second.getServerId(), answer.getServerId()), serverItems(tagIds));
        assertEquals(Set.of(symptomIds.get(0), symptomIds.get(1), INCatalogManager.getAreYouTakingMedicationGroup(app).getServerId()), tagIds);
        for (JsonObject item : server.rowsOf(username, "items")) {
            // The first symptom's row carries 3; the second symptom and the answer both carry 1.
            assertEquals(item.get("id").getAsLong() == first.getServerId() ? 3 : 1, rating(item));
        }
        // the server's reply marked the rows synced: a next sync has nothing to send
        String next = new NewSyncDatabaseService().getToSyncDataForTestCase(app, app.getResources().getInteger(R.integer.privateCatalogFeatureId), "", 0);
        assertFalse(next, next.matches(".*\\[[^\\]].*"));
    }

    @Test
    public void notEveryTimeAsksWhyAndSavesTheReason() {
        // "Not every time"
        rate(trackSymptoms(symptomIds(), 1), 2).performItemClick(null, 1, 0);
        driver.settle(500);
        // While the reason dialog is open, the screen's Done button is hidden.
        assertEquals(View.INVISIBLE, ((AppCompatActivity) tracking).getSupportActionBar().getCustomView().findViewById(R.id.rightButton).getVisibility());
        View why = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        SelectionListView<?> reasons = (SelectionListView<?>) why.findViewById(R.id.gridView);
        // The fourth reason is chosen and confirmed with the dialog's own right button, which
        // leads to track-more without the screen's Done.
        reasons.performItemClick(null, 3, 0);
        why.findViewById(R.id.rightButton).performClick();
        assertTrue(driver.runUntil(() -> tracking.findViewById(R.id.tipText) != null, TIMEOUT));
        driver.settle(500);

        // Answer position 1 is stored as rating 2.
        assertEquals(2, itemToday(INCatalogManager.getAreYouTakingMedicationGroup(app)).getRatingValue());
        Set<Long> tagIds = new HashSet<>();
        serverItems(tagIds);
        // The chosen reason reached the server as a parent tag of one of the user's items.
        assertTrue(tagIds.contains(((TagModel) reasons.getItem(3)).getServerId()));
    }

    @Test
    public void aRecreatedSymptomScreenClosesItsReasonDialogThenSavesAndTrackMoreSurvivesRecreation() {
        UserPreferences.getInstance().setTrackedSymptoms(app, new ArrayList<>(symptomIds().subList(0, 1)));
        // A second TrackingActivity is built from the intent that main started, so the controller
        // can recreate it.
        ActivityController<TrackingActivity> screen = Robolectric.buildActivity(TrackingActivity.class, track(45).getIntent()).setup();
        tracking = screen.get();
        assertTrue(driver.runUntil(() -> AppDriver.views(tracking.getWindow().getDecorView(), RatingBar.class).size() == 1, TIMEOUT));
        // "Not every time" opens the reason dialog, and the screen is recreated under it
        rate(AppDriver.views(tracking.getWindow().getDecorView(), RatingBar.class), 2).performItemClick(null, 1, 0);
        driver.settle(500);
        // Recreated while the reason dialog is open; the new instance must not bring back the
        // fragment tagged dialog.
        screen.recreate();
        // recreate replaces the activity, so the field must point at the new instance.
        tracking = screen.get();
        driver.settle(500);
        assertNull(((FragmentActivity) tracking).getSupportFragmentManager().findFragmentByTag("dialog"));

        assertTrue(driver.runUntil(() -> AppDriver.views(tracking.getWindow().getDecorView(), RatingBar.class).size() == 1, TIMEOUT));
        // Answering position 0 this time opens no reason dialog and saves directly.
        rate(AppDriver.views(tracking.getWindow().getDecorView(), RatingBar.class), 2).performItemClick(null, 0, 0);
        saveAndSync();
        assertEquals(2, itemToday(INCatalogManager.getTagByServerId(app, symptomIds().get(0))).getRatingValue());
        // the track-more screen, recreated, loads again before the activity shows its first screen
        screen.recreate();
        tracking = screen.get();
        assertTrue(driver.runUntil(() -> AppDriver.views(tracking.getWindow().getDecorView(), RatingBar.class).size() == 1, TIMEOUT));
    }

    @Test
    public void ratingAgainTheSameDayUpdatesThatDaysItemOnTheServer() {
        // First round: rating 3 and answer position 0, then done leaves track-more for main.
        rate(trackSymptoms(symptomIds(), 1), 3).performItemClick(null, 0, 0);
        saveAndSync();
        done();
        // The server id of that day's item, kept to find the same row after the second save.
        long id = itemToday(INCatalogManager.getTagByServerId(app, symptomIds().get(0))).getServerId();

        // the day's treatment answer stands
        rate(trackSymptoms(symptomIds(), 1), 1);
        saveAndSync();

        // Still one local item for the symptom, now rated 1.
        assertEquals(1, itemToday(INCatalogManager.getTagByServerId(app, symptomIds().get(0))).getRatingValue());
        // Two rows, the symptom and the answer: the second save updated the existing row rather
        // than adding a third.
        assertEquals(2, server.rowsOf(username, "items").size());
        // The row with the kept id now carries the new rating.
        assertEquals(1, rating(server.rowsOf(username, "items").stream().filter(item -> item.get("id").getAsLong() == id).findFirst().get()));
    }

    @Test
    public void aFourthTriggerCannotBeSelectedAndTrackMoreOffersWhatIsLeft() {
        tracking = track(46);
        SelectionListView<?> grid = triggers();
        // Four clicks on the first four triggers; only the first three end up selected, as the
        // next assertion checks.
        for (int i = 0; i < 4; i++) {
            grid.performItemClick(null, i, 0);
        }
        assertEquals(List.of(grid.getItem(0), grid.getItem(1), grid.getItem(2)), grid.getSelection());
        saveAndSync();

        Set<Long> tagIds = new HashSet<>();
        // One server item per selected trigger.
        assertEquals(3, serverItems(tagIds).size());
        assertEquals(Set.of(((TagModel) grid.getItem(0)).getServerId(), ((TagModel) grid.getItem(1)).getServerId(),
                ((TagModel) grid.getItem(2)).getServerId()), tagIds);
        // Track-more greys only the triggers button; symptoms and photo stay available.
        assertTrue(greyed(R.id.trackTriggers));
        assertFalse(greyed(R.id.trackSymptoms));
        assertFalse(greyed(R.id.addPhoto));
        // Collects the localized text of every tracking tip in the app's language, so the shown
        // tip must be one of them whichever is picked.
        Set<String> tips = new HashSet<>();
        String language = ApplicationController.getInstance().getLanguage();
        for (Object tip : INCatalogManager.getChildrenTags(app, INCatalogManager.getTrackingTipsRootTag(app), "sort_order", false, TipTagsCursorFactory.FACTORY)) {
            tips.add(((TipTagModel) tip).getLocalizedTip(language).getTipText());
        }
        assertTrue(tips.contains(((TextView) tracking.findViewById(R.id.tipText)).getText().toString()));

        // Done goes back to the main screen
        done();
        assertTrue(driver.runUntil(() -> driver.current() instanceof MainActivity, TIMEOUT));
    }

    private boolean greyed(int button) {
        // A button counts as greyed when its icon's color filter is a PorterDuffColorFilter in the
        // white40 color; the casts require that kind of filter.
        ImageView icon = (ImageView) ((TrackingButton) tracking.findViewById(button)).findViewById(android.R.id.icon);
        return ((PorterDuffColorFilter) icon.getDrawable().getColorFilter()).getColor() == tracking.getResources().getColor(R.color.white40);
    }

    @Test
    public void aDeselectedTriggerIsDeletedOnTheServer() {
        tracking = track(46);
        SelectionListView<?> grid = triggers();
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 0);
        saveAndSync();
        // After the first save, done returns to main so track can start the triggers screen
        // afresh.
        done();

        // the triggers screen, recreated, still shows what was tracked
        ActivityController<TrackingActivity> screen = Robolectric.buildActivity(TrackingActivity.class, track(46).getIntent()).setup();
        tracking = screen.get();
        triggers();
        screen.recreate();
        tracking = screen.get();
        grid = triggers();
        assertEquals(List.of(grid.getItem(0), grid.getItem(1)), grid.getSelection());
        // Clicking the first trigger deselects it, and clicking the third adds a new one.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 2, 0);
        saveAndSync();

        Set<Long> tagIds = new HashSet<>();
        Set<Long> itemIds = serverItems(tagIds);
        // Only the second and third triggers remain on the server, so the deselected item was
        // deleted there.
        assertEquals(Set.of(((TagModel) grid.getItem(1)).getServerId(), ((TagModel) grid.getItem(2)).getServerId()), tagIds);
        long[] day = today();
        // Locally the first trigger has no item for today either.
        assertTrue(INCatalogManager.getItemsFoTagBetweenDates(app, (TagModel) grid.getItem(0), day[0], day[1]).isEmpty());
        // The second trigger kept its original server item.
        assertTrue(itemIds.contains(itemToday((TagModel) grid.getItem(1)).getServerId()));
    }

    @Test
    public void triggersTrackedOfflineAreSentWithTheNextStart() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the offline save.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tracking = track(46);
        SelectionListView<?> grid = triggers();
        grid.performItemClick(null, 0, 0);
        // Offline, saveAndSync waits only for the tip, not for a sync.
        saveAndSync();
        // The item saved offline carries a negative server id, and the server has no rows yet.
        assertTrue(itemToday((TagModel) grid.getItem(0)).getServerId() < 0);
        assertTrue(server.rowsOf(username, "items").isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A new start with the network back must send the pending item to the server.
        driver.launch();
        assertNotNull(driver.runUntilActivityStarts(TIMEOUT));

        // The server now holds exactly that item, under the id the local item has after the start.
        assertEquals(Set.of(itemToday((TagModel) grid.getItem(0)).getServerId()), serverItems(new HashSet<>()));
    }

    @Test
    public void triggersTrackedOnAScreenOpenedOfflineAreSyncedWhenTheNetworkIsBack() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The screen is opened offline and the network is restored before saving, so saveAndSync
        // reads online and waits for a sync.
        tracking = track(46);
        SelectionListView<?> grid = triggers();
        grid.performItemClick(null, 1, 0);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        saveAndSync();

        assertTrue(serverItems(new HashSet<>()).contains(itemToday((TagModel) grid.getItem(1)).getServerId()));
    }

    @Test
    public void aPhotoIsAskedForGenderFirstThenStoredForTheBodyPartAndSynced() throws Exception {
        // Tab index 2 on main opens a dialog with the add photo button, a gender dialog comes
        // next, and choosing female opens the photo screen.
        MainActivity main = (MainActivity) driver.open(new Intent(app, MainActivity.class));
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
        driver.settle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.addPhoto).performClick();
        driver.settle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.femaleButton).performClick();
        driver.settle(500);
        tracking = driver.current();
        BodyHolder body = (BodyHolder) tracking.findViewById(R.id.bodyHolder);
        // The figure is touched only once its drawable is set and the view is laid out, since the
        // touch coordinates scale with its size.
        assertTrue(driver.runUntil(() -> body.getDrawable() != null && body.getWidth() > 0, TIMEOUT));

        // the female figure's left upper arm, where the male figure has none
        float reach = 15 * app.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        // The touch lands at 25% of the height and 1.5 reach left of 80% of the width; at a
        // density of 3, reach is 45 px and the offset 67.5 px.
        body.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, body.getWidth() * 0.80f - 1.5f * reach, body.getHeight() * 0.25f, 0));
        String part = app.getString(R.string.body_part_left_upper_arm);
        // The label names the part hit and ends with the left upper arm's string.
        assertTrue(((TextView) tracking.findViewById(R.id.label1)).getText().toString().endsWith(part));
        // a capture cancelled in the camera, then taken again
        tracking.findViewById(R.id.takePhoto).performClick();
        // The first camera intent is answered with RESULT_CANCELED and no data.
        shadowOf(tracking).receiveResult(driver.runUntilActivityStarts(TIMEOUT), Activity.RESULT_CANCELED, null);
        tracking.findViewById(R.id.takePhoto).performClick();
        // The second capture is answered through the driver with 32 and 24.
        driver.answerCamera(driver.runUntilActivityStarts(TIMEOUT), 32, 24);
        saveAndSync();

        long[] day = today();
        // The photo tag for the left upper arm, looked up within today's bounds.
        TagModel tag = INCatalogManager.getTagByElementKey(app, "INVICTUS_PHOTOS_LEFT_UPPER_ARM", true, day[0], day[1]);
        // Exactly one media item, so the cancelled capture added none.
        assertEquals(1, tag.getMediaSize());
        MediaItemTagModel photo = tag.getMedia(0);
        // The stored photo is a non-empty file at the path of its content URL.
        assertTrue(new File(Uri.parse(photo.getContentURL()).getPath()).length() > 0);
        List<JsonObject> media = server.rowsOf(username, "mediainfos");
        assertEquals(1, media.size());
        // The server's single mediainfo row has the local photo's server id and points at the
        // photo tag's server id.
        assertEquals(photo.getServerId(), media.get(0).get("id").getAsLong());
        assertEquals(tag.getServerId(), media.get(0).get("tagId").getAsLong());
        // Choosing female stored gender value 2.
        assertEquals(2, UserPreferences.getInstance().getGender(app));
    }
}
