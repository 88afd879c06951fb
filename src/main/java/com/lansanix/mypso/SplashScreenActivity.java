/*
 * Runs the app's startup screen: it picks a splash image by screen aspect ratio, loads a Tag
 * Manager container, checks the client version and connectivity, logs the user in (creating an
 * anonymous account when no credentials are stored) and then binds the database sync service.
 * Callbacks from the sync service, the worker thread, the content observer and the login services
 * pass their UI work to uiHandler, which processUIHandlerMessage turns into dialogs, toasts and
 * next steps. Leaving the splash is gated by loadMainActivityReady: advanceToNextActivity sets it,
 * and a TimerThread scheduled by showPleaseWaitDialog polls it and then opens the welcome or main
 * screen. The steps are chained through messages: nextAfterClientVersionCheck, then startLogin on
 * CLIENT_VERSION_CHECKED, then startSyncAfterLogin on LOGGED_IN_SUCCESSFUL, then data sync, then
 * media download.
 */
package com.lansanix.mypso;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.lansanix.mypso.fragments.ActionTaker;
import com.lansanix.mypso.handlers.DbHandler;
import com.lansanix.mypso.handlers.UIHandler;
import com.lansanix.mypso.preferences.UserPreferences;
import com.lansanix.mypso.services.CreateAnonymousUserService;
import com.lansanix.mypso.tagmanager.ContainerHolderSingleton;
import com.lansanix.mypso.threads.ApplicationWorkerThread;

import dk.alririo.platforms.bmp.AbstractBmpClientUpdateSplashActivity;
import dk.alririo.platforms.bmp.BmpConstants;
import dk.alririo.platforms.bmp.dialogs.ConfirmationDialog;
import dk.alririo.platforms.bmp.dialogs.InfoDialog;
import dk.alririo.platforms.bmp.dialogs.WaitDialog;
import dk.alririo.platforms.bmp.handlers.ActivityMessageHandler;
import dk.alririo.platforms.bmp.models.UserModel;
import dk.alririo.platforms.bmp.services.AbstractBindService;
import dk.alririo.platforms.bmp.services.IUpdateDatabase;
import dk.alririo.platforms.bmp.services.NewDownloadMediaService;
import dk.alririo.platforms.bmp.services.NewSyncDatabaseService;
import dk.alririo.platforms.bmp.services.UserServices;
import dk.alririo.platforms.bmp.syncutils.SyncUtils;
import dk.alririo.platforms.bmp.utils.SecurePreferences;
import dk.alririo.platforms.bmp.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Splash screen activity used for displaying application branding
 */
public class SplashScreenActivity extends AbstractBmpClientUpdateSplashActivity
		implements Controller {

	/**
	 * Bundle key for dbSynced. onSaveInstanceState writes it, and onCreate and startSyncAfterLogin
	 * read it back so a recreated activity does not repeat a finished sync.
	 */
	private static final String DB_SYNCED_KEY = "db_synced";
    private static final String SAVED_USER_KEY = "saved_user";
	/**
	 * Shared across threads, hence atomic. advanceToNextActivity sets it, showPleaseWaitDialog
	 * clears it, and TimerThread reads it on each poll to decide whether to leave the splash.
	 */
	private final AtomicBoolean loadMainActivityReady = new AtomicBoolean(false);

	/**
	 * These four strings are both the fragment tags that showDialog and hideDialog look dialogs up
	 * by and the cases of showDialog's switch, so they must stay distinct.
	 */
	public static final String WAIT = "WAIT";
	public static final String CONFIRMATION = "CONFIRMATION";
	public static final String INFO = "INFO";
	public static final String INFO_ERROR = "INFO_ERROR";

	protected boolean isInBackground = false;
	/**
	 * onPause pauses this handler and onResume resumes it. Every message it processes goes to
	 * processUIHandlerMessage, so background callbacks reach the UI only through this object.
	 */
	protected final UIHandler uiHandler = new UIHandler() {

		@Override
		protected void processMessage(Message msg) {
			processUIHandlerMessage(msg);
		}

		@Override
		protected boolean storeMessage(Message message) {
			return true;
		}

	};

	/**
	 * Database service handler for handling messages from service
	 */
	private DBServiceHandler dbServiceHandler;
	/**
	 * Service connection object for managing connection to database service
	 */
	private DbServiceLocalConnectionClass dbServiceConnection;
	/**
	 * Database service
	 */
	private IUpdateDatabase databaseService;
	/**
	 * isDbServiceConnected follows the ServiceConnection callbacks, while isDbServiceBound holds
	 * bindService's return value. onDestroy needs both: the first to dismiss the messenger, the
	 * second to decide whether to unbind.
	 */
	private boolean isDbServiceConnected = false;
	private boolean isDbServiceBound = false;
	/**
	 * Flag to indicate if the database has been updated
	 */
	private boolean dbSynced = false;
    private UserServices userServices;
    private CreateAnonymousUserService createAnonymousUserService;

	/**
	 * Text field for displaying application info (name, version and debug info)
	 */
	private TextView appInfoField;

	/**
	 * Handler for scheduling tasks on UI Thread
	 */
	private Handler handler;

    private Bundle mSavedBundle;
    /**
     * Receives results from dbWorkerThread through the Messenger set in startSyncAfterLogin.
     * onDestroy sets it to null after quitting the thread.
     */
    private DbHandler dbHandler = new DbHandler() {

		@Override
		protected void processMessage(Message message) {
			// Every database message first hides the wait dialog and marks the main activity as
			// ready to start. This happens even for the storage error in case
			// ApplicationWorkerThread.DB_ERROR. Cases ApplicationWorkerThread.DB_OPERATION_SUCCESS and
			// DB_DELETE_OPERATION_SUCCESS clear dbSynced so that startDataSync really runs again when
			// online.
			uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
			uiHandler.sendMessage(Message.obtain(null, UIHandler.ADVANCE_TO_NEXT_ACTIVITY));
			switch (message.what) {
				case ApplicationWorkerThread.DB_OPERATION_SUCCESS:
				case ApplicationWorkerThread.DB_DELETE_OPERATION_SUCCESS:
					if (Utils.getInstance().getInternetConnection(SplashScreenActivity.this)) {
						dbSynced = false;
						startDataSync();
					}
					break;
				case ApplicationWorkerThread.DB_ERROR:
					showDialog(INFO_ERROR, R.string.general_error, R.string.data_storage_error_message);
					break;
			}
		}
	};
    private ActionTaker mActionTaker;
    private ApplicationWorkerThread dbWorkerThread;
    /**
     * Created with no Handler, so onChange may run on a background thread. It only posts to
     * uiHandler, which hides the wait dialog and marks the main activity as ready once data under
     * UPDATE_CONTENT_URI changes.
     */
    protected final ContentObserver onDataSyncContentObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
            uiHandler.sendMessage(Message.obtain(null, UIHandler.ADVANCE_TO_NEXT_ACTIVITY));
        }

    };

    /**
     * Does not show a dialog. It clears the readiness flag and schedules the first TimerThread
     * check, so any readiness set before this call is discarded and a later advanceToNextActivity
     * is needed.
     */
    public void showPleaseWaitDialog() {
        loadMainActivityReady.set(false);
        handler = new Handler();
        // Show our splash screen for at least three seconds
        int splashDisplay = 3000; // Default
        if("IT".equals("DA")) {
            splashDisplay = 4000;
        }
        // The first check runs after splashDisplay milliseconds and TimerThread re-posts itself
        // every 100 ms after that. This keeps the splash up for at least that long even when
        // readiness comes earlier.
        handler.postDelayed(new TimerThread(), splashDisplay);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the sync flag after recreation, so startDataSync skips a sync already finished
		// before the configuration change.
		if (savedInstanceState != null) {
			dbSynced = savedInstanceState.getBoolean(DB_SYNCED_KEY, false);
		}

		int[] screenDimensions = com.lansanix.mypso.utils.Utils.getScreenDimensions(this);
		// Height over width, compared with 1.5 and 1.778 to pick the closer image. Example:
		// 1080x1920 gives 1.778, distance 0 against 0.278, so the 1.7 image is used; 720x1080
		// gives 1.5 and picks the 1.5 image. The switch point is near 1.639.
		float aspectRatio = (float) screenDimensions[1] / screenDimensions[0];
		int ratio;
		float ratio_1_5 = 1.5f;
		float ratio_1_7 = 1.778f;
		if (Math.abs(aspectRatio - ratio_1_5) < Math.abs(aspectRatio - ratio_1_7)) {
			ratio = R.drawable.lang_splash_ratio_1_5;
		} else {
			ratio = R.drawable.lang_splash_ratio_1_7;
		}

		ImageView imageView = (ImageView) findViewById(R.id.imageContainer);
		imageView.setImageResource(ratio);

		TagManager tagManager = TagManager.getInstance(this);
		tagManager.setVerboseLoggingEnabled(true);
		// Asks for a saved or network container and falls back to the bundled raw container. The
		// callback below is given a 2-second timeout.
		PendingResult<ContainerHolder> pending =
				tagManager.loadContainerPreferNonDefault(
				getString(R.string.tag_manager_container_id), R.raw.gtm_default_container);

		// The onResult method will be called as soon as one of the following happens:
		// 1. A saved container is loaded
		// 2. If there is no saved container, a network container is loaded
		// 3. The 2-second timeout occurs and a default container is loaded
		pending.setResultCallback(new ResultCallback<ContainerHolder>() {
			@Override
			public void onResult(ContainerHolder containerHolder) {
				ContainerHolderSingleton.setContainerHolder(containerHolder);
				Container container = containerHolder.getContainer();
				// A failed load still calls showPleaseWaitDialog, so a Tag Manager failure never
				// blocks the splash timer; only the callback registration is skipped.
				if (!containerHolder.getStatus().isSuccess()) {
                    Log.e("Invictus",
                            "failure loading tag manager container");
                    showPleaseWaitDialog();
                    return;
                }

                if (Constants.DEBUG_MODE) {
                    Log.i("Invictus",
                            "loaded tag manager container: " + container.getContainerId());
                }
				ContainerHolderSingleton.setContainerHolder(containerHolder);
				// Registers the macro and tag callbacks on the current container now. The listener
				// on the next line registers them again on each container that becomes available
				// later.
				ContainerLoadedCallback.registerCallbacksForContainer(container);
				containerHolder.setContainerAvailableListener(new ContainerLoadedCallback());
				showPleaseWaitDialog();
			}
		}, 2, TimeUnit.SECONDS);
	}

    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Filled in only in debug mode. Otherwise the field is hidden so no version text shows on
		// the splash.
		appInfoField = (TextView) findViewById(R.id.text3);
		if (BmpConstants.DEBUG_MODE) {
			// Posted rather than called directly, so refreshFields runs on a later pass of the UI
			// loop, after the activity has finished post-create.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					refreshFields();
				}
			});
		} else {
			// Do not show application info when not in DEBUG_MODE
			appInfoField.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets uiHandler deliver messages again after onPause paused it.
		uiHandler.resume();
        // Message 8 is handled in processUIHandlerMessage by clearing mSavedBundle, so a saved
        // bundle is used for at most one resume.
        if (mSavedBundle != null) {
            uiHandler.sendMessage(Message.obtain(null, 8));
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses uiHandler so dialog and fragment work is not attempted while the activity is
		// paused.
		uiHandler.pause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the read in onCreate.
		outState.putBoolean(DB_SYNCED_KEY, dbSynced);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued UI messages and the pending TimerThread poll, so neither a dialog nor
		// startMainActivity can run on a destroyed activity.
		uiHandler.removeCallbacksAndMessages(null);
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		// The messenger is dismissed before unbinding so the service stops sending to
		// dbServiceHandler. Unbinding happens only if the service was bound.
		if (isDbServiceConnected && databaseService != null) {
			databaseService.dismissServiceMessenger();
		}
		if (isDbServiceBound) {
			unbindService(dbServiceConnection);
			isDbServiceBound = false;
		}
		isDbServiceConnected = false;
		// The worker thread is stopped before dbHandler is dropped, so it has a chance to stop
		// before the handler its Messenger targets goes away.
		if (dbWorkerThread != null) {
			dbWorkerThread.quit();
		}
		dbWorkerThread = null;
		this.dbHandler = null;
		if (dbServiceConnection != null) {
			// Breaks the connection's weak link to this activity, so a late onServiceConnected
			// finds no activity and does nothing.
			dbServiceConnection.clear();
		}
		dbServiceConnection = null;
		// The observer is registered only in startSyncAfterLogin, which may never have run. Any
		// exception here is printed and ignored, and this is the last step of teardown.
		try {
			getContentResolver().unregisterContentObserver(onDataSyncContentObserver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void clientVersionCallback() {
		// The wait dialog is hidden before any update prompt so the two do not overlap.
		hideWaitDialog();
		// With no client info from the version check, startup goes straight on to the next step.
		if (clientInfoModel != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					String currentAppVersion = "N/A";
					try {
						// Shown as the current version in the prompts. It stays "N/A" if the
						// package lookup fails.
						currentAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// TextUtils.isEmpty treats null as empty, so the second clause also covers
					// mixed cases. Example: recommended null and required "" fails the first
					// clause but passes the second, and startup continues without a prompt.
					if ((clientInfoModel.getRecommendedVersion() == null && clientInfoModel.getRequiredVersion() == null) || (TextUtils.isEmpty(clientInfoModel.getRecommendedVersion()) && TextUtils.isEmpty(clientInfoModel.getRequiredVersion()))) {
						nextAfterClientVersionCheck();
					} else if (clientInfoModel.getRequiredVersion() != null && !TextUtils.isEmpty(clientInfoModel.getRequiredVersion())) {
						// The format arguments follow this string's placeholders: current version,
						// required version, app name, store button, close button. The recommended
						// message below uses another order, with the app name first.
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashScreenActivity.this).setCancelable(false).setTitle(R.string.alert_title_client_update_feature_update_required).setMessage(String.format(ApplicationController.getInstance().getLocale(), getString(R.string.alert_message_client_update_feature_update_required), currentAppVersion, clientInfoModel.getRequiredVersion(), getString(R.string.app_name), getString(R.string.btn_title_open_app_store), getString(R.string.btn_title_close))).setPositiveButton(R.string.btn_title_open_app_store, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Referencer til googleplay app'en
								final String appPackageName = getPackageName();
								try {
									// Tries the Play Store app's market URI first. If no app
									// handles it, ActivityNotFoundException triggers the web
									// address instead. Opening the store does not continue
									// startup.
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
								}
							}

						}).setNegativeButton(R.string.btn_title_close, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Closing a required update ends the splash, so the app cannot be
								// used below the required version.
								SplashScreenActivity.this.finish();
							}
						});
						alertDialogBuilder.show();
					} else if (clientInfoModel.getRecommendedVersion() != null && !TextUtils.isEmpty(clientInfoModel.getRecommendedVersion())) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SplashScreenActivity.this).setCancelable(false).setTitle(R.string.alert_title_client_update_feature_update_recommended).setMessage(String.format(ApplicationController.getInstance().getLocale(), getString(R.string.alert_message_client_update_feature_update_recommended), getString(R.string.app_name), currentAppVersion, clientInfoModel.getRecommendedVersion(), getString(R.string.btn_title_open_app_store), getString(R.string.btn_title_close))).setPositiveButton(R.string.btn_title_open_app_store, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Referencer til googleplay app'en
								final String appPackageName = getPackageName();
								try {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
								}
							}

						}).setNegativeButton(R.string.btn_title_close, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Closing a recommended update continues startup the same way as
								// having no update.
								nextAfterClientVersionCheck();
							}
						});
						alertDialogBuilder.show();
					}
				}
			});
		} else {
			nextAfterClientVersionCheck();
		}
	}

	@Override
	public void acceptOperation(int operation) {
		// NOOP
	}

	@Override
	public void acceptOperation(int operation, int value) {
		// Only these four operations are handled; the rest are ignored. value is unused, and each
		// case maps one-to-one to a uiHandler message.
		switch (operation) {
			case Controller.HIDE_LOADER:
				uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
				break;
			case Controller.REFRESH_ACTION_TAKER_UI:
				uiHandler.sendMessage(Message.obtain(null, UIHandler.REFRESH_ACTION_TAKER_UI));
				break;
			case Controller.SHOW_INDETEREMINATE_PROGRESS:
				uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_ACTIVITY_PROGRESS));
				break;
			case Controller.HIDE_INDETEREMINATE_PROGRESS:
				uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_ACTIVITY_PROGRESS));
				break;
		}
	}

	@Override
	public void acceptOperation(int operation, ActionTaker actionTaker) {
		switch (operation) {
            case Controller.REFRESH_ACTION_TAKER_UI:
                // The ActionTaker travels as the message object, but processUIHandlerMessage
                // renders only when that object is Parcelable.
                uiHandler.sendMessage(Message.obtain(null, UIHandler.REFRESH_ACTION_TAKER_UI, actionTaker));
                break;
		}
	}

    @Override
    public void acceptOperation(int operation, String... params) {
        // NOOP
    }

    @Override
    public void acceptOperation(int operation, Parcelable... model) {
        // NOOP
    }

    @Override
    public void acceptOperation(int operation, Parcelable model, String queryName) {
        // NOOP
    }

    @Override
    public void acceptOperation(int operation, Parcelable model) {
        switch (operation) {
            case Controller.REFRESH_ACTION_TAKER_UI:
                // A null model is dropped here because the render case in processUIHandlerMessage
                // would skip it anyway.
                if (model != null) {
                    uiHandler.sendMessage(Message.obtain(null, UIHandler.REFRESH_ACTION_TAKER_UI, model));
                }
                break;
        }
    }

    @Override
    public void registerActionTaker(ActionTaker outputDelegate) {
        // Holds a single taker. A new registration replaces the previous one, and only
        // unregisterActionTaker() with no argument clears it.
        this.mActionTaker = outputDelegate;
    }

    @Override
    public void unregisterActionTaker(ActionTaker outputDelegate) {
        //NOOP
    }

    @Override
    public void unregisterActionTaker() {
        this.mActionTaker = null;
    }

    @Override
	public boolean isInBackground() {
		return isInBackground;
	}

	@Override
	public void acceptOperation(int operation, ArrayList<Parcelable> data) {
		// NOOP
	}

	@Override
	public void acceptOperation(int operation, ArrayList<Parcelable> data, String query) {
		// NOOP
	}

	@Override
	public void acceptOperation(int operation, Fragment fragmentReference) {
		// NOOP
	}

	@Override
	public void acceptOperationWithLongParams(int operation, long... params) {
		// NOOP
	}

	@Override
	public void acceptOperation(int operation, Bundle model) {
		// NOOP
	}

    /**
     * Controller.SHOW_LOADER, Controller.SHOW_ERROR_DIALOG and Controller.SHOW_INFO_MESSAGE need
     * at least two resource ids, title then message, and throw RuntimeException otherwise.
     * Controller.SHOW_TOAST_MESSAGE needs one id. They map to messages
     * UIHandler.SHOW_WAIT_DIALOG, UIHandler.SHOW_ERROR_DIALOG, UIHandler.SHOW_INFO_MESSAGE and
     * UIHandler.SHOW_TOAST_MESSAGE.
     */
    @Override
    public void acceptOperation(int operation, int... errorMessages) {
        switch (operation) {
            case Controller.HIDE_LOADER:
                uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
                break;
            case Controller.SHOW_LOADER:
                if (errorMessages.length > 1) {
                    uiHandler.sendMessage(Message
                            .obtain(null, UIHandler.SHOW_WAIT_DIALOG, errorMessages[0], errorMessages[1]));
                } else {
                    throw new RuntimeException(
                            "You must specificy the errorTitle resource ID and errorMessage resource ID");
                }
                break;
            case Controller.SHOW_ERROR_DIALOG:
                if (errorMessages.length > 1) {
                    uiHandler.sendMessage(Message
                            .obtain(null, UIHandler.SHOW_ERROR_DIALOG, errorMessages[0], errorMessages[1]));
                } else {
                    throw new RuntimeException(
                            "You must specificy the errorTitle resource ID and errorMessage resource ID");
                }
                break;
            case Controller.SHOW_INFO_MESSAGE:
                if (errorMessages.length > 1) {
                    uiHandler.sendMessage(Message
                            .obtain(null, UIHandler.SHOW_INFO_MESSAGE, errorMessages[0], errorMessages[1]));
                } else {
                    throw new RuntimeException("You must specificy the errorTitle resource ID");
                }
                break;
            case Controller.SHOW_TOAST_MESSAGE:
                if (errorMessages.length > 0) {
                    // The toast message resource ID travels in arg1
                    uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_TOAST_MESSAGE,
                            errorMessages[0], 0));
                } else {
                    throw new RuntimeException("You must specificy the errorTitle resource ID");
                }
                break;
        }
    }

	@Override
	protected boolean checkInternetConnection() {
		boolean result = false;
		// Each result code gets its own case. Any code other than 1, 2 and 3 falls through the
		// switch and returns false with no dialog.
		int connectionCheckResult = SyncUtils.checkInternetConnection(getBaseContext());
		switch (connectionCheckResult) {
			// Code 2 replaces any existing info dialog with a no-internet notice. Dismissing it
			// finishes the activity.
			case 2: {
				final FragmentManager fm = getSupportFragmentManager();
				Fragment prev = fm.findFragmentByTag(BmpConstants.DialogType.INFO.toString());
				FragmentTransaction ft = fm.beginTransaction();
				if (prev != null) {
					ft.remove(prev);
				}
				InfoDialog infoDialog = InfoDialog.newInstance(R.string.internet_connection_title, R.string.first_time_load_view_error_message_no_internet_connection);
				infoDialog.show(ft, BmpConstants.DialogType.INFO.toString());
				// The listener is set after show on the same instance. The dialog is attached when
				// the transaction commits, so the click still reaches it.
				infoDialog.setOnClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Without an internet connection the splash screen is closed
						SplashScreenActivity.this.finish();
					}
				});
				break;
			}
			// Only code 1 makes this method return true.
			case 1: {
				result = true;
				break;
			}
			// Code 3 posts the confirmation dialog to run on a later pass of the current thread's
			// looper and returns false straight away.
			case 3: {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						FragmentManager fm = getSupportFragmentManager();
						Fragment f = fm.findFragmentByTag(BmpConstants.DialogType.CONFIRMATION.toString());
						FragmentTransaction ft = fm.beginTransaction();
						// Remove old dialog if any
						if (f != null) {
							ft.remove(f);
						}
						// Create a new dialog
						final ConfirmationDialog dialog = ConfirmationDialog.newInstance(R.string.internet_connection_title, R.string.no_internet_connection_dialog_message);
						dialog.setOnClickListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The negative button opens Wi-Fi settings, excluded from recents
								// and cleared on task reset. Any other button continues with
								// startLogin, which handles the offline case in loginUser.
								if (which == DialogInterface.BUTTON_NEGATIVE) {
									Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
									i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
									i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(i);
								} else {
									// Continue to login view
									startLogin();
								}
							}
						});
						// Show
						dialog.show(ft,BmpConstants.DialogType.CONFIRMATION.toString());
					}
				});
			}
		}
		return result;
	}

	@Override
	protected void hideWaitDialog() {
		// The arguments are two ints, so Java overload resolution picks acceptOperation(int, int)
		// over the varargs overload. That method handles only its four listed operations.
		acceptOperation(15, 0);
	}

	@Override
	protected void nextAfterClientVersionCheck() {
        // The database is marked initialized before message 18 is sent, so whatever handles that
        // message sees the flag already set.
        ApplicationController.getInstance().setDbInitialized(true);
        // Send the database has been initialized message,
        // as the initialization is now finished
        uiHandler.sendMessage(Message.obtain(null, 18));
	}

	@Override
	protected void showWaitDialog() {
		// An explicit int array selects the varargs overload. It carries two resource ids, title
		// then message, which meets that overload's two-id check for its dialog operations.
		acceptOperation(14, new int[] { R.string.please_wait, R.string.first_time_load_view_explanatory_text });
	}

	@Override
	protected InfoDialog getInfoDialog(int titleIdResource, String message, int negativeResourceId, int positiveResourceId) {
		// Builds an info dialog with the platform info icon and caller-chosen button labels, for
		// the base class to show.
		return InfoDialog.newInstance(titleIdResource, message, android.R.drawable.ic_dialog_info, negativeResourceId, positiveResourceId);
	}

	/**
	 * Method to be called when after successful login/registration.
	 * All syncing (database and media) etc. is set in motion by this method
	 */
	protected void startSyncAfterLogin() {
		// Both objects are created before binding because onServiceConnected reads
		// dbServiceHandler to set up the service messenger.
		dbServiceConnection = new DbServiceLocalConnectionClass(this);
		dbServiceHandler = new DBServiceHandler(this);
		int result = SyncUtils.checkInternetConnection(getBaseContext());
		// The service is bound only with a good connection, and media upload is turned off for
		// this sync.
		if (SyncUtils.CONNECTION_STATUS_OK == result) {
            Intent i = new Intent(this, NewSyncDatabaseService.class);
            i.putExtra("with_media_upload", false);
			isDbServiceBound = bindService(i, dbServiceConnection, BIND_AUTO_CREATE);
		} else {
			// Offline, there is nothing to sync, so the splash is released at once.
			advanceToNextActivity();
		}
        // A saved dbSynced value overrides the field when present, so a finished sync is not
        // repeated.
        if (mSavedBundle != null) {
            if (mSavedBundle.containsKey(DB_SYNCED_KEY))
                dbSynced = mSavedBundle.getBoolean(DB_SYNCED_KEY);
        }

        // The worker must be initialised before its callback is set. Its results go to dbHandler
        // through the Messenger.
        dbWorkerThread = new ApplicationWorkerThread(getApplicationContext());
        dbWorkerThread.init();
        dbWorkerThread.setCallback(new Messenger(dbHandler));
        // notifyForDescendants is true, so changes under any URI below UPDATE_CONTENT_URI also
        // release the splash.
        getContentResolver().registerContentObserver(NewSyncDatabaseService.UPDATE_CONTENT_URI, true,
                onDataSyncContentObserver);
        // bindService connects asynchronously, so databaseService may still be null here and
        // startDataSync then does nothing. In that case onServiceConnected starts the sync
        // instead.
        if (Utils.getInstance().getInternetConnection(this)) {
            dbSynced = false;
            startDataSync();
        }
	}

	private void refreshFields() {
		// Try to fetch the application information
		// and if obtained the TextView field
		try {
			if (appInfoField != null) {
				// Formats the version name into app_version_text using the default locale and adds
				// the running-instance text on a second line.
				String appInfo = String.format(Locale.getDefault(),getString(R.string.app_version_text),getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionName) + "\n" + "(" + getString(R.string.running_instance) + ")";
				appInfoField.setText(appInfo);
			}
		} catch (PackageManager.NameNotFoundException nnfe) {
			nnfe.printStackTrace();
		}
	}

	private void startLogin() {
		// Both service callback objects are built before any request, so the calls to loginUser
		// below can use userServices.
		userServices = new UserServices(getBaseContext()) {

			@Override
			public void onUserUpdated() {
			}

			@Override
			public void onUserInserted() {
			}

			@Override
			public void onUserDeleted() {
			}

			@Override
			public void onForgotPassword() {
			}

			@Override
			public void onUnsuportedEncoding(UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			@Override
			public void onLogin(UserModel userModel, boolean isSwitched, boolean passwordAutogenerated) {
				boolean hasAccess = true;
				int len = -1;
				boolean foundRole = false;
				if (userModel.getRoles() != null) {
					len = userModel.getRoles().length;
					while (--len > -1 && !foundRole) {
						foundRole = userModel.getRoles()[len].equals("Application User 2") ? true : false;
					}
				}

				if (foundRole || hasAccess) {
					uiHandler.sendMessage(Message.obtain(null, 0));
					uiHandler.sendMessage(Message.obtain(null, 19, passwordAutogenerated ? 1 : 0, 0));
				} else
                {
					uiHandler.sendMessage(Message.obtain(null, 0));
					uiHandler.sendMessage(Message.obtain(null, 3, R.string.login_view_alert_title_login_error, R.string.login_view_alert_message_login_error_missing_access_rights));
				}
			}

			@Override
			public void onFailure(int errorCode) {
				uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
				// Codes UserServices.UNKNOWN_SERVER_ERROR and SERVICE_ERROR report a server error and
				// code LOGIN_FAILURE a general error. Any other code only hides the wait dialog.
				switch (errorCode) {
					case UserServices.UNKNOWN_SERVER_ERROR:
					case UserServices.SERVICE_ERROR: {
						uiHandler.sendMessage(Message.obtain(null, UIHandler.ENABLE_UI));
						uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_ERROR_DIALOG,
								R.string.server_error,
								R.string.first_time_load_view_error_message_failed_to_login));
						break;
					}
					case UserServices.LOGIN_FAILURE: {
						uiHandler.sendMessage(Message.obtain(null, UIHandler.ENABLE_UI));
                        uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_ERROR_DIALOG,
                                R.string.general_error,
                                R.string.first_time_load_view_error_message_failed_to_login));
						break;
					}
				}
			}

			@Override
			public void onFailure() {
				uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
                uiHandler.sendMessage(Message.obtain(null, UIHandler.ENABLE_UI));
				uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_ERROR_DIALOG, R.string.server_error, R.string.server_error_message));
			}

		};
        createAnonymousUserService = new CreateAnonymousUserService(getBaseContext()) {
            @Override
            public void onAnonymousUserCreated(final UserModel userModel) {
                // Set the anonymous user model on the application
                ApplicationController.getInstance().setUser(userModel);
                // Store the password from the created anonymous account
                SecurePreferences
                        .getInstance(SplashScreenActivity.this.getBaseContext(), "encrypted_prefs", true)
                        // and store the password in our preferences
                        .put("user_password", userModel.getPassword());
                // The login is moved onto uiHandler's thread, as the note inside the runnable
                // requires.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // NOTE: The events must be started on the UI Thread
                        // then retrieve the username
                        loginUser(userModel.getUsername(), userModel.getPassword());
                    }
                });
            }

            @Override
            public void onFailure() {
                Log.w("Invictus", "Failed to create anonymous user");
                uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_ERROR_DIALOG,
                        R.string.general_error, R.string.server_error_message));
            }

            @Override
            public void onFailure(int statusCode) {
                Log.w("Invictus", "Failed to create anonymous user: " + statusCode);
                uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_ERROR_DIALOG,
                        R.string.general_error, R.string.server_error_message));
            }
        };

        // Credentials come from the application's user model and the encrypted preferences. An
        // empty username or empty stored password leads to a new anonymous account.
        UserModel userModel = ApplicationController.getInstance().getUserModel();
        String userPassword = SecurePreferences.getInstance(getBaseContext(),
                "encrypted_prefs", true)
                .getString("user_password");
        if (userModel.getUsername().isEmpty() || userPassword.isEmpty()) {
            // Then create an anonymous account on the server
            // and set it on the application.
            createAnonymousUserService.createAnonymousUser();
        } else {
            // We got the user model and the password from an existing account
            // and we can now try to login.
            loginUser(userModel.getUsername(), userPassword);
        }

	}

    private void loginUser(final String username, final String password) {
        // Offline, no server call is made. Non-null credentials send the same message code 19 that
        // onLogin sends on success, with arg1 0; null credentials send message 3 with the
        // invalid-credentials error.
        if (!Utils.getInstance().getInternetConnection(getApplicationContext())) {
            if (username != null && password != null) {
                uiHandler.sendMessage(Message.obtain(null, 19, 0, 0));
            } else {
                uiHandler.sendMessage(Message.obtain(null, 3,
                        R.string.general_error,
                        R.string.login_view_alert_message_login_error_invalid_credentials));
            }
            return;
        }

        // A fresh model carries only username and password. The result comes back through the
        // onLogin or onFailure callbacks of userServices.
        UserModel user = new UserModel();
        user.setUsername(username);
        user.setPassword(password);
        userServices.loginUser(user);
    }

	/**
	 * UI message handler, handles messages without other dependencies.
	 * 
	 * @param message
	 *            - the message to be processed
	 */
	protected boolean processUIHandlerMessage(final Message message) {
		// Returns false for UIHandler.ADVANCE_TO_NEXT_ACTIVITY, UIHandler.REFRESH_ACTION_TAKER_UI
		// and UIHandler.CLIENT_VERSION_CHECKED and for unknown codes. UIHandler.SHOW_ERROR_DIALOG,
		// UIHandler.SHOW_TRANSPARENT_WAIT_DIALOG and UIHandler.SHOW_INFO_MESSAGE are ignored
		// unless both resource ids are above zero. UIHandler.SHOW_TOAST_MESSAGE needs arg1 above
		// zero.
		boolean processed = true;
		switch (message.what) {
        case UIHandler.SHOW_WAIT_DIALOG:
            // Unlike the other dialog cases, the ids are not checked here. An invalid id makes
            // showDialog throw Resources.NotFoundException.
            showDialog(WAIT, message.arg1, message.arg2);
			break;
		case UIHandler.SHOW_ERROR_DIALOG:
			if (message.arg1 > 0 && message.arg2 > 0) {
				showDialog(INFO_ERROR, message.arg1, message.arg2); 
			}
			break;
		case UIHandler.SHOW_TRANSPARENT_WAIT_DIALOG:
			if (message.arg1 > 0 && message.arg2 > 0) {
				showDialog(WAIT, message.arg1, message.arg2);
			}
			break;
		case UIHandler.HIDE_WAIT_DIALOG:
			hideDialog(WAIT);
			break;
		case UIHandler.SHOW_INFO_MESSAGE:
        	if (message.arg1 > 0 && message.arg2 > 0) {
        		showDialog(INFO, message.arg1, message.arg2);
        	}
            break;
		case UIHandler.ADVANCE_TO_NEXT_ACTIVITY:
			advanceToNextActivity();
			processed = false;
			break;
		case UIHandler.SHOW_TOAST_MESSAGE:
			if (message.arg1 > 0) {
				Toast.makeText(getBaseContext(), message.arg1,Toast.LENGTH_LONG).show();
            }
			break;
        case UIHandler.REFRESH_ACTION_TAKER_UI:
            // The object must be Parcelable and a taker must be registered. Otherwise the message
            // is consumed with no rendering.
            if (message.obj != null && message.obj instanceof Parcelable
                    && mActionTaker != null) {
				mActionTaker.performAction(ActionTaker.RENDER_UI, (Parcelable) message.obj);
			}
			processed = false;
			break;
        // Clears the bundle that onResume checked, so later resumes do not send this again.
        case 8:
            mSavedBundle = null;
            break;
        case UIHandler.SHOW_ACTIVITY_PROGRESS:
			setSupportProgressBarIndeterminateVisibility(true);
			break;
		case UIHandler.HIDE_ACTIVITY_PROGRESS:
			setSupportProgressBarIndeterminateVisibility(false);
			break;
		case UIHandler.CLIENT_VERSION_CHECKED:
			// A finished version check starts the login flow.
			startLogin();
			processed = false;
			break;
		case UIHandler.LOGGED_IN_SUCCESSFUL:
			// A successful login starts binding the sync service and the worker thread.
			startSyncAfterLogin();
			break;
		case UIHandler.POP_UP_BACKSTACK:
			getSupportFragmentManager().popBackStack();
			break;
		default:
			processed = false;
		}
		return processed;
	}

	protected DialogFragment showDialog(String dialogType, int titleId, int dialogMessageId) throws Resources.NotFoundException {
		DialogFragment df = null;
		try {
			// Fails early if either resource does not exist
			getResources().getString(titleId);
			getResources().getString(dialogMessageId);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Remove old dialog if any
			Fragment f = fm.findFragmentByTag(dialogType);
			// The old dialog with the same tag is removed in the same transaction that adds the
			// new one, so this method leaves one dialog under that tag.
			if (f != null) {
				ft.remove(f);
			}
			// Create a new dialog
			switch (dialogType) {
				case WAIT: {
					df = WaitDialog.newInstance(titleId, dialogMessageId);
					df.show(ft, dialogType);
					break;
				}
				case CONFIRMATION: {
					df = ConfirmationDialog.newInstance(titleId, dialogMessageId, android.R.drawable.ic_dialog_info);
					df.show(ft, dialogType);
					break;
				}
				case INFO: {
					df = InfoDialog.newInstance(titleId, dialogMessageId);
					df.show(ft, dialogType);
					break;
				}
				case INFO_ERROR: {
					df = InfoDialog.newInstance(titleId, dialogMessageId, android.R.drawable.ic_dialog_alert);
					df.show(ft, dialogType);
					break;
				}
			}
			// Runs the transaction now so the dialog is attached and can be found by tag when this
			// returns. An immediate hideDialog then finds it.
			fm.executePendingTransactions();
		} catch (Resources.NotFoundException nfe) {
			throw nfe;
		}
		return df;
	}

    private void hideDialog(String dialogType) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(dialogType);
        // Repeats until no fragment carries the tag, removing any duplicates from earlier calls
        // one by one.
        while (f != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(f);
            // Allowing state loss lets dialogs be hidden after onSaveInstanceState. Executing
            // right away updates the lookup so the loop can end.
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
            f = fm.findFragmentByTag(dialogType);
        }
    }

	protected void advanceToNextActivity() {
		// Only sets the flag. The actual start happens on TimerThread's next poll, at most 100 ms
		// later once the minimum splash time has passed.
		loadMainActivityReady.set(true);
	}

	private void startMainActivity() {
        Intent intent;
        // this is the first time the application has been started and the terms are not saved
        if (UserPreferences.getInstance().showTermsOfUse(this)) {
            // then you will be directed to the welcome activity
            intent = new Intent(this, WelcomeActivity.class);
        } else {
            // otherwise to the main activity
            intent = new Intent(this, MainActivity.class);
        }
        // No transition animation, and finish removes the splash so Back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}

	/**
	 * Runs at most once per sync. dbSynced is set true only when DBServiceHandler receives message
	 * NewSyncDatabaseService.DATABASE_UPDATED, and the call needs a bound service.
	 */
	private void startDataSync() {
		// Does nothing once the sync has finished or while the service is not connected.
		// onServiceConnected and dbHandler call it again at those points.
		if (!dbSynced && databaseService != null) {
			uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_WAIT_DIALOG, R.string.please_wait, R.string.processing_data_message));
            // The wait dialog is shown first and is hidden later by dbHandler, the content
            // observer or DBServiceHandler's error cases. The feature id comes from an integer
            // resource.
            databaseService.updateDatabase(true, 0, getResources().getInteger(R.integer.privateCatalogFeatureId));
		}
	}

	private void startMediaDownloadService() {
		// Width and height are sent as the sc_width and sc_height extras, the same two values
		// onCreate used for the aspect ratio.
		int[] dimensions = com.lansanix.mypso.utils.Utils.getScreenDimensions(this);
		// Start to download the application media
		Intent intent = new Intent(this, NewDownloadMediaService.class);
		intent.putExtra("sc_width", dimensions[0]);
		intent.putExtra("sc_height", dimensions[1]);
		startService(intent);
	}

	/**
	 * Static with a weak reference, so a pending service connection does not keep a destroyed
	 * activity alive. clear removes even the weak link.
	 */
	private static class DbServiceLocalConnectionClass implements ServiceConnection {

		private WeakReference<SplashScreenActivity> activityReference;
		
		public DbServiceLocalConnectionClass(SplashScreenActivity activity) {
			this.activityReference = new WeakReference<SplashScreenActivity>(activity);
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (activityReference != null) {
				SplashScreenActivity reference = activityReference.get();
				if (reference != null) {
					reference.isDbServiceConnected = true;
					// Works only for a binder of type AbstractBindService.LocalBinder, that is, a
					// service running in the same process.
					reference.databaseService = (IUpdateDatabase) ((AbstractBindService.LocalBinder) service).getService();
					// Routes service messages to DBServiceHandler before the sync starts, so the
					// first update result is not missed.
					reference.databaseService.initServiceMessenger(activityReference.get().dbServiceHandler);
					// The sync can start only now that databaseService is set, which is why
					// startSyncAfterLogin's own call may do nothing.
					reference.startDataSync();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Drops the service reference so startDataSync will not call a disconnected service.
			if (activityReference.get() != null) {
				activityReference.get().isDbServiceConnected = false;
				activityReference.get().databaseService = null;
			}
		}

		/**
		 * Method to be called from the onDestroy of the activity to properly clean up the reference to the parent activity.
		 */
		public void clear() {
			// Safe to call more than once: after the first call activityReference is null and
			// nothing happens.
			if (activityReference != null) {
				activityReference.clear();
				activityReference = null;
			}
		}

	}

	/**
	 * Private class representing the message handler used to handle messages from the Database Update Service
	 *
	 */
	private static class DBServiceHandler extends ActivityMessageHandler<SplashScreenActivity> {

		/**
		 * Message NewSyncDatabaseService.DATABASE_UPDATED means the sync finished: it marks dbSynced
		 * and starts the media download. Message DATABASE_UPDATED_ERROR shows the server error
		 * dialog. Message SESSION_EXPIRED only hides the wait dialog.
		 */
		public DBServiceHandler(SplashScreenActivity activity) {
			super(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Messages arriving after the activity is gone are dropped.
			SplashScreenActivity activity = getReferencedActivity();
			if (activity != null) {
				switch (msg.what) {
				case NewSyncDatabaseService.DATABASE_UPDATED:
					// dbSynced is set before the media download starts, so later startDataSync
					// calls skip the finished sync.
					activity.dbSynced = true;
					activity.startMediaDownloadService();
					break;
				case NewSyncDatabaseService.DATABASE_UPDATED_ERROR:
					activity.uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
					activity.uiHandler.sendMessage(Message.obtain(null, UIHandler.SHOW_ERROR_DIALOG, R.string.server_error, R.string.server_error_message));
					break;
				case NewSyncDatabaseService.SESSION_EXPIRED:
					activity.uiHandler.sendMessage(Message.obtain(null, UIHandler.HIDE_WAIT_DIALOG));
					break;
				}
			}
		}
	}

	/**
	 * Runs on the thread that created handler. Each run either opens the next screen or schedules
	 * another check.
	 */
	private class TimerThread implements Runnable {

		public TimerThread() {
		}

		@Override
		public void run() {
			// Example: the first check at 3000 ms with readiness already set opens the next screen
			// at once. If readiness comes at 4050 ms, the check at about 4100 ms opens it.
			if (loadMainActivityReady.get()) {
                startMainActivity();
			} else {
				handler.postDelayed(this, 100);
			}
		}

	}

	/**
	 * Container macro callback that answers the increment and mod macros. Each instance keeps its
	 * own call count.
	 */
	private static class CustomMacroCallback implements
			Container.FunctionCallMacroCallback {

		private int numCalls;

		@Override
		public Object getValue(String name, Map<String, Object> parameters) {
			if ("increment".equals(name)) {
				// Pre-increment, so the first call returns 1. The count is per instance, and each
				// registration creates a new one.
				return ++numCalls;
			} else if ("mod".equals(name)) {
				// key1 must be a Long and key2 a numeric string. Example: key1 10 and key2 "3"
				// give 1. A non-numeric key2 throws NumberFormatException and "0" throws
				// ArithmeticException.
				return (Long)parameters.get("key1") % Integer.valueOf((String)parameters.get("key2"));
			} else {
				// Names other than the two supported ones are rejected with an exception naming
				// the macro.
				throw new IllegalArgumentException("Custom macro name: " + name
						+ " is not supported.");
			}
		}

	}

	/**
	 * Container tag callback that only logs the name of the fired tag.
	 */
	private static class CustomTagCallback implements Container.FunctionCallTagCallback {

		@Override
		public void execute(String tagName, Map<String, Object> parameters) {
			// The code for firing this custom tag.
			Log.i("CuteAnimals", "Custom function call tag :" + tagName + " is fired.");
		}

	}

	/**
	 * Registers the callbacks again on each new container version so the macros and tag keep
	 * working after a refresh.
	 */
	private static class ContainerLoadedCallback implements ContainerHolder.ContainerAvailableListener {

		@Override
		public void onContainerAvailable(ContainerHolder containerHolder,
										 String containerVersion) {
			// We load each container when it becomes available.
			Container container = containerHolder.getContainer();
			registerCallbacksForContainer(container);
		}

		/**
		 * Creates fresh callback instances on every call, so the increment count starts again at 1
		 * for each container it is registered on.
		 */
		public static void registerCallbacksForContainer(Container container) {
			// Register two custom function call macros to the container.
			container.registerFunctionCallMacroCallback("increment",
					new CustomMacroCallback());
			container.registerFunctionCallMacroCallback("mod", new CustomMacroCallback());
			// Register a custom function call tag to the container.
			container.registerFunctionCallTagCallback("custom_tag",
					new CustomTagCallback());
		}
	}
}
