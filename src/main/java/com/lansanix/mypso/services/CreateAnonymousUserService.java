/*
 * Asks a server to create an anonymous account and passes the returned username and password to
 * subclass callbacks. createAnonymousUser builds an async HTTP client, optionally using a
 * certificate-based socket factory, with cookies persisted through the context. It then posts to a
 * path filled from resources and the current language. A handler holding the service weakly later
 * calls onAnonymousUserCreated, onFailure(), or onFailure(SERVICE_ERROR).
 */
package com.lansanix.mypso.services;

import android.content.Context;

import com.lansanix.mypso.ApplicationController;
import com.lansanix.mypso.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.BmpConstants;
import dk.alririo.platforms.bmp.models.UserModel;

import java.lang.ref.WeakReference;
import java.security.KeyStoreException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CreateAnonymousUserService {

    /**
     * Passed to onFailure(int) when the server answers with success but no JSON body.
     */
    public static final int SERVICE_ERROR = 1;

    private final Context context;

    public CreateAnonymousUserService(Context context) {
        this.context = context;
    }

    public abstract void onAnonymousUserCreated(UserModel user);

    public abstract void onFailure();

    public abstract void onFailure(int errorMessageResourceId);

    /**
     * The lock covers only building and starting the request; the reply comes later, so two calls
     * still send two posts.
     */
    public synchronized void createAnonymousUser() {
        AsyncHttpClient client = new AsyncHttpClient();

        if(BmpConstants.HTTPS_MODE) {
            try {
                // If the keystore fails, the stack trace is printed and the request proceeds
                // without this socket factory.
                client.setSSLSocketFactory(BmpApplication.getInstance().getCertifiedSSLSocketFactory(R.raw.alririo_certificate));
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
        
        // Keeps cookies set by the server across app restarts.
        client.setCookieStore(new PersistentCookieStore(context));

        // The resource is a format string filled with business id, solution id and language, in
        // that order.
        String servicePath = context.getString(R.string.create_anonymous_user_service_path, context.getResources().getInteger(R.integer.businessId), context.getResources().getInteger(R.integer.solutionId), ApplicationController.getInstance().getLanguage());

        // A null entity posts an empty body labelled as JSON; the result arrives later through the
        // handler.
        client.post(context, servicePath, null, "application/json", new UpdateServicesHandler(this));
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Being static and holding a weak reference, the handler does not keep the service or its
     * context alive; if the service is collected, results are dropped.
     */
    private static class UpdateServicesHandler extends JsonHttpResponseHandler {
        private final WeakReference<CreateAnonymousUserService> userServicesReference;

        public UpdateServicesHandler(CreateAnonymousUserService userServices) {
            super();
            userServicesReference = new WeakReference<>(userServices);
        }

        @Override
        public void onFailure(Throwable t, String error) {
            // Network and HTTP errors map to the no-argument onFailure.
            super.onFailure(t, error);
            t.printStackTrace();

            CreateAnonymousUserService userServices = userServicesReference.get();
            if (userServices != null) {
                userServices.onFailure();
            }
        }

        @Override
        public void onSuccess(int status, JSONObject response) {
            super.onSuccess(status, response);

            CreateAnonymousUserService userServices = userServicesReference.get();
            if (response != null && userServices != null) {
                try {
                    // Both fields are required; a body lacking either one is a plain failure.
                    if (response.has("username") && response.has("password")) {
                        UserModel user = new UserModel();

                        if(response.has("username")) user.setUsername(response.getString("username"));
                        if(response.has("password")) user.setPassword(response.getString("password"));

                        userServices.onAnonymousUserCreated(user);
                    } else {
                        userServices.onFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON error while reading the fields also counts as a plain failure.
                    userServices.onFailure();
                }
            } else if (userServices != null) {
                // Only a null body reaches here, reported with SERVICE_ERROR to tell it apart from
                // a body with missing fields.
                userServices.onFailure(SERVICE_ERROR);
            }
        }
    }
}
