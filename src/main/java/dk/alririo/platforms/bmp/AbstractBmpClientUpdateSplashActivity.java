package dk.alririo.platforms.bmp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.loopj.android.http.SyncHttpClient;

import dk.alririo.platforms.bmp.deserializers.ClientInfoModelToReceiveDeserializer;
import dk.alririo.platforms.bmp.dialogs.InfoDialog;
import dk.alririo.platforms.bmp.models.ClientInfoToReceiveModel;
import dk.alririo.platforms.bmp.models.ClientInfoToSentModel;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.KeyStoreException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.acra.ACRA;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

/**
 * Build a splash activity. By default, the splash activity checks for a new client app version, using the ClientUpdate service.
 * This activity uses these resources, to set in the BMP project using it:
 * - <b>The integer {@code R.integer.businessId}</b> the businessId to use in call to ClientUpdate service.
 * - <b>The integer {@code R.integer.solutionId}</b> the solutionId to use in call to ClientUpdate service.
 * - <b>The integer {@code R.integer.clientUpdateFeatureId}</b> the featureId to use in call to ClientUpdate service.
 */
public abstract class AbstractBmpClientUpdateSplashActivity extends SherlockFragmentAbstractActivity {

	/**
	 * The presence of this key in saved state means a check already completed.
	 */
	private final String CLIENT_INFO_KEY = "client_info";

	protected boolean clientVersionChecked;
	protected ClientInfoToReceiveModel clientInfoModel;
	private CheckClientUpdateTask clientUpdateTask;

	private Handler uiHandler;
	private ImageView imageContainer;
	private boolean isInBackground = false;

	public AbstractBmpClientUpdateSplashActivity() {
		clientVersionChecked = false;
		clientInfoModel = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		uiHandler = new Handler(getMainLooper());
		setContentView(R.layout.splash_screen_layout);

		imageContainer = (ImageView) findViewById(R.id.imageContainer);

		// If there's a saved instance state, and that it has saved the client version check information.
		if (savedInstanceState != null && savedInstanceState.containsKey(CLIENT_INFO_KEY)) {
			clientVersionChecked = true;
			clientInfoModel = savedInstanceState.getParcelable(CLIENT_INFO_KEY);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// While in the background, onPostExecute stores the result but shows nothing. Pending
		// dialog runnables are dropped here, and onResume shows them again.
		isInBackground = true;
		hideWaitDialog();
		if (uiHandler != null) {
			uiHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInBackground = false;
		// A completed check is re-shown on every resume, such as after returning from the browser,
		// instead of being requested again.
		if (clientVersionChecked) {
			clientVersionCallback();
		}
		else {
			checkClientVersion();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageContainer != null) {
			if (imageContainer.getDrawingCache() != null) {
				// Frees the cached bitmap behind the splash image.
				imageContainer.getDrawingCache().recycle();
			}
			imageContainer.setImageDrawable(null);
		}
		imageContainer = null;
		if (clientUpdateTask != null) {
			// Interrupts a running request. The task also checks isCancelled before touching the
			// activity.
			clientUpdateTask.cancel(true);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (clientInfoModel != null) {
			outState.putParcelable(CLIENT_INFO_KEY, clientInfoModel);
		}
	}

	/**
	 * Call the ClientUpdate service using a CheckClientUpdateTask.
	 */
	protected void checkClientVersion() {
		// Without a connection nothing is requested and nextAfterClientVersionCheck is not called
		// here.
		if (checkInternetConnection()) {
			showWaitDialog();
			// Prevents a second concurrent request when onResume fires while one is still running.
			if (clientUpdateTask == null || !clientUpdateTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				String servicePath = getString(R.string.client_update_service_path);

				ClientInfoToSentModel postModel = new ClientInfoToSentModel();
				postModel.setPlatform("Android");
				PackageInfo pInfo;
				try {
					pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
					// If the package lookup fails, appversion stays unset.
					postModel.setAppversion(pInfo.versionName);
				}
				catch (PackageManager.NameNotFoundException e) {
					// IMPOSSIBLE
					e.printStackTrace();
				}
				postModel.setBmpversion(BmpApplication.getInstance().getBmpVersion());
				postModel.setDeviceInfo(android.os.Build.MANUFACTURER);
				postModel.setOsVersion(android.os.Build.VERSION.RELEASE);

				clientUpdateTask = new CheckClientUpdateTask(postModel, this);

				// servicePath is a format string filled with businessId, solutionId and
				// clientUpdateFeatureId in that order. For example, "x/%d/%d/%d" with 1, 2 and 3
				// gives "x/1/2/3".
				clientUpdateTask.execute(String.format(Locale.getDefault(), servicePath, getResources().getInteger(R.integer.businessId),
						getResources().getInteger(R.integer.solutionId), getResources().getInteger(R.integer.clientUpdateFeatureId)));
			}
		}
	}

	/**
	 * Post a UI action to show a dialog to notify the user about a new version available. If there's no update, or if there is one with no severity (no update required nor recommended), the {@code nextAfterClientVersionCheck} method is called.
	 * Otherwise, a dialog about the update is shown, with the necessary onClick listener set.
	 */
	protected void clientVersionCallback() {
		hideWaitDialog();
		// A null model, meaning a failed or empty response, skips the dialogs and continues.
		// uiHandler is null before onCreate.
		if (clientInfoModel == null || uiHandler == null) {
			nextAfterClientVersionCheck();
		}
		else {
			// Posting through uiHandler lets onPause drop the runnable with
			// removeCallbacksAndMessages.
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					String versionName = "";
					PackageInfo pInfo;

					try {
						pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
						versionName = pInfo.versionName;
					}
					catch (PackageManager.NameNotFoundException e) {
						// IMPOSSIBLE
						e.printStackTrace();
					}
					// No update applies when both versions are null or empty. isEmpty also covers
					// one null and one empty. A required version takes precedence over a
					// recommended one.
					if (clientInfoModel.getRecommendedVersion() == null && clientInfoModel.getRequiredVersion() == null
							|| TextUtils.isEmpty(clientInfoModel.getRecommendedVersion()) && TextUtils.isEmpty(clientInfoModel.getRequiredVersion())) {
						nextAfterClientVersionCheck();
					}
					else if (clientInfoModel.getRequiredVersion() != null && !TextUtils.isEmpty(clientInfoModel.getRequiredVersion())) {
						InfoDialog dialog = getInfoDialog(R.string.update_required_title, getString(R.string.alert_message_client_update_feature_update_required,
						/*current version*/versionName, /*required version*/clientInfoModel.getRequiredVersion(), getString(R.string.app_name), getString(R.string.update_now), getString(R.string.close_button_label)),
						R.string.close_button_label, R.string.update_now);
						dialog.setOnClickListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									String url = clientInfoModel.getUpdateLink();
									if (!url.startsWith("http://") && !url.startsWith("https://")) {
										url = "http://" + url;
									}
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(browserIntent);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								// For a required update, any choice other than updating closes the
								// activity, so the app cannot proceed.
								default:
									finish();
									break;
								}
							}
						});
						showDialog(BmpConstants.DialogType.INFO, dialog);
					}
					else if (clientInfoModel.getRecommendedVersion() != null && !TextUtils.isEmpty(clientInfoModel.getRecommendedVersion())) {
						InfoDialog dialog = getInfoDialog(R.string.update_recommended_title, getString(R.string.alert_message_client_update_feature_update_recommended,
								/*app name*/getString(R.string.app_name), /*current version*/versionName, /*recommended version*/clientInfoModel.getRecommendedVersion(),
								getString(R.string.update_now), getString(R.string.continue_button_label)),
						R.string.continue_button_label, R.string.update_now);
						dialog.setOnClickListener(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									String url = clientInfoModel.getUpdateLink();
									if (!url.startsWith("http://") && !url.startsWith("https://")) {
										url = "http://" + url;
									}
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(browserIntent);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								// For a recommended update, declining continues as if no update
								// existed.
								default:
									nextAfterClientVersionCheck();
									break;
								}
							}
						});
						showDialog(BmpConstants.DialogType.INFO, dialog);
					}
				}
			});
		}
	}

	/**
	 * Show safely the dialog opened by {@code getInfoDialog} method.
	 * @param type the type of dialog to track instance if it already there.
	 * @param dialog the dialog to show.
	 */
	private void showDialog(BmpConstants.DialogType type, InfoDialog dialog) {
		// Removing an existing dialog with the same tag in the same transaction keeps repeated
		// callbacks, one per resume, from stacking dialogs.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment f = getSupportFragmentManager().findFragmentByTag(type.toString());
		if (f != null) {
			ft.remove(f);
		}

		dialog.show(ft, type.toString());
	}

	/**
	 * Check the availability of a network to send a message to check for a new client app version.
	 * @return {@code true} if a network is available, {@code false} otherwise.
	 */
	protected abstract boolean checkInternetConnection();

	public boolean isInBackground() {
		return isInBackground;
	}

	/**
	 * Create the {@code InfoDialog}. @see #showDialog(BmpConstants.DialogType, InfoDialog) for the real opening of the dialog.
	 */
	protected abstract InfoDialog getInfoDialog(int title, String messsage, int leftButtonResId, int rightButtonResId);

	/**
	 * Remove all loading dialogs created with #showWaitDialog method.
	 */
	protected abstract void hideWaitDialog();

	/**
	 * Do something after the version of the client app had been checked. This method is call after user's action if he clicks to continue.
	 * This method is called straight away if there's no version check, or an error occurs.
	 */
	protected abstract void nextAfterClientVersionCheck();

	/**
	 * Show a loading dialog while the client version is checked.
	 */
	protected abstract void showWaitDialog();

	/**
	 * Static, and holding the activity only weakly, so a running request does not keep a destroyed
	 * activity alive.
	 */
	private static class CheckClientUpdateTask extends AsyncTask<String, Void, ClientInfoToReceiveModel> {

		private final AtomicReference<ClientInfoToSentModel> modelReference;
		private final WeakReference<AbstractBmpClientUpdateSplashActivity> activityReference;

		public CheckClientUpdateTask(ClientInfoToSentModel model, AbstractBmpClientUpdateSplashActivity activity) {
			super();
			modelReference = new AtomicReference<ClientInfoToSentModel>(model);
			activityReference = new WeakReference<AbstractBmpClientUpdateSplashActivity>(activity);
		}

		@Override
		protected ClientInfoToReceiveModel doInBackground(String... params) {
			ClientInfoToReceiveModel model = null;
			if (isCancelled()) {
				return model;
			}
			if (activityReference == null || activityReference.get() == null) {
				return model;
			}
			String servicePath = params[0];

			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(ClientInfoToReceiveModel.class, new ClientInfoModelToReceiveDeserializer());
			Gson gson = builder.create();

			SyncHttpClient httpClient = new SyncHttpClient() {
				@Override
				public String onRequestFailed(Throwable error, String content) {
					ACRA.getErrorReporter().handleSilentException(error);
					error.printStackTrace();
					return null;
				}
			};
			// Timeout of 5000 ms.
			httpClient.setTimeout(5 * 1000);

			if (BmpConstants.HTTPS_MODE) {
				try {
					// A value of -1 means no certificate is available. The exception is caught
					// below, and the request proceeds without the certified socket factory.
					if (BmpApplication.getInstance().getCurrentCertificate() == -1) {
						throw new Exception(BmpConstants.NO_SSL_LOG_MESSAGE);
					}
					httpClient.setSSLSocketFactory(BmpApplication.getInstance().getCertifiedSSLSocketFactory(BmpApplication.getInstance().getCurrentCertificate()));
				}
				catch (KeyStoreException e) {
					e.printStackTrace();
					ACRA.getErrorReporter().handleSilentException(e);
				}
				catch (Exception e) {
					// No certificate available
					e.printStackTrace();
				}
			}

			try {
				// The whole JSON is lower-cased, keys and values alike; platform "Android" is sent
				// as "android".
				String jsonToSent = gson.toJson(modelReference.get()).toLowerCase(Locale.getDefault());
				Log.v("BMP", "To post client update message:" + jsonToSent);
				HttpEntity entity = new StringEntity(jsonToSent, "UTF-8");
				Object obj = null;
				try {
					// Returns null for a non-JSON body or a failed request, because
					// onRequestFailed returns null.
					String returnedJson = httpClient.getJsonAsString(activityReference.get(), servicePath, entity, "application/json");
					if (returnedJson != null) {
						JsonParser parser = new JsonParser();
						JsonElement element = parser.parse(returnedJson);
						if (element != null) {
							obj = gson.fromJson(element, ClientInfoToReceiveModel.class);
						}
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
					ACRA.getErrorReporter().handleSilentException(e);
				}
				// instanceof already rules out null.
				if (obj != null && obj instanceof ClientInfoToReceiveModel) {
					model = (ClientInfoToReceiveModel) obj;
				}
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				ACRA.getErrorReporter().handleSilentException(e);
			}
			catch (NullPointerException e) {
				e.printStackTrace();
				ACRA.getErrorReporter().handleSilentException(e);
			}
			catch (Exception e) {
				e.printStackTrace();
				ACRA.getErrorReporter().handleSilentException(e);
			}

			return model;
		}

		@Override
		protected void onPostExecute(ClientInfoToReceiveModel result) {
			super.onPostExecute(result);
			if (isCancelled()) {
				return;
			}
			if (activityReference == null || activityReference.get() == null) {
				return;
			}

			// Marked as checked even for a null result, so onResume proceeds without requesting
			// again.
			activityReference.get().clientVersionChecked = true;
			activityReference.get().clientInfoModel = result;

			// When the activity is in the background, the callback waits for onResume.
			if (!activityReference.get().isInBackground) {
				if (result == null) {
					ACRA.getErrorReporter().handleSilentException(new Exception("A null message was returned by the ClientUpdateService"));
				}
				activityReference.get().clientVersionCallback();
			}
		}
	}
}
