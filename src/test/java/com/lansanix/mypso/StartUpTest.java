/*
 * Drives the app's start-up through Robolectric and checks which screen follows, what the
 * StubServer received and what was stored locally. Each test gets its own server from startServer,
 * and stopServer stops it. Most tests launch the app with AppDriver, then wait with runUntil or
 * runUntilActivityStarts for a condition or for the next started Intent. Tests of a later start
 * first call firstStartTermsAccepted, so a user already exists. Offline cases clear the active
 * network before launching, and the welcome tests open WelcomeActivity directly.
 */
package com.lansanix.mypso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lansanix.mypso.accesslayer.INCatalogManager;
import com.lansanix.mypso.preferences.UserPreferences;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.config.ConfigUtils;
import dk.alririo.platforms.bmp.providers.models.TagModel;
import dk.alririo.platforms.bmp.services.AbstractDatabaseUpdateService;
import dk.alririo.platforms.bmp.services.NewSyncDatabaseService;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * The app's start against the stand-in server: splash, version check, anonymous user, login,
 * sync, then the welcome screen or the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * Upper bound for the driver's waits that are expected to succeed; the update test passes a
     * shorter 2000 where the wait is expected to end with nothing started.
     */
    private static final long TIMEOUT = 30000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    /**
     * Assigned per test in startServer, so each test sees only the usernames and rows its own run
     * produced.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits until the most recent AlertDialog exists and is showing, fails the test if that never
     * happens, and returns it for checks on title, message or buttons.
     */
    private AlertDialog dialogShowing() {
        assertTrue(driver.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), TIMEOUT));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void goOffline() {
        // With no active NetworkInfo the app's start takes the device as offline, as the offline
        // tests below expect; it must run before launch so the start sees it.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    @Config(qualifiers = "w360dp-h720dp-xxhdpi")
    public void splashOnATallScreenShowsTheTallPicture() {
        Drawable picture = ((ImageView) driver.launch().findViewById(R.id.imageContainer)).getDrawable();
        // Intrinsic height over width must lie within 1.65 to 1.75; a 1080 by 1836 picture, for
        // example, gives exactly 1.7.
        assertEquals(1.7, (double) picture.getIntrinsicHeight() / picture.getIntrinsicWidth(), 0.05);
    }

    @Test
    public void firstStartCreatesUserSyncsCatalogAndOpensWelcome() throws Exception {
        // One three-byte PNG in the tracking tips group, so the media download at the end has
        // exactly one file to fetch.
        server.addCatalogMedia(Constants.TRACKING_TIPS_GROUP, "tip", "image/png", new byte[] {1, 2, 3});
        driver.launch();
        Intent next = driver.runUntilActivityStarts(TIMEOUT);

        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // A single user on the server shows the first start created one, and the app's user model
        // holds that same username.
        assertEquals(1, server.usernames().size());
        assertEquals(server.usernames().get(0), ApplicationController.getInstance().getUserModel().getUsername());
        // the sync needs the session of the login, and wrote the catalog into the database
        TagModel symptoms = INCatalogManager.getSymptomsGroup(app);
        assertNotNull(symptoms);
        assertFalse(INCatalogManager.getChildrenTagIds(app, symptoms, null, false, -1).isEmpty());
        assertTrue(ConfigUtils.getInstance(app).getConfig().isDbEncrypted());
        // then the media download fetches the catalog's media
        File media = BmpApplication.getInstance().getMediaFilesDirectory();
        // The download runs after the start has moved on, so the test polls until the media
        // directory holds the one file added above.
        assertTrue(driver.runUntil(() -> media.list().length == 1, TIMEOUT));
    }

    @Test
    public void laterStartLogsInWithStoredCredentialsAndOpensMain() {
        driver.firstStartTermsAccepted();

        driver.launch();
        Intent next = driver.runUntilActivityStarts(TIMEOUT);

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Still one user: the later start logged in as the stored user instead of creating
        // another.
        assertEquals(1, server.usernames().size());
    }

    @Test
    public void syncServiceRestartedByTheSystemWithoutItsIntentSyncsAgain() {
        driver.firstStartTermsAccepted();
        // Counts every broadcast sent so far, so skipping that many below leaves only those sent
        // after the restart.
        long syncs = shadowOf(app).getBroadcastIntents().size();

        // The system hands a restarted service a null Intent; the service is created fresh and
        // given startId 1.
        Robolectric.buildService(NewSyncDatabaseService.class).create().get().onStartCommand(null, 0, 1);

        assertTrue(driver.runUntil(() -> shadowOf(app).getBroadcastIntents().stream().skip(syncs)
                .anyMatch(intent -> AbstractDatabaseUpdateService.DATABASE_UPDATED_BROADCAST.equals(intent.getAction())), TIMEOUT));
    }

    @Test
    public void requiredUpdateShowsBlockingDialog() {
        server.setClientUpdate("99.0", null, "http://localhost/update");
        FragmentActivity splash = (FragmentActivity) driver.launch();

        AlertDialog dialog = dialogShowing();

        assertEquals(app.getString(R.string.alert_title_client_update_feature_update_required), shadowOf(dialog).getTitle());
        // No fragment under the WAIT tag, no next screen within 2000, and no user on the server:
        // the start stops at the update check.
        assertNull(splash.getSupportFragmentManager().findFragmentByTag(AbstractActivity.WAIT));
        assertNull(driver.runUntilActivityStarts(2000));
        assertTrue(server.usernames().isEmpty());
        // Pressing the negative button must finish the splash screen.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(driver.runUntil(splash::isFinishing, TIMEOUT));
    }

    @Test
    public void offlineFirstStartShowsNoConnectionMessageAndCloses() {
        goOffline();
        FragmentActivity splash = (FragmentActivity) driver.launch();

        AlertDialog dialog = dialogShowing();

        assertEquals(app.getString(R.string.first_time_load_view_error_message_no_internet_connection), shadowOf(dialog).getMessage());
        // Confirming the message finishes the splash, and the server never saw a user.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.runUntil(splash::isFinishing, TIMEOUT));
        assertTrue(server.usernames().isEmpty());
    }

    @Test
    public void offlineLaterStartGoesOnOffline() {
        driver.firstStartTermsAccepted();
        // Offline only after the first start, so a user and stored credentials already exist when
        // the app launches without a network.
        goOffline();

        driver.launch();
        AlertDialog dialog = dialogShowing();
        assertEquals(app.getString(R.string.no_internet_connection_dialog_message), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Unlike a first start, confirming this dialog lets the start go on to the main screen.
        assertEquals(MainActivity.class.getName(), driver.runUntilActivityStarts(TIMEOUT).getComponent().getClassName());
    }

    /**
     * Opens WelcomeActivity directly and polls until its continue button is in the view tree
     * before handing it to the tests.
     */
    private WelcomeActivity welcome() {
        WelcomeActivity welcome = (WelcomeActivity) driver.open(new Intent(app, WelcomeActivity.class));
        driver.runUntil(() -> welcome.findViewById(R.id.continueButton) != null, TIMEOUT);
        return welcome;
    }

    @Test
    public void acceptingTermsStoresThemAndOpensMain() {
        WelcomeActivity welcome = welcome();
        Button continueButton = (Button) welcome.findViewById(R.id.continueButton);
        // Continue stays disabled until the legal terms check box is ticked.
        assertFalse(continueButton.isEnabled());

        ((CheckBox) welcome.findViewById(R.id.acceptLegalTermsCheck)).performClick();
        assertTrue(continueButton.isEnabled());
        continueButton.performClick();

        // Accepting is persisted: the preference no longer asks to show the terms, and the welcome
        // screen finishes after starting main.
        assertFalse(UserPreferences.getInstance().showTermsOfUse(app));
        assertEquals(MainActivity.class.getName(), driver.runUntilActivityStarts(TIMEOUT).getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void legalTermsOpenInWebView() {
        WelcomeActivity welcome = welcome();

        welcome.findViewById(R.id.acceptLegalTermsText).performClick();
        // The web view is looked up only after it appears, since clicking the terms text adds it
        // later.
        driver.runUntil(() -> welcome.findViewById(R.id.web1) != null, TIMEOUT);

        WebView page = (WebView) welcome.findViewById(R.id.web1);
        // Robolectric's WebView shadow records the last loadDataWithBaseURL call, so the test
        // reads the HTML handed to it rather than a rendered page.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
    }
}
