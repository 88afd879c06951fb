/*
 * Acts as the process-wide Android application object and central store for app state kept in
 * shared preferences: session and login data, sync timestamps, local id counters, role lists and
 * the database encryption key. Most setters build an editor on the default preferences and hand it
 * to the pluggable preferences saver rather than committing it themselves, so a change is written
 * only if a saver is set. Two named stores sit beside the default one: "user_preferences" holds
 * the encryption key and the serialized user, and "user_persistent_preferences" holds the
 * unique-id counters. onCreate must run first, since it publishes the static instance, installs
 * the saver and writes startup defaults. The class also resolves the media cache directory, builds
 * SSL socket factories that trust a bundled BKS keystore, and reads version values from the
 * manifest meta-data.
 */
package dk.alririo.platforms.bmp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.GsonBuilder;

import dk.alririo.platforms.bmp.config.Config;
import dk.alririo.platforms.bmp.models.UserModel;
import dk.alririo.platforms.bmp.utils.AbstractPreferencesSaver;
import dk.alririo.platforms.bmp.utils.ExtendedWikiHelper;
import dk.alririo.platforms.bmp.utils.PlatformSpecificFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.sqlcipher.database.SQLiteDatabase;

import org.acra.ACRA;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom {@link Application} used in the BMP
 *
 */
public class BmpApplication extends Application{

    /**
     * Static handle to the running application, assigned in onCreate; getInstance returns null if
     * it is called before that.
     */
    protected static BmpApplication instance;

    /**
     * Key used to save and retrieve the key use to encrypt/decrypt the DB
     */
    public static final String ENCRYPTION_KEY = "encryption_key";
    /**
     * Key for a boolean in the default preferences, written by setDbInitialized and read by
     * isDbInitialized, which treats an absent value as false.
     */
    public static final String DB_INITIALIZED_KEY = "db_init_key";
    public static final String USER_ROLES_KEY = "user_roles_key";

    /**
     * saver used to persist changes to preferences
     */
    protected AbstractPreferencesSaver preferencesSaver;

    /**
     * Startup order matters: the saver must be installed before the four default setters below,
     * because each of them drops its edit when preferencesSaver is null.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();

        //We set the instance of the Class
        instance = this;

        // ACRA is initialized before any call below can reach the error reporter, as
        // getBmpVersionCode and getBmpVersion do on failure.
        ACRA.init(this);

        //The Cookie Manager manages the http cookies
        CookieManager cookieManager = new CookieManager();
        // Installing a process-wide CookieManager means HttpURLConnection-based requests keep and
        // resend cookies across calls without any per-request handling.
        CookieHandler.setDefault(cookieManager);
        //We get the used Preference Helper class in order to save the programatically modifications at the shared preferences
        preferencesSaver = PlatformSpecificFactory.getInstance().getPreferencesSaver(this);

        // These four writes run on every launch, so the device update time, ACRA switch,
        // user-based flag and sync mode are reset to fixed values each time the process starts,
        // whatever was stored before.
        setDeviceLastUpdate(0L);

        // The stored key "acra.disable" is set to true, so whether ACRA sends reports depends on
        // that preference being read elsewhere.
        setAcraDisable(true);

        setUserBased(true);
        
        setSyncMode(BmpConstants.SyncModes.NEW_CATALOG);
        
        /*
         * To aid developers when coding this will flag any illegal disk access
         * or network access on the main thread.
         */
        if(BmpConstants.DEBUG_MODE){
            // In debug builds only, main-thread disk reads, disk writes and network access are
            // logged rather than crashing the app.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads()
                    .detectDiskWrites().detectNetwork()
                    .penaltyLog().build());
            // Leaked SQLite objects are always detected; closable-object detection is added only
            // when the platform supports it, which the HONEYCOMB flag gates.
            StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects();
            StrictMode.setVmPolicy(BmpConstants.SUPPORTS_HONEYCOMB ?
                    vmBuilder.detectLeakedClosableObjects().penaltyLog().build() :
                    vmBuilder.penaltyLog().build());
        }
        try {
            ExtendedWikiHelper.INTERNAL_IMAGES_PATH =
                    "file://" + getMediaFilesDirectory().getPath() + "/";
        } catch (FileNotFoundException e) {
            // Without any cache directory the path is left unset and the user is told by a long
            // toast; startup still continues.
            e.printStackTrace();
            Toast.makeText(this,
                    R.string.no_external_storage_support_message,
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Initializes the application with the given configuration
     *
     * @param config the configuration object of the BMP
     */
    public void init(Config config) {
        // encrypted databases need the native SQLCipher libraries loaded
        if (config.isDbEncrypted()) {
            // SQLCipher's native libraries must be loaded before any encrypted database is opened;
            // for unencrypted configs this method does nothing.
            SQLiteDatabase.loadLibs(getApplicationContext());
        }
    }

    /**
     * Sets the Database initialized status
     *
     * @param initialized
     *            true if db is init
     */
    public void setDbInitialized(boolean initialized) {
        // Unlike most setters here, this one commits directly, so the flag is written even when no
        // preferences saver is set.
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(DB_INITIALIZED_KEY, initialized);
        e.commit();
        e.clear();
    }

    /**
     * Sets the saver used to persist preferences changes
     *
     * @param preferencesSaver
     *            an implementation of and {@link AbstractPreferencesSaver}
     */
    public void setPreferencesSaver(final AbstractPreferencesSaver preferencesSaver) {
        // Replaces the saver used by every later setter; passing null makes those setters skip
        // saving their edits.
        this.preferencesSaver = preferencesSaver;
    }

    /**
     * Sets the encryption key to be used for the database.
     */
    public void setStoredEncryptionKey(String encryptionKey) {
        // The key goes into the private "user_preferences" store and is committed immediately,
        // independent of the preferences saver.
        SharedPreferences prefs = this.getSharedPreferences(
                "user_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(ENCRYPTION_KEY, encryptionKey);
        e.commit();
        e.clear();
    }

    /**
     * Stores the enum constant's name, for example "NEW_CATALOG", so getSyncMode can turn it back
     * with valueOf.
     */
    @SuppressLint("CommitPrefEdits")
	public void setSyncMode(BmpConstants.SyncModes syncMode){
    	final SharedPreferences preferences = PreferenceManager
    			.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor edit = preferences.edit();
    	edit.putString("sync_mode", syncMode.toString());
    	// The editor is handed over uncommitted; the saver decides how it is written, and with no
    	// saver the value is lost.
    	if (preferencesSaver != null) {
    		preferencesSaver.savePreferences(edit, false);
    	}
    }
    
    /**
     * Read back by getUserBased, which returns false when the key is absent.
     */
    @SuppressLint("CommitPrefEdits")
    public void setUserBased(boolean isUserBased) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("user_based", isUserBased);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(edit, false);
        }
    }

    /**
     * No getter in this class reads "tabs_based"; the value is only written here.
     */
    @SuppressLint("CommitPrefEdits")
    public void setTabBased(boolean isTabBased) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("tabs_based", isTabBased);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(edit, false);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void setAcraDisable(boolean isDisabled) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("acra.disable", isDisabled);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(edit, false);
        }
    }

    /**
     * Determines if the database has been initialized
     *
     * @return true if it has been initialized
     */
    public boolean isDbInitialized() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                DB_INITIALIZED_KEY, false);
    }

    /**
     * Determines if framework works smoothly as on an individual basis or using
     * repositories.
     *
     * @return true if it is enabled for individual basis.
     */
    public boolean getUserBased() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "user_based", false);
    }
    
    /**
     * Returns OLD_CATALOG when the key is absent, since that is the default string given to
     * valueOf.
     */
    public BmpConstants.SyncModes getSyncMode(){
    	BmpConstants.SyncModes toReturn = BmpConstants.SyncModes.OLD_CATALOG;
    	try{
    		// valueOf needs the exact constant name stored by setSyncMode; a ClassCastException,
    		// thrown when the key holds a non-String value, is printed and the OLD_CATALOG
    		// fallback is returned.
    		toReturn = BmpConstants.SyncModes.valueOf(PreferenceManager.getDefaultSharedPreferences(
    				this).getString("sync_mode", "OLD_CATALOG"));
    	}catch(ClassCastException e){
    		e.printStackTrace();
    	}
    	return toReturn;
    }

    /**
     * Retrieves the directory for the media files
     *
     * @return the local path to the directory containing media files; if it's
     *         the first time we are retrieving this value, the directory is be
     *         created
     * @throws FileNotFoundException
     */
    public File getMediaFilesDirectory() throws FileNotFoundException {
        // External cache is preferred when storage is mounted and the app has an external cache
        // dir; otherwise the internal cache is used; the directory name comes from a string
        // resource in both cases.
        File mediaDirectory;
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())
                && getExternalCacheDir() != null) {
            mediaDirectory = new File(getExternalCacheDir().getPath()
                    + File.separator + getString(R.string.media_files_dir));
            // The subdirectory is created on first use, so later calls return the same existing
            // folder.
            if (!mediaDirectory.exists()) {
                mediaDirectory.mkdir();
            }
        } else if (getCacheDir() != null) {
            mediaDirectory = new File(getCacheDir().getPath() + File.separator
                    + getString(R.string.media_files_dir));
            if (!mediaDirectory.exists()) {
                mediaDirectory.mkdir();
            }
        } else {
            // Reached only when neither cache directory is available; onCreate catches this and
            // shows a toast.
            throw new FileNotFoundException(
                    "the current device does not have a valid SD card or internal storage space with writting permissions");
        }
        return mediaDirectory;
    }

    @SuppressLint("CommitPrefEdits")
    public void setIsLoggedIn(boolean isLogged) {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = pref.edit();
        // The key is spelled "is_looged_in" here and in getIsLoggedIn, and the two must keep
        // matching.
        e.putBoolean("is_looged_in", isLogged);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(e, false);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void setCookie(String cookie) {
        final SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = pref.edit();
        // Read back by getCookie, which returns an empty string when nothing has been saved.
        e.putString("user_cookie", cookie);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(e, false);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void setUserId(long userId) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        // Read back by getSavedUserId, with 0 as the value when unset.
        edit.putLong("user_id", userId);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(edit, false);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void setUserLogin(String localLogin) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("user_login", localLogin);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(edit, false);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void setUserPassword(String localPassword) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        // The password is kept in the default preferences as given and returned by
        // getUserPassword, or "" if unset.
        edit.putString("user_password", localPassword);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(edit, false);
        }
    }

    /**
     * The user model is serialized to JSON with Gson and stored in "user_preferences", the same
     * store that getUserModel reads.
     */
    @SuppressLint("CommitPrefEdits")
    public void setUser(UserModel userModel) {
        // We save the user data
        final SharedPreferences preferences = getSharedPreferences(
                "user_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        GsonBuilder gsonBuilder = new GsonBuilder();
        edit.putString("user_model", gsonBuilder.create().toJson(userModel));
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(edit, false);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void setUserRoles(ArrayList<BmpConstants.Roles> userRoles){
    	final SharedPreferences preferences = PreferenceManager
    			.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor edit = preferences.edit();
    	// ArrayList.toString writes the roles as "[X, Y]"; getUserRoles relies on that exact shape
    	// to parse them back.
    	edit.putString("user_roles", userRoles.toString());
    	if(preferencesSaver != null){
    		preferencesSaver.savePreferences(edit, false);
    	}
    }
    
    /**
     * Sets the value of the last updated database in the device
     *
     * @param lastServerUpdate
     *            a string representing the date
     */
    @SuppressLint("CommitPrefEdits")
    public void setLastUpdate(String lastServerUpdate) {
        // The date is stored as an opaque string; getLastUpdate returns "" when nothing has been
        // stored.
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("last_update_date", lastServerUpdate);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(edit, false);
        }
    }
    
    
    
    /**
     * Sets the value of the last updated database in the device
     *
     * @param lastServerUpdate
     *            a long representing the date
     */
    @Deprecated
    @SuppressLint("CommitPrefEdits")
    public void setNewSyncLastUpdate(long lastServerUpdate) {
        // Uses the bare key with no feature suffix, so it is separate from the per-feature values
        // written by the two-argument overload.
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("new_sync_last_update_date", lastServerUpdate);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(edit, false);
        }
        
    }
    
    /**
     * Sets the value of the last updated database in the device for a given Feature
     *
     * @param lastServerUpdate
     *            a long representing the date
     */
    @SuppressLint("CommitPrefEdits")
    @TargetApi(3)
    public void setNewSyncLastUpdate(long lastServerUpdate, int featureId) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        // The key gets the feature id as a suffix: featureId 12 writes
        // "new_sync_last_update_date_12".
        edit.putLong("new_sync_last_update_date".concat("_").concat(String.valueOf(featureId)), lastServerUpdate);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(edit, false);
        }
        
    }
    
    /**
     * Resets the new sync last updates in the device for each feature
     */
    @SuppressLint("CommitPrefEdits")
    @TargetApi(3)
    public void resetNewSyncLastUpdates() {
		// Feature ids come from an integer-array resource; every listed feature gets its suffixed
		// key set to 0.
		int[] syncFeatureIds = getResources().getIntArray(R.array.sync_feature_ids);
		int idsLen = syncFeatureIds.length;
		// With no saver nothing is written at all, and the loop is skipped.
		if (preferencesSaver != null) {
			final SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = preferences.edit();
			// Pre-decrementing walks the array from the last index down to 0: for three ids it
			// visits indexes 2, 1 and 0, then stops when the counter reaches -1.
			while (--idsLen > -1) {
				edit.putLong("new_sync_last_update_date".concat("_").concat(
						String.valueOf(syncFeatureIds[idsLen])), 0);
			}
			// All resets share one editor, so they are saved together in a single call.
			preferencesSaver.savePreferences(edit, false);
		}
    }

    /**
     * Sets the date of the last time the device updated his database
     *
     * @param lastDeviceUpdate
     *            of type long in milliseconds
     */
    @SuppressLint("CommitPrefEdits")
    public void setDeviceLastUpdate(long lastDeviceUpdate) {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = preferences.edit();
        // onCreate calls this with 0 on every launch, so getDeviceLastUpdate returns 0 until
        // something sets it again after startup.
        edit.putLong("device_last_update_date", lastDeviceUpdate);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(edit, false);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void incrementCategoryLastInsertId() {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();
        // Category insert ids count downward from -2: the first call reads the default -2 and
        // stores -3, and the next stores -4.
        int lastInsertId = preferences.getInt("last_inserted_category_id", -2);
        editor.putInt("last_inserted_category_id", --lastInsertId);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(editor, false);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void incrementCategoryLastUniqueId() {
        final SharedPreferences preferences = getSharedPreferences(
                "user_persistent_preferences",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // Unique-id counters live in "user_persistent_preferences" and count upward from 1: the
        // first call stores 2, so getCategoryLastUniqueId then returns "Android_Unique2".
        long lastInsertId = preferences.getLong(
                "last_inserted_category_unique_id", 1L);
        editor.putLong("last_inserted_category_unique_id", ++lastInsertId);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(editor, false);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void incrementMediaLastInsertId() {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();
        // Media insert ids start at -1: the first call stores -2, then -3.
        int lastInsertId = preferences.getInt("last_inserted_media_id", -1);
        editor.putInt("last_inserted_media_id", --lastInsertId);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(editor, false);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void incrementMediaLastUniqueId() {
        final SharedPreferences preferences = getSharedPreferences(
                "user_persistent_preferences",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        long lastInsertId = preferences.getLong("last_inserted_media_unique_id",
                1L);
        editor.putLong("last_inserted_media_unique_id", ++lastInsertId);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(editor, false);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void incrementExerciseLastInsertId() {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = preferences.edit();
        // Exercise insert ids follow the same downward pattern from -1 as media ids.
        int lastInsertId = preferences.getInt("last_inserted_exercise_id", -1);
        editor.putInt("last_inserted_exercise_id", --lastInsertId);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(editor, false);
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void incrementItemLastUniqueId() {
        final SharedPreferences preferences = getSharedPreferences(
                "user_persistent_preferences",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        // Item unique ids share the "last_inserted_exercise_unique_id" key with
        // getItemLastUniqueId, so the increment and the getter must keep using that same key.
        long lastInsertId = preferences.getLong(
                "last_inserted_exercise_unique_id", 1L);
        editor.putLong("last_inserted_exercise_unique_id", ++lastInsertId);
        if (preferencesSaver != null) {
            preferencesSaver.savePreferences(editor, false);
        }
    }

    /**
     * Hook for resetting the preferences set per user; does nothing by default.
     */
    public void resetUserBasedPreferences() {
    }

    /**
     * Produces a new random 256-bit AES key each call; nothing is stored here, so a caller that
     * wants to keep it must save it, for example with setStoredEncryptionKey.
     */
    @SuppressLint("TrulyRandom")
    public SecretKey generateKey() throws NoSuchAlgorithmException {
        SecureRandom secureRandom = new SecureRandom();
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256, secureRandom);
        SecretKey key = keyGenerator.generateKey();
        return key;
    }

    /**
     * Gets the key used to encrypt/decrypt the database
     *
     * @return a String representing the key, if any; null if it has not been set
     */
    public String getStoredEncryptionKey() {
        SharedPreferences prefs = this.getSharedPreferences(
                "user_preferences",
                Context.MODE_PRIVATE);
        // Returns null rather than an empty string when no key has been stored.
        String encryptionKey = prefs.getString(ENCRYPTION_KEY, null);
        return encryptionKey;
    }

    /**
     * Gets the resource id of the current certificate
     *
     * @return the certificate resource id, -1 if there is none
     *
     */
    public int getCurrentCertificate() {
        // Returns -1 to mean no certificate resource; the socket-factory methods take a resource
        // id and are not called with this value here.
        return -1;
    }

    /**
     * Retrieves a certificated Apache Http SSLSocketFactory
     *
     * @return the certificated Apache Http SSLSocketFactory.
     */
    public SSLSocketFactory getCertifiedSSLSocketFactory(int certificateId) throws KeyStoreException{
        // Getting the BKS keystore is outside the try, so a KeyStoreException from getInstance
        // reaches the caller; any later failure is printed and yields null.
        final KeyStore trusted = KeyStore.getInstance("BKS");
        final InputStream is;

        try {
            is = getResources().openRawResource(certificateId);

            if(is != null){
                try {
                    // The raw resource must be a BKS keystore readable with this password; loading
                    // it is what gives the factory its set of trusted certificates.
                    trusted.load(is, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());

                    // The Apache factory is built with the loaded keystore as its truststore, so
                    // server certificates are checked against those entries.
                    return new SSLSocketFactory(trusted);
                }catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } catch (UnrecoverableKeyException e) {
                    e.printStackTrace();
                } finally{
                    // The stream is closed whether loading succeeds or fails; an IOException from
                    // close is handled by the outer catch and the method returns null.
                    is.close();
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return null;
    }
    
    /**
     * Retrieves a certificated Java Net SSLSocketFactory
     *
     * @return the certificated Java Net SSLSocketFactory.
     */
    public javax.net.ssl.SSLSocketFactory getCertifiedJavaxSSLSocketFactory(int certificateId){
        // Same keystore loading as the Apache variant, but every failure, including
        // KeyStoreException, is caught and returns null instead of being thrown.
        try {
            final KeyStore trusted = KeyStore.getInstance("BKS");
            final InputStream is;

            is = getResources().openRawResource(certificateId);

            if(is != null){
                try {
                    trusted.load(is, "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray());

                    // The trust managers come from the platform's default algorithm, fed with the
                    // bundled keystore instead of the system certificate store.
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(trusted);

                    SSLContext context = SSLContext.getInstance("TLS");
                    // Passing null key managers means no client certificate is offered; the null
                    // random makes the context use its default source.
                    context.init(null, tmf.getTrustManagers(), null);
                    
                    return context.getSocketFactory();
                }catch (CertificateException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                } finally{
                    is.close();
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Reverses setUser by reading the Gson JSON back field by field; only the eight listed keys
     * are copied and any other stored fields are ignored.
     */
    public UserModel getUserModel(){
        // We read the user data
        final SharedPreferences preferences = getSharedPreferences(
                "user_preferences", Context.MODE_PRIVATE);

        UserModel model = null;
        try {
            // When nothing is stored the "{}" default parses to an empty object, so the caller
            // gets a UserModel with no fields set rather than null.
            JSONObject userJson = new JSONObject(preferences.getString("user_model", "{}"));

            model = new UserModel();
            if(userJson.has("userId")) model.setUserId(userJson.getLong("userId"));
            if(userJson.has("id")) model.setId(userJson.getLong("id"));
            if(userJson.has("name")) model.setName(userJson.getString("name"));
            if(userJson.has("username")) model.setUsername(userJson.getString("username"));
            if(userJson.has("email")) model.setEmail(userJson.getString("email"));
            if(userJson.has("password")) model.setPassword(userJson.getString("password"));
            if(userJson.has("phone")) model.setPhone(userJson.getString("phone"));
            if(userJson.has("keyvalues")) model.setKeyvalues(userJson.getString("keyvalues"));

        } catch (JSONException e) {
            // If parsing fails, model is still null and null is returned; if a later getter
            // throws, the partly filled model is returned.
            e.printStackTrace();
        }

        return model;
    }

    public boolean getIsLoggedIn() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "is_looged_in", false);
    }

    public String getCookie() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(
                "user_cookie", "");
    }

    public long getSavedUserId() {
        return PreferenceManager.getDefaultSharedPreferences(this).getLong(
                "user_id", 0L);
    }
    
    /**
     * Never returns null: a missing key gives an empty list, and stored names that are not valid
     * constants are skipped.
     */
    public ArrayList<BmpConstants.Roles> getUserRoles(){
    	final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	ArrayList<BmpConstants.Roles> toReturn = null;
    	if(preferences.contains("user_roles")){
    		toReturn = new ArrayList<BmpConstants.Roles>();
    		// the roles are stored as a list string, e.g. "[A, B]"
    		String[] roles = preferences.getString("user_roles", "")
    				.replace("[", "").replace("]", "").split(",");
    		// An empty stored list "[]" becomes "" after the brackets are stripped, which splits
    		// into one blank entry; valueOf("") then throws IllegalArgumentException, which is
    		// caught, so the result is an empty list.
    		for(int i = 0; i < roles.length; ++i){
    			try{
    				toReturn.add(BmpConstants.Roles.valueOf(roles[i].trim()));
    			}catch(ClassCastException e){
    				e.printStackTrace();
    			}catch(IllegalArgumentException e1){
    				e1.printStackTrace();
    			}
    		}
    	}else{
    		toReturn = new ArrayList<BmpConstants.Roles>();
    	}
    	
    	return toReturn;
    }

    public String getDatabaseUpdateServicePath() {
        // The format string's three placeholders are filled in order with the business, solution
        // and feature ids taken from integer resources.
        String serviceUpdate = String
                .format(getString(R.string.catalog_service_path_format),
                        getResources().getInteger(R.integer.businessId),
                        getResources().getInteger(R.integer.solutionId),
                        getResources().getInteger(R.integer.featureId));
        return serviceUpdate;
    }

    public String getLastUpdate() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(
                "last_update_date", "");
    }
    
    @Deprecated
    public long getNewSyncLastUpdate() {
        // Reads the bare key written by the one-argument setter, with 0 when unset.
        return PreferenceManager.getDefaultSharedPreferences(this).getLong(
                "new_sync_last_update_date", 0L);
    }
    
    @TargetApi(4)
    public long getNewSyncLastUpdate(int featureId) {
    	SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Looks up the same suffixed key the two-argument setter writes; 0 means no sync has been
        // recorded for that feature or it was reset.
        return preferences.getLong("new_sync_last_update_date".concat("_").concat(String.valueOf(featureId)), 0L);
    }
    

    public long getDeviceLastUpdate() {
        return PreferenceManager.getDefaultSharedPreferences(this).getLong(
                "device_last_update_date", 0L);
    }

    public String getUserLogin() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(
                "user_login", "");
    }

    public String getUserPassword() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(
                "user_password", "");
    }

    public int getCategoryLastInsertId() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt(
                "last_inserted_category_id", -2);
    }

    /**
     * Returns the counter with the "Android_Unique" prefix: before any increment the default 1
     * gives "Android_Unique1".
     */
    public String getCategoryLastUniqueId() {
        final SharedPreferences preferences = getSharedPreferences(
                "user_persistent_preferences", Context.MODE_PRIVATE);
        return "Android_Unique"
                + preferences.getLong("last_inserted_category_unique_id", 1L);
    }

    public int getExerciseLastInsertId() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt(
                "last_inserted_exercise_id", -1);
    }

    public String getItemLastUniqueId() {
        final SharedPreferences preferences = getSharedPreferences(
                "user_persistent_preferences", Context.MODE_PRIVATE);
        return "Android_Unique"
                + preferences.getLong("last_inserted_exercise_unique_id", 1L);
    }

    public int getMediaLastInsertId() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt(
                "last_inserted_media_id", -1);
    }

    public String getMediaLastUniqueId() {
        final SharedPreferences preferences = getSharedPreferences(
                "user_persistent_preferences", Context.MODE_PRIVATE);
        return "Android_Unique"
                + preferences.getLong("last_inserted_media_unique_id", 1L);
    }

    /**
     * Reads an integer from the manifest's application meta-data; 0 is returned when the meta-data
     * block or the key is missing.
     */
    @TargetApi(4)
    public int getBmpVersionCode() {
        int versionCode = 0;
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            if(applicationInfo.metaData != null
                    && applicationInfo.metaData.containsKey("target_bmp_code_version")){
                versionCode = applicationInfo.metaData.getInt("target_bmp_code_version", 0);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The lookup failure is sent to ACRA without crashing, and the default 0 is returned.
            ACRA.getErrorReporter().handleSilentException(e);
        }
        return versionCode;
    }
    
    /**
     * Falls back to "1.2" when the meta-data key is absent; when present it is read as a float and
     * converted, so 1.5 becomes "1.5".
     */
    public String getBmpVersion() {
        String version = "1.2";
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null
                    && applicationInfo.metaData
                            .containsKey("target_bmp_name_version")) {
                version = String.valueOf(applicationInfo.metaData
                        .getFloat("target_bmp_name_version"));
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleSilentException(e);
        }
        return version;
    }

    /**
     * Callers outside a Context can use this, but only once onCreate has set the instance.
     */
    public static BmpApplication getInstance() {
        return instance;
    }

    /**
     * Error codes returned by the services, as Strings
     */
    public static class ServiceErrors {
		/**
		 * String error codes that the services can return, kept together as constants.
		 */
		public static final String BAD_SESSION_KEY_ERROR = "badAuthentication";
		public static final String NO_SESSION_KEY_ERROR = "tokenWithoutUser";
	}
}
