package dk.alririo.platforms.bmp.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * This class offers two methods, one for retrieving the configuration from the preference store, and 
 * another for setting/updating the configuration in the preference store.
 */
public class ConfigUtils
{
    /**
     * Created once by getInstance; the context passed to later calls is ignored.
     */
    private static ConfigUtils instance;
    private Context mContext;
    
    private final String CONFIG_PREFERENCES_KEY = "bmp_config";
    
    private ConfigUtils(Context context)
    {
        mContext = context;
    }

    /**
     * Retrieves the configuration from the preference store.
     * @return The <code>Config</code> if exists in the preference store, 
     * otherwise <code>null</code> is returned (e.g. in case no configuration 
     * has been set yet).
     */
    public Config getConfig()
    {
        Config toReturn = null;
        if (mContext != null)
        {
            // getConfig and setConfig must use the same preference file and key, or a saved config
            // will not be found.
            SharedPreferences prefs = mContext.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
            Gson parser = new Gson();
            
            try
            {
                // The contains check makes null mean "never saved"; without it the "{}" fallback
                // would parse into an unencrypted Config.
                if (prefs.contains(CONFIG_PREFERENCES_KEY))
                {
                    String configString = prefs.getString(CONFIG_PREFERENCES_KEY, "{}");
                    toReturn = parser.fromJson(configString, Config.class);
                }
            }
            catch (JsonParseException e)
            {
                // Malformed stored JSON is reported as null, the same as when nothing has been
                // saved.
                toReturn = null;
                e.printStackTrace();
            }
            
        }
        
        return toReturn;
    }
    
    /**
     * Stores the configuration in the preference store. Loads the SQLCipher
     * libraries if the configuration asks for an encrypted database.
     * @param config the configuration to store.
     * @return <code>true</code> if the configuration was saved, otherwise <code>false</code>.
     */
    public boolean setConfig(Config config)
    {
        boolean saved = false; 
        // With no context nothing is stored and false is returned. Otherwise config must not be
        // null.
        if (mContext != null)
        {
        	// SQLCipher needs its native libraries loaded before an encrypted database is opened,
        	// so they are loaded here, before the config is saved.
        	if(config.isDbEncrypted())
        	{
        		SQLiteDatabase.loadLibs(mContext);	
        	}
            SharedPreferences prefs = mContext.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
            Gson parser = new Gson();
            
            String configString = parser.toJson(config);
            // commit writes synchronously and reports success, which becomes the return value.
            saved = prefs.edit().putString(CONFIG_PREFERENCES_KEY, configString).commit();
        }
        return saved;
    }

    /**
     * Returns the shared instance, creating it on first use.
     * @param context - <code>Context</code> - the Android context.
     * @return the singleton instance of ConfigUtils 
     */
    public static ConfigUtils getInstance(Context context)
    {
        // Created lazily on first use, with the context of that first call.
        if (instance == null)
        {
            instance = new ConfigUtils(context);
        }
        return instance;
    }
}
