/*
 * Logs a user in against a remote JSON endpoint on a worker thread and reports failure as a
 * message code through the messenger held by AbstractBindService. login stores the user, builds
 * the address and posts a LoginUserRunnable to the worker handler. The runnable serializes the
 * user with Gson, posts it with AsyncHttpClient and passes an accepted reply to the subclass's
 * parseLoginResult.
 */
package dk.alririo.platforms.bmp.services;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.BmpConstants;
import dk.alririo.platforms.bmp.R;
import dk.alririo.platforms.bmp.models.UserModelInterface;

import java.io.UnsupportedEncodingException;
import java.security.KeyStoreException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractLoginService<D> extends AbstractBindService<D> {
	
	/**
	 * These are Message.what values for the client; only LOGIN_ERROR is sent in this class.
	 */
	public static final int LOGIN_ERROR = 0;
	public static final int LOGIN_SUCCESS = 1;
	public static final int TEMPORARY_LOGIN_SUCCESS = 2;

	protected UserModelInterface user;

	@Override
	public void onCreate() {
		super.onCreate();
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		// The base onUnbind quits and clears the worker thread, so init runs again here to give a
		// later bind a working thread; it does nothing while the thread still exists.
		init();
		return super.onBind(intent);
	}
	
	@Override
	protected void init() {
		if(workerThread == null) {
			workerThread = new HandlerThread("AbstractLoginServiceThread");
			workerThread.start();
			workerThreadHandler = new Handler(workerThread.getLooper());
		}
	}
	
	/**
	 * Needs workerThreadHandler, which init sets in onCreate and onBind and which onUnbind clears;
	 * a call after unbinding and before the next bind fails on a null handler.
	 */
	public void login(UserModelInterface user) {
		this.user = user;
		
		final int solutionId = getResources().getInteger(R.integer.solutionId);
		// The login_service_path resource is a format string that receives the solutionId integer.
		final String loginAddress = String.format(getString(R.string.login_service_path), solutionId);
		
		workerThreadHandler.post(new LoginUserRunnable(user, loginAddress));
	}
	
	private class LoginUserRunnable implements Runnable {

		private UserModelInterface user;
		private final String serviceAddress;
		
		public LoginUserRunnable(UserModelInterface user, String _serviceAddress) {
			super();
			this.user = user;
			this.serviceAddress = _serviceAddress;
		}

		@Override
		public void run() {
			try {
				Gson parser = new Gson();
				
				JSONObject toPostObject = new JSONObject(parser.toJson(user));
				AsyncHttpClient client = new AsyncHttpClient();

				// In HTTPS mode the client gets a socket factory built for the application's
				// current certificate, and -1 from getCurrentCertificate raises the no-SSL message
				// instead.
				if (BmpConstants.HTTPS_MODE) {

					try {

						if (BmpApplication.getInstance().getCurrentCertificate() == -1) {
							throw new Exception(BmpConstants.NO_SSL_LOG_MESSAGE);
						}
						
						client.setSSLSocketFactory(BmpApplication.getInstance()
								.getCertifiedSSLSocketFactory(
										BmpApplication.getInstance().getCurrentCertificate()));
					} catch (KeyStoreException e) {
						e.printStackTrace();
					}  catch (Exception e) {
						e.printStackTrace();
					}

				}

				// Cookies from the reply are kept in a PersistentCookieStore tied to the
				// application context rather than to this client.
				client.setCookieStore(new PersistentCookieStore(getApplicationContext()));
				
				StringEntity toPostEntity = new StringEntity(toPostObject.toString(), "UTF-8");
				
				client.post(getApplicationContext(),
						serviceAddress , toPostEntity, "application/json",
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject result) {
								super.onSuccess(result);

								try {
									// Success needs a non-null object with no "error" key that has
									// both "login" and "solutions" and whose "login" equals "ok";
									// {"login":"ok","solutions":[]} passes, while
									// {"login":"failed","solutions":[]} sends LOGIN_ERROR.
									if (result != null && !result.has("error") && result.has("login") && result.has("solutions")
											&& result.getString("login").equals("ok")) {

										parseLoginResult(result);

									} else {
										AbstractLoginService.this.sendMessage(Message.obtain(null,LOGIN_ERROR));
									}
								} catch (JSONException je) {
									je.printStackTrace();
								}

							}

							@Override
							public void onFailure(Throwable throwable) {
								// Both failure callbacks print the cause and send LOGIN_ERROR.
								throwable.printStackTrace();
								AbstractLoginService.this.sendMessage(Message.obtain(null,LOGIN_ERROR));
							}
							
							@Override
							protected void handleFailureMessage(
							        Throwable throwable, String content)
							{
						        throwable.printStackTrace();
								AbstractLoginService.this.sendMessage(Message.obtain(null,LOGIN_ERROR));
							}

						});
			} catch (JSONException e) {
				e.printStackTrace();
				sendMessage(Message.obtain(null, LOGIN_ERROR));
			}catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				sendMessage(Message.obtain(null, LOGIN_ERROR));
			} catch(NullPointerException ne) {
				ne.printStackTrace();
				sendMessage(Message.obtain(null, LOGIN_ERROR));
			}
		}

	}

	protected abstract void parseLoginResult(JSONObject result);

	/**
	 * Empty hook that subclasses may override.
	 */
	protected void userSwitched() {};
	
	/**
	 * With this default, LocalBinder.getService returns null unless a subclass overrides it.
	 */
	@Override
	protected D getBindedService() {
		return null;
	}

}
