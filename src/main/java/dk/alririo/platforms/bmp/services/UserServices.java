/*
 * Sends user account requests (update, create, login, forgot password) to the server and reports
 * each outcome through abstract callbacks that a subclass implements. Each public request method
 * builds a fresh AsyncHttpClient, adds an SSL socket factory when HTTPS mode is on, attaches a
 * cookie store, posts a JSON body to a path formatted from integer resources, and hands the reply
 * to an UpdateServicesHandler tagged with a request mode. The handler keeps only a weak reference
 * back to the service, so replies that arrive after the service is gone are dropped. On a
 * successful login it also records the user in BmpApplication, wipes local data when a different
 * user signs in, and stores the user's groups in the local database.
 */
package dk.alririo.platforms.bmp.services;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.BmpConstants;
import dk.alririo.platforms.bmp.R;
import dk.alririo.platforms.bmp.db.GeneralDbAdapter;
import dk.alririo.platforms.bmp.db.UserGroupsTableDbAdapter;
import dk.alririo.platforms.bmp.deserializers.UserGroupModelDeserializer;
import dk.alririo.platforms.bmp.exceptions.DatabaseNotOpenedException;
import dk.alririo.platforms.bmp.models.UserGroupModel;
import dk.alririo.platforms.bmp.models.UserModel;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.KeyStoreException;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract because every result is delivered through the callbacks below; a caller subclasses
 * this, implements them, then calls one of the request methods.
 */
public abstract class UserServices {
	/**
	 * Reason codes passed to onFailure(int): 0 for an unrecognised error, 1 for a missing or
	 * unusable reply, 2 for a wrong user name or password.
	 */
	public static final int UNKNOWN_SERVER_ERROR = 0;
	public static final int SERVICE_ERROR = UNKNOWN_SERVER_ERROR + 1;
	public static final int LOGIN_FAILURE = SERVICE_ERROR + 1;

	/**
	 * Tags telling the shared response handler which callback to fire; values run 1 to 5.
	 */
	private static final int UPDATE_MODE = 1;
	private static final int INSERT_MODE = UPDATE_MODE + 1;
	private static final int DELETE_MODE = INSERT_MODE + 1;
	private static final int LOGIN_MODE = DELETE_MODE + 1;
	private static final int FORGOT_MODE = LOGIN_MODE + 1;

	/**
	 * Used for string and integer resources, the cookie store, and, through getContext, the
	 * database adapters opened by the handler.
	 */
	private final Context c;

	public UserServices(Context c) {
		super();
		this.c = c;
	}

	/**
	 * Returns as soon as the request is queued; the outcome arrives later through onUserUpdated or
	 * onFailure, so synchronized only guards the setup, not the round trip.
	 */
	public synchronized void updateUser(UserModel user) {
		AsyncHttpClient userServicesClient = new AsyncHttpClient();

		if (BmpConstants.HTTPS_MODE) {
			try {
				// A certificate index of -1 is thrown as an exception, which the catch only logs,
				// so the request still goes out with the client's default socket factory.
				if (BmpApplication.getInstance().getCurrentCertificate() == -1) {
					throw new Exception(BmpConstants.NO_SSL_LOG_MESSAGE);
				} else {
					userServicesClient.setSSLSocketFactory(BmpApplication.getInstance().getCertifiedSSLSocketFactory(
							BmpApplication.getInstance().getCurrentCertificate()));
				}
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// Cookies are kept in the persistent store across clients, so a session set by login is
		// sent again with later requests built by this class.
		userServicesClient.setCookieStore(new PersistentCookieStore(c));

		GsonBuilder gb = new GsonBuilder();

		Gson g = gb.create();
		// The whole model is serialised with default Gson settings, so every non-null field of
		// UserModel goes into the body.
		String userQueryString = g.toJson(user);

		StringEntity params;
		try {
			params = new StringEntity(userQueryString, "UTF-8");

			// The path resource is filled with three integers in order: business id, solution id,
			// feature id.
			final String service = String.format(c.getString(R.string.edit_user_service_path),
					c.getResources().getInteger(R.integer.businessId), c.getResources().getInteger(R.integer.solutionId),
					c.getResources().getInteger(R.integer.updateUserFeatureId));

			// Posting is asynchronous; any reply, including a success with result other than ok,
			// is routed by UPDATE_MODE in the handler.
			userServicesClient.post(c, service, params, "application/json", new UpdateServicesHandler(this, UPDATE_MODE));
		} catch (UnsupportedEncodingException e) {
			onUnsuportedEncoding(e);
		}

	}

	/**
	 * Same steps as updateUser except for the path resource, feature id and the INSERT_MODE tag,
	 * which leads to onUserInserted.
	 */
	public synchronized void insertUser(UserModel user) {
		AsyncHttpClient userServicesClient = new AsyncHttpClient();

		if (BmpConstants.HTTPS_MODE) {
			try {
				if (BmpApplication.getInstance().getCurrentCertificate() == -1) {
					throw new Exception(BmpConstants.NO_SSL_LOG_MESSAGE);
				} else {
					userServicesClient.setSSLSocketFactory(BmpApplication.getInstance().getCertifiedSSLSocketFactory(
							BmpApplication.getInstance().getCurrentCertificate()));
				}
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		userServicesClient.setCookieStore(new PersistentCookieStore(c));

		GsonBuilder gb = new GsonBuilder();

		Gson g = gb.create();
		String userQueryString = g.toJson(user);

		StringEntity params;
		try {
			params = new StringEntity(userQueryString, "UTF-8");

			final String service = String.format(c.getString(R.string.create_user_service_path),
					c.getResources().getInteger(R.integer.businessId), c.getResources().getInteger(R.integer.solutionId),
					c.getResources().getInteger(R.integer.insertUserFeatureId));

			userServicesClient.post(c, service, params, "application/json", new UpdateServicesHandler(this, INSERT_MODE));
		} catch (UnsupportedEncodingException e) {
			onUnsuportedEncoding(e);
		}

	}

	/**
	 * The login path takes only business and solution ids; the outcome arrives through onLogin or
	 * onFailure(int).
	 */
	public synchronized void loginUser(UserModel user) {
		AsyncHttpClient userServicesClient = new AsyncHttpClient();

		if (BmpConstants.HTTPS_MODE) {
			try {
				if (BmpApplication.getInstance().getCurrentCertificate() == -1) {
					throw new Exception(BmpConstants.NO_SSL_LOG_MESSAGE);
				} else {
					userServicesClient.setSSLSocketFactory(BmpApplication.getInstance().getCertifiedSSLSocketFactory(
							BmpApplication.getInstance().getCurrentCertificate()));
				}
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		userServicesClient.setCookieStore(new PersistentCookieStore(c));

		GsonBuilder gb = new GsonBuilder();

		Gson g = gb.create();
		String userQueryString = g.toJson(user);

		StringEntity params;
		try {
			params = new StringEntity(userQueryString, "UTF-8");

			final String service = String.format(c.getString(R.string.login_service_path),
					c.getResources().getInteger(R.integer.businessId), c.getResources().getInteger(R.integer.solutionId));

			// The submitted model is passed along so that a successful reply can store the user
			// name that was typed in.
			userServicesClient.post(c, service, params, "application/json", new UpdateServicesHandler(this, LOGIN_MODE, user));
		} catch (UnsupportedEncodingException e) {
			onUnsuportedEncoding(e);
		}

	}

	public synchronized void deleteUser(UserModel user) {

	}

	public Context getContext() {
		return c;
	}

	/**
	 * Unlike the other requests the body is not the serialised model: only the user name and a
	 * fixed sender value are sent.
	 */
	public synchronized void forgotPassword(UserModel user) {
		AsyncHttpClient userServicesClient = new AsyncHttpClient();

		if (BmpConstants.HTTPS_MODE) {
			try {
				if (BmpApplication.getInstance().getCurrentCertificate() == -1) {
					throw new Exception(BmpConstants.NO_SSL_LOG_MESSAGE);
				} else {
					userServicesClient.setSSLSocketFactory(BmpApplication.getInstance().getCertifiedSSLSocketFactory(
							BmpApplication.getInstance().getCurrentCertificate()));
				}
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		userServicesClient.setCookieStore(new PersistentCookieStore(c));

		JsonObject json = new JsonObject();

		json.addProperty("username", user.getUsername());
		json.addProperty("from", "Support<support@mail.example>");

		StringEntity params;
		try {
			params = new StringEntity(json.toString(), "UTF-8");

			final String service = String.format(c.getString(R.string.forgot_user_service_path),
					c.getResources().getInteger(R.integer.businessId), c.getResources().getInteger(R.integer.solutionId),
					c.getResources().getInteger(R.integer.featureId));

			// FORGOT_MODE routes a result of ok to onForgotPassword; the model passed here is not
			// read in this mode.
			userServicesClient
					.post(c, service, params, "application/json", new UpdateServicesHandler(this, FORGOT_MODE, user));
		} catch (UnsupportedEncodingException e) {
			onUnsuportedEncoding(e);
		}

	}

	public abstract void onUserUpdated();

	public abstract void onUserInserted();

	public abstract void onUserDeleted();

	public abstract void onFailure();

	public abstract void onFailure(int reason);

	public abstract void onLogin(UserModel logedInUser, boolean switchedUser, boolean passwordAutoGenerated);

	public abstract void onForgotPassword();

	public abstract void onUnsuportedEncoding(UnsupportedEncodingException e);

	/**
	 * Static nested class so it holds no implicit link to the outer service; the service is
	 * reached only through the weak reference.
	 */
	private static class UpdateServicesHandler extends JsonHttpResponseHandler {
		/**
		 * If the service has been garbage-collected before the reply arrives, get returns null and
		 * no callback runs.
		 */
		private final WeakReference<UserServices> aliasServicesReference;
		private final int requestMode;
		private final UserModel mUserModel;

		public UpdateServicesHandler(UserServices aliasServicesReference, int requestMode) {
			super();
			this.aliasServicesReference = new WeakReference<UserServices>(aliasServicesReference);
			this.requestMode = requestMode;
			this.mUserModel = null;
		}

		public UpdateServicesHandler(UserServices aliasServicesReference, int requestMode, UserModel usermodel) {
			super();
			this.aliasServicesReference = new WeakReference<UserServices>(aliasServicesReference);
			this.requestMode = requestMode;
			this.mUserModel = usermodel;
		}

		@Override
		public void onFailure(Throwable statusCode, String content) {
			super.onFailure(statusCode, content);
			statusCode.printStackTrace();

			UserServices testsServices = aliasServicesReference.get();
			if (testsServices != null) {
				testsServices.onFailure();
			}
		}

		@Override
		public void onSuccess(int statusCode, JSONObject response) {
			super.onSuccess(statusCode, response);
			UserServices testsServices = aliasServicesReference.get();
			if ((response != null) && (testsServices != null)) {

				try {
					if (requestMode == LOGIN_MODE) {
						try {
							// A login counts as successful only when there is no error key and the
							// reply has login equal to ok, a solutions array and a userId;
							// anything else is sent to getErrorCode.
							if (response != null && !response.has("error") && response.has("login") && response.has("solutions")
									&& response.getString("login").equals("ok") && response.has("userId")) {
								UserModel logedInUser = new UserModel();

								BmpApplication app = BmpApplication.getInstance();

								if (app != null && response.has("userId")) {

									boolean switchedUser = false;
									boolean autoGeneratedPassword = false;

									// The application is marked logged in before the user data is
									// filled, so onLogin sees that state already set.
									app.setIsLoggedIn(true);

									if (mUserModel != null) {
										app.setUserLogin(mUserModel.getUsername());
									}

									// Both the id and the user id of the model are set from the
									// same userId value.
									logedInUser.setId(response.getLong("userId"));

									logedInUser.setUserId(response.getLong("userId"));

									if (response.has("username")) {
										logedInUser.setUsername(response.getString("username"));
									}

									if (response.has("name")) {
										logedInUser.setName(response.getString("name"));
									}

									if (response.has("email")) {
										logedInUser.setEmail(response.getString("email"));
									}

									if (response.has("address")) {
										logedInUser.setAddress(response.getString("address"));
									}

									if (response.has("phone")) {
										logedInUser.setPhone(response.getString("phone"));
									}

									if (response.has("keyvalues")) {
										logedInUser.setKeyvalues(response.getString("keyvalues"));
									}

									if (response.has("solutions")) {
										JSONArray solutions = response.getJSONArray("solutions");

										Gson GSON = new Gson();

										// The solutions array becomes the user's roles, for
										// example ["a","b"] gives a two-element String array.
										logedInUser.setRoles(GSON.fromJson(solutions.toString(), String[].class));
									}

									app.setUser(logedInUser);

									// A different user logged in: wipe the previous user's local data
									if (app.getSavedUserId() != 0 && app.getSavedUserId() != logedInUser.getUserId()) {
										// A saved id of 0 means nobody logged in before, so no
										// wipe happens; saved 7 with new 9 wipes, saved 9 with new
										// 9 does not.
										switchedUser = true;
										Context mContext = testsServices.getContext();

										GeneralDbAdapter mGeneralDbAdapter= new GeneralDbAdapter(mContext);
										mGeneralDbAdapter.openWritableDatabase();
										try{
										mGeneralDbAdapter.deleteDatabaseData();
										}catch(DatabaseNotOpenedException e){
											e.printStackTrace();
										}finally{
										mGeneralDbAdapter.closeDatabase();
										}
										// Setting the sync timestamps to 0 makes the next sync
										// start from scratch for the new user.
										app.setDeviceLastUpdate(0L);
										app.setNewSyncLastUpdate(0L);
										app.resetNewSyncLastUpdates();
										app.resetUserBasedPreferences();

									}

									// Saved after the switch check, so the comparison above always
									// uses the previous user's id.
									app.setUserId(logedInUser.getId());

									if (testsServices != null) {
										Context c = testsServices.getContext();

										// Groups are written to the database before onLogin fires,
										// so the callback can read them.
										if (c != null && response.has("groups")) {
											updateUserGroups(response.getJSONArray("groups"), c);
										}

										if (response.has("autoGeneratedPassword")) {
											autoGeneratedPassword = response.getBoolean("autoGeneratedPassword");
										}

									}

									testsServices.onLogin(logedInUser, switchedUser, autoGeneratedPassword);

								}
							} else {
								// Covers both an explicit error and a reply missing login,
								// solutions or userId.
								testsServices.onFailure(getErrorCode(response));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							testsServices.onFailure(SERVICE_ERROR);
						}
					} else {
						// A reply without a result key throws JSONException, caught below as a
						// plain onFailure.
						if (response.getString("result").equals("ok")) {
							switch (requestMode) {
							case INSERT_MODE:
								testsServices.onUserInserted();
								break;
							case UPDATE_MODE:
								testsServices.onUserUpdated();

								break;
							case DELETE_MODE:
								testsServices.onUserDeleted();
								break;
							case FORGOT_MODE:
								testsServices.onForgotPassword();
								break;
							default:
								// Nothing to do here
							}
						} else {
							testsServices.onFailure();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					testsServices.onFailure();
				}
			} else if (testsServices != null) {
				testsServices.onFailure(SERVICE_ERROR);
			}
		}

		/**
		 * Only badUserNameOrPassword maps to LOGIN_FAILURE; any other error text or no error key
		 * gives UNKNOWN_SERVER_ERROR.
		 */
		private int getErrorCode(JSONObject in) throws JSONException {
			int res = UNKNOWN_SERVER_ERROR;

			if (in.has("error")) {
				if (in.getString("error").equals("badUserNameOrPassword")) {
					res = LOGIN_FAILURE;

				}
			}

			return res;
		}

		/**
		 * Stores each group in the local groups table, inserting first and updating when the
		 * insert returns 0 or less; a null or empty array does nothing.
		 */
		private void updateUserGroups(JSONArray groups, Context c) {

			if (groups != null && groups.length() != 0) {
				JsonElement je;

				JsonParser jsonParser = new JsonParser();
				GsonBuilder gb = new GsonBuilder();

				gb.registerTypeAdapter(UserGroupModel.class, new UserGroupModelDeserializer());
				Gson g = gb.create();

				long insertResult;
				UserGroupsTableDbAdapter mDbAdapter = new UserGroupsTableDbAdapter(c);
				UserGroupModel dbEntry;
				mDbAdapter.openWritableDatabase();
				try {

					for (int i = 0; i < groups.length(); i++) {
						try {
							// Each org.json object is turned back into text and re-parsed as a
							// Gson tree so the registered UserGroupModelDeserializer can build the
							// model.
							je = jsonParser.parse(groups.getJSONObject(i).toString());
							if (je != null) {
								dbEntry = g.fromJson(je, UserGroupModel.class);
								if (dbEntry != null) {
									insertResult = mDbAdapter.insert(dbEntry);
									if (insertResult <= 0) {
										// Something went wrong => try to update!
										mDbAdapter.update(dbEntry);
									}
								}
							}

						} catch (JSONException e) {
							// A malformed entry is skipped and the loop goes on with the next
							// group.
							e.printStackTrace();
						}catch (JsonParseException e) {
							e.printStackTrace();
						}

					}
				} catch (DatabaseNotOpenedException e) {
					e.printStackTrace();
				} finally {
					// Runs whether the loop completes or fails, so the adapter opened above is
					// always closed.
					mDbAdapter.closeDatabase();
				}

			}

		}

	}

}
