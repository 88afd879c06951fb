/*
 * Runs NewSyncDatabaseService on hand-built sync replies, then reads the results back through the
 * content resolver, so each test covers the write path and the provider read path together. The
 * nested application switches the config to an encrypted database before anything else reads it.
 * Each test builds a reply with edited or as a deletions object and passes it to sync. It then
 * checks rows with readOne, which also insists on exactly one row, or with count.
 */
package dk.alririo.platforms.bmp.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.config.Config;
import dk.alririo.platforms.bmp.config.ConfigUtils;
import dk.alririo.platforms.bmp.providers.items.Items;
import dk.alririo.platforms.bmp.providers.tags.Tags;
import dk.alririo.platforms.bmp.services.NewSyncDatabaseService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sync replies written by NewSyncDatabaseService into the encrypted database, read back through
 * TagsProvider and ItemsProvider as the app's screens read them.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = SyncedCatalogProvidersTest.EncryptedDbApplication.class)
public class SyncedCatalogProvidersTest {

    /**
     * Asks for the encrypted database before the providers start, as the app's application does.
     */
    public static class EncryptedDbApplication extends BmpApplication {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            // Android calls attachBaseContext before it creates the app's content providers, and
            // Application.onCreate only after them, so setting the config here means it is already
            // in place when the providers start.
            ConfigUtils.getInstance(base).setConfig(new Config.ConfigBuilder().setIsDbEncrypted(true).build());
        }
    }

    /**
     * Feature id passed to every sync, so all replies in this class land in the same feature.
     */
    private static final int FEATURE_ID = 1;
    /**
     * Tag 10 lists item 20 in items, and item 20 names tag 10 as its parent, so the pair is linked
     * both ways; keyvalues is a JSON string, here holding an empty object.
     */
    private static final String SYMPTOM_TAG = "{\"id\":10,\"name\":\"Itching\",\"elementKey\":\"SYMPTOM_ITCHING\","
            + "\"keyvalues\":\"{}\",\"isPublic\":true,\"items\":[20]}";
    /**
     * keyvalues is JSON text nested inside JSON, hence the escaped quotes; once parsed it is the
     * string {"rating":3}, which the items provider returns in json_data.
     */
    private static final String RATING_ITEM = "{\"id\":20,\"name\":\"rating\",\"parentTagIds\":[10],"
            + "\"keyvalues\":\"{\\\"rating\\\":3}\"}";

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private void sync(String reply) throws Exception {
        // setupService creates the service and calls onCreate; the test then calls
        // updateDatabaseForTestCase directly instead of sending the service an intent.
        NewSyncDatabaseService service = Robolectric.setupService(NewSyncDatabaseService.class);
        service.updateDatabaseForTestCase(RuntimeEnvironment.getApplication(), new JSONObject(reply), FEATURE_ID);
    }

    /**
     * Arguments are pasted in raw, so each may be one object or several separated by commas;
     * mediainfos is always empty. For example, edited(SYMPTOM_TAG, RATING_ITEM) yields
     * {"edited":{"tags":[{..."id":10...}],"items":[{..."id":20...}],"mediainfos":[]}}.
     */
    private static String edited(String tags, String items) {
        return "{\"edited\":{\"tags\":[" + tags + "],\"items\":[" + items + "],\"mediainfos\":[]}}";
    }

    /**
     * Queries with no projection or selection and fails the test unless exactly one row comes
     * back, using the URI as the failure message. getColumnIndexOrThrow fails on an unknown column
     * name instead of reading index -1.
     */
    private String readOne(Uri uri, String column) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        try {
            assertEquals(uri.toString(), 1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        } finally {
            // The cursor is closed even when the row-count assert fails.
            cursor.close();
        }
    }

    private int count(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        try {
            // No assertion here, so an empty result is a valid answer of zero.
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void syncedTagAndItemAreServedByTheProviders() throws Exception {
        sync(edited(SYMPTOM_TAG, RATING_ITEM));

        // Confirms that the nested application took effect, so the reads below ran with the
        // encrypted setting and not the default.
        assertTrue(ConfigUtils.getInstance(RuntimeEnvironment.getApplication()).getConfig().isDbEncrypted());
        assertEquals("SYMPTOM_ITCHING", readOne(Tags.CONTENT_URI, "element_key"));
        assertEquals("Itching", readOne(Uri.withAppendedPath(Tags.CONTENT_ID_URI_BASE, "10"), "name"));
        // Items can be read by their parent tag's id; json_data holds the unescaped keyvalues
        // text.
        assertEquals("{\"rating\":3}", readOne(Uri.withAppendedPath(Items.CONTENT_BY_TAG_URI_BASE, "10"), "json_data"));
        assertEquals("rating", readOne(Uri.withAppendedPath(Items.CONTENT_ID_URI_BASE, "20"), "name"));
    }

    @Test
    public void aLaterReplyForTheSameIdsUpdatesTheRowsInPlace() throws Exception {
        sync(edited(SYMPTOM_TAG, RATING_ITEM));
        // Same ids 10 and 20 with new values: replace matches the escaped text exactly as written
        // in RATING_ITEM, so rating 3 becomes 1 and the name Itching becomes Itch.
        sync(edited(SYMPTOM_TAG.replace("Itching", "Itch"), RATING_ITEM.replace("rating\\\":3", "rating\\\":1")));

        // Because readOne demands exactly one row, a pass means tag 10 was updated rather than a
        // second row being added.
        assertEquals("Itch", readOne(Tags.CONTENT_URI, "name"));
        assertEquals("{\"rating\":1}", readOne(Uri.withAppendedPath(Items.CONTENT_BY_TAG_URI_BASE, "10"), "json_data"));
    }

    @Test
    public void deletingATagTakesItsOrphanedItemsAlong() throws Exception {
        sync(edited(SYMPTOM_TAG, RATING_ITEM));
        // The deletion reply names only tag 10; item 20 is not listed.
        sync("{\"deleted\":{\"tags\":[10]}}");

        assertEquals(0, count(Tags.CONTENT_URI));
        // Item 20's only parent was tag 10, so the test expects the item to be removed along with
        // the tag.
        assertEquals(0, count(Uri.withAppendedPath(Items.CONTENT_ID_URI_BASE, "20")));
    }
}
