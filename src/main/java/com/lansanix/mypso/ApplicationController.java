/*
 * Application subclass that sets up the platform at startup and answers locale questions for the
 * rest of the app. attachBaseContext and onCreate each install a Config with database encryption
 * turned on. onCreate also sets the shared Constants flags, crash reporting, sync settings and
 * debug-only StrictMode, and it ends by filling the flavor's locales through configLocalization.
 * getLocale depends on that last step, and getLanguage and getMainLanguage call getLocale, so none
 * of them may run before onCreate has finished.
 */
package com.lansanix.mypso;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.google.android.gms.tagmanager.TagManager;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.BmpConstants;
import dk.alririo.platforms.bmp.config.Config;
import dk.alririo.platforms.bmp.config.ConfigUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class ApplicationController extends BmpApplication {
    /**
     * Assigned in onCreate after crash reporting is set up, so getInstance returns null until
     * then.
     */
    private static ApplicationController mInstance;

    /**
     * Filled by configLocalization from BuildConfig.FLAVOR; getLocale loops over this array, so a
     * call before it is set throws a NullPointerException.
     */
    private Locale availableLocales[];
    private Locale defaultLocale;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so the encrypted-database config is already in place on the base
        // context; onCreate installs the same setting again on the application context.
        final Config.ConfigBuilder configBuilder = new Config.ConfigBuilder();
        configBuilder.setIsDbEncrypted(true);
        ConfigUtils.getInstance(base).setConfig(configBuilder.build());
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate(), so any reads of these flags during that call see these
        // values.
        Constants.DEBUG_MODE = BuildConfig.DEBUG;
        Constants.HTTPS_MODE = true;

        super.onCreate();

        ACRA.getConfig().setFormKey(getString(R.string.acra_formkey));
        ACRA.getErrorReporter().setReportSender(new HockeySender());

        mInstance = this;

        setUserBased(true);
        setSyncMode(BmpConstants.SyncModes.NEW_CATALOG);
        setAcraDisable(true);

        final Config.ConfigBuilder configBuilder = new Config.ConfigBuilder();
        configBuilder.setIsDbEncrypted(true);
        ConfigUtils.getInstance(getApplicationContext()).setConfig(configBuilder.build());

        // Debug builds only, and every penalty here only logs; nothing is thrown or killed.
        if (Constants.DEBUG_MODE) {
            TagManager.getInstance(getApplicationContext()).setVerboseLoggingEnabled(true);
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
                    .detectNetwork()
                    .penaltyLog().build());
            StrictMode.VmPolicy vmPolicy;
	        // Detection of leaked closables is added only when SUPPORTS_HONEYCOMB is set;
	        // otherwise only leaked SQLite objects are checked.
	        if(Constants.SUPPORTS_HONEYCOMB){
                vmPolicy = new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
                        .penaltyLog().build();
	        } else {
                vmPolicy = new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
                        .penaltyLog().build();
	        }
            StrictMode.setVmPolicy(vmPolicy);
        }

        // Must come before any getLocale call, because it fills availableLocales and
        // defaultLocale.
        configLocalization();
        if (Constants.DEBUG_MODE) {
            Log.i("Invictus", "Running instance: " + getString(R.string.running_instance));
        }
    }

    public static ApplicationController getInstance() {
        return mInstance;
    }

    /**
     * Reads the raw resource line by line with the platform default charset and joins the lines
     * with '\n', so "a\r\nb\n" becomes "a\nb" with no trailing newline. An empty resource gives
     * "". Any exception is printed and null is returned, and the reader is closed in finally on
     * every path.
     */
    public String loadRawTextAsString(Context context, int rawId) {
        BufferedReader in = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = context.getResources().openRawResource(rawId);
            in = new BufferedReader(new InputStreamReader(is));
            String str;
            boolean isFirst = true;
            while ((str = in.readLine()) != null) {
                if (isFirst)
                    isFirst = false;
                else
                    buf.append('\n');
                buf.append(str);
            }
            return buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public String getLanguage() {
        // Keeps only the language part: Locale.UK prints as "en_GB", becomes "en-GB" and yields
        // "en", while Locale.ITALIAN yields "it".
        return getLocale().toString().replace("_", "-").split("-")[0];
    }

    /**
     * On the CH flavor, "it" gives "it-CH", "fr" gives "fr-CH" and any other language gives
     * "de-CH". On BE, "fr" stays "fr" and any other language becomes "nl". Every other flavor
     * returns the bare language.
     */
    public String getMainLanguage() {
        String language = getLocale().toString().replace("_", "-").split("-")[0];

        if ( BuildConfig.FLAVOR.equals("CH") && language.equals("it")) {
            language = "it-CH";
        } else if (BuildConfig.FLAVOR.equals("CH") && language.equals("fr")) {
            language = "fr-CH";
        } else if (BuildConfig.FLAVOR.equals("BE") && language.equals("fr")) {
            language = "fr";
        } else if (BuildConfig.FLAVOR.equals("BE") && !language.equals("fr")) {
            language = "nl";
        } else if (BuildConfig.FLAVOR.equals("CH") && !language.equals("it")  || BuildConfig.FLAVOR.equals("CH") && !language.equals("fr")) {
            language = "de-CH";
        }
        return language;
    }

    /* Returns the first available locale matching the system language (and country, if the
     * available locale has one); falls back to the default locale of this flavor.
     */
    public Locale getLocale() {

        // The device's current configuration locale; the loop compares it with the available
        // locales in array order, so the first match wins.
        final Locale DEFAULT_LOCALE = getResources().getConfiguration().locale;

        for (final Locale l : availableLocales) {
            // Example on CH: a device set to de_CH matches Locale.GERMAN because that locale has
            // no country. On CA, a device set to en_US fails Locale.CANADA's country check,
            // matches nothing and gets the default.
            if (l.getLanguage().equals(DEFAULT_LOCALE.getLanguage())
                    && (l.getCountry().isEmpty() || l.getCountry().equals(DEFAULT_LOCALE.getCountry()))) {

                return l;
            }
        }

        return defaultLocale;
    }

    private void configLocalization() {

        final Locale RUSSIAN = new Locale("ru");
        final Locale DANISH = new Locale("da");
        final Locale GREEK = new Locale("gr");
        final Locale DUTCH = new Locale("nl");

        // In every case the first array entry equals the default locale; GB and any flavor not
        // listed get Locale.UK only.
        switch (BuildConfig.FLAVOR) {
            case ("CA"):
                availableLocales = new Locale[]{Locale.CANADA, Locale.FRENCH};
                defaultLocale = Locale.CANADA;
                break;
            case ("BE"):
                availableLocales = new Locale[]{DUTCH, Locale.FRENCH};
                defaultLocale = DUTCH;
                break;
            case ("RU"):
                availableLocales = new Locale[]{RUSSIAN};
                defaultLocale = RUSSIAN;
                break;
            case ("DA"):
                availableLocales = new Locale[]{DANISH};
                defaultLocale = DANISH;
                break;
            case ("GR"):
                availableLocales = new Locale[]{GREEK};
                defaultLocale = GREEK;
                break;
            case ("CH"):
                availableLocales = new Locale[]{Locale.GERMAN, Locale.FRENCH, Locale.ITALIAN};
                defaultLocale = Locale.GERMAN;
                break;
            case ("AT"):
                availableLocales = new Locale[]{Locale.GERMAN};
                defaultLocale = Locale.GERMAN;
                break;
            case ("DE"):
                availableLocales = new Locale[]{Locale.GERMAN};
                defaultLocale = Locale.GERMAN;
                break;
            case ("IT"):
                availableLocales = new Locale[]{Locale.ITALIAN};
                defaultLocale = Locale.ITALIAN;
                break;
            case ("GB"):
            default:
                availableLocales = new Locale[]{Locale.UK};
                defaultLocale = Locale.UK;
        }
    }

    @Override
    public int getCurrentCertificate() {
        // Overrides the platform hook with the raw resource id of the bundled certificate.
        return R.raw.alririo_certificate;
    }
}
