/*
 * Holds the app-wide constants: content provider authority strings and a base URI, shared
 * preference key names, runtime flags, platform version flags, status bar heights and enums for
 * dialogs, roles, pages and sync modes. The non-final statics are shared mutable state, so a
 * change made by any class is seen by every reader. The version flags are filled once by the
 * static initializer when the class is first used, and they stay false until then.
 */
package dk.alririo.platforms.bmp;

import android.net.Uri;
import android.os.Build;

public class BmpConstants {
	/** CONTENT PROVIDER **/
	public static final String AUTHORITY = "dk.alririo.platforms.bmp.providers";
	public static final String SCHEME = "content://";
	public static final String BMP_CONTENT_AUTHORITY = "dk.alririo.content";
	/**
	 * Built from SCHEME plus the same literal as BMP_CONTENT_AUTHORITY, not from AUTHORITY, so the
	 * two strings must be changed together.
	 */
	public static final Uri BMP_BASE_CONTENT_URI = Uri.parse(SCHEME + "dk.alririo.content");

	/** STATIC VARIABLES **/
	public static boolean DEBUG_MODE = true;
	public static boolean HTTPS_MODE = false;
	public static int HTTPS_PORT = 443;
	public static final String BMP_UPLOAD_MEDIA_SERVICE = "Bmp_UploadMediaService";
	public static String NO_SSL_LOG_MESSAGE = "No SSL/BKS certificate attached";
	public static long REQUIRED_AVAILABLE_SPACE = 200;
	/**
	 * Bytes: 200 * 1024 * 1024 = 209,715,200, which fits in an int. Any value above 2047 MiB would
	 * overflow int arithmetic, and REQUIRED_AVAILABLE_SPACE beside it carries no unit in code.
	 */
	public static int REQUIRED_STORAGE_SPACE = 200 * 1024 * 1024;

	// Shared Preferences keys
	public static final String BMP_VERSION_CODE_KEY = "target_bmp_code_version";
	public static final String BMP_VERSION_NAME_KEY = "target_bmp_name_version";
	public static final String USER_PERSISTENT_PREFERENCES = "user_persistent_preferences";
	public static final String USER_PRIVATE_PREFERENCES = "user_private_preferences";
	public static final String USER_PREFERENCES = "user_preferences";
	public static final String USER_ROLES = "user_roles"; 
	public static final String GA_ACCOUNT = "UA-XXXXXXXX-X";
	public static final String SYNC_SERVICE_BUSINESS_ID = "sync_service_business_id";
	public static final String SYNC_SERVICE_SOLUTION_ID = "sync_service_solution_id";
	public static final String SYNC_SERVICE_FEATURE_ID = "sync_service_feature_id";
	public static final String LAST_UPDATE_DATE = "last_update_date";
	public static final String NEW_SYNC_LAST_UPDATE_DATE = "new_sync_last_update_date";
	public static final String DEVICE_LAST_UPDATE_DATE = "device_last_update_date";
	/**
	 * 60000 * 10 = 600,000, which is ten minutes when read as milliseconds.
	 */
	public static final long DATABASE_UPDATE_INTERVAL = 60000 * 10;
	/**
	 * Declared without values; the static block below assigns all eight of them.
	 */
	public static boolean SUPPORTS_FROYO, SUPPORTS_GINGERBREAD, SUPPORTS_HONEYCOMB, SUPPORTS_ICE_CREAM_SANDWICH, SUPPORTS_JELLYBEAN, SUPPORTS_JELLYBEAN_MR1,
			SUPPORTS_JELLYBEAN_MR2, SUPPORTS_KIT_KAT;
	public static final String SYNC_MODE_KEY = "sync_mode";
	public static final String USER_ID_KEY = "user_id";
	public static final String USER_MODEL_KEY = "user_model";
	public static final String USER_LOGIN_KEY = "user_login";
	public static final String USER_PASSWORD_KEY = "user_password";	
	public static final String LAST_INSERTED_CATEGORY_ID = "last_inserted_category_id";
	public static final String LAST_INSERTED_EXERCISE_ID = "last_inserted_exercise_id";
	public static final String LAST_INSERTED_CATEGORY_UNIQUE_ID = "last_inserted_category_unique_id";
	public static final String LAST_INSERTED_EXERCISE_UNIQUE_ID = "last_inserted_exercise_unique_id";
	public static final String LAST_INSERTED_MEDIA_UNIQUE_ID = "last_inserted_media_unique_id";
	public static final String LAST_INSERTED_MEDIA_ID = "last_inserted_media_id";

	/** Platform version support flags **/
	static {
		SUPPORTS_FROYO = Build.VERSION.SDK_INT >= 8;
		SUPPORTS_GINGERBREAD = Build.VERSION.SDK_INT >= 9;
		SUPPORTS_HONEYCOMB = Build.VERSION.SDK_INT >= 11;
		SUPPORTS_ICE_CREAM_SANDWICH = Build.VERSION.SDK_INT >= 14;
		SUPPORTS_JELLYBEAN = Build.VERSION.SDK_INT >= 16;
		SUPPORTS_JELLYBEAN_MR1 = Build.VERSION.SDK_INT >= 17;
		SUPPORTS_JELLYBEAN_MR2 = Build.VERSION.SDK_INT >= 18;
		SUPPORTS_KIT_KAT = Build.VERSION.SDK_INT >= 19;
	}

	/** Status bar height for different resolutions **/
	public static final int HIGH_DPI_STATUS_BAR_HEIGHT = 98;
	public static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 65;
	public static final int LOW_DPI_STATUS_BAR_HEIGHT = 40;
	public static final int XHIGH_DPI_STATUS_BAR_HEIGHT = 130;

	/** Application launch modes **/
	public final static String TABS_BASED_APP = "tabs_based";
	public final static String USER_BASED_APP = "user_based";

	/** Server sync modes **/
	public enum SyncModes {
		OLD_CATALOG, NEW_CATALOG
	}

	/** Sync keys **/
	public static final String COOKIE_KEY = "user_cookie";
	public static final String SECURE_KEY = "secureKey";
	public static final String NO_SESSION_KEY_ERROR = "tokenWithoutUser";
	public static final String BAD_SESSION_KEY_ERROR = "badAuthentication";
	public static final String IS_LOGGED_IN_KEY = "is_looged_in";
	public static final String CREDENTIALS_PASSWORD = "CREDENTIALS_PASSWORD_PLACEHOLDER";
	public static final String UNIQUE_ID_PREFIX = "Android_Unique";

	/**
	 * The activity base class uses each constant's toString() name, such as "INFO", as the
	 * fragment tag when it shows or removes that dialog.
	 */
	public enum DialogType {
		MEDIA_VIEWER_NOT_FOUND, WAIT, INFO, INFO_ERROR, CONFIRMATION, NO_INTERNET, INDETERMINATE, PROGRESS, FORGOT_PASSWORD
	}
	
	/** Application roles **/
	public enum Roles {
		CATALOG_MANAGER, MAIL_MANAGER, APPLICATION_USER, PERSONAL_CATALOG_MANAGER
	}

	/** APPLICATION PAGES **/
	public enum Pages {
		CATALOG_PAGE, TRAININGS_CATALOG_PAGE, ADD_EXERCISE_PAGE, ABOUT_PAGE, CATEGORY_DETAILS_PAGE, PRODUCT_DETAILS_PAGE, ADD_CATEGORY_PAGE, EDIT_CATEGORY_PAGE
	}
	/** Application versions **/
	public final static String BMP_APP_VERSION = "1.0";
	/** Application logging tag name **/
	public final static String BMP_LOG_TAG = "BMP";
}
