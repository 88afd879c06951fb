/*
 * Performs blocking HTTP calls through a Volley network built on an Apache HttpClient with a
 * persistent cookie store. It returns the body as an object parsed with Gson, a string or raw
 * bytes. Each public method builds a throwaway request and runs it with performRequest on the
 * calling thread rather than through a request queue, then checks for status 200 itself. Failures
 * are printed and become null, except that getJsonString throws HttpException for a non-200
 * success status.
 */
package dk.alririo.platforms.bmp.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.PersistentCookieStore;

import dk.alririo.platforms.bmp.BmpApplication;
import dk.alririo.platforms.bmp.BmpConstants;

import java.io.UnsupportedEncodingException;
import java.security.KeyStoreException;

import org.acra.ACRA;
import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebServices {

    private Network mNetwork;

    private static final int MY_SOCKET_TIMEOUT_MS = 2147483647;

    private static WebServices instance;

    /**
     * Each call re-runs init, so the HttpClient, cookie store and mNetwork are rebuilt every time.
     * The new ones replace those used by earlier holders of the shared instance, which is why
     * every call needs a context.
     */
    public static WebServices getInstance(Context context) {
        if (instance == null) {
            instance = new WebServices();
        }
        instance.init(context);
        return instance;
    }

    private void init(Context context) {

        try {
            final String packageName = context.getPackageName();
            final PackageInfo info = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            final String userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        final DefaultHttpClient httpclient = new DefaultHttpClient();
        final PersistentCookieStore myCookieStore = new PersistentCookieStore(
                context);
        httpclient.setCookieStore(myCookieStore);

        if (BmpConstants.HTTPS_MODE) {
            try {

                // When a certificate is selected, https connections on HTTPS_PORT use the
                // application's socket factory for it. With no certificate (-1), the thrown
                // Exception is caught by the second handler and only printed, and the client keeps
                // its default https scheme. KeyStoreException must be caught first because it is a
                // subclass of Exception, and only that case is reported silently to ACRA.
                if (BmpApplication.getInstance().getCurrentCertificate() != -1) {

                    httpclient
                            .getConnectionManager()
                            .getSchemeRegistry()
                            .register(
                                    new Scheme(
                                            "https",
                                            BmpApplication
                                                    .getInstance()
                                                    .getCertifiedSSLSocketFactory(
                                                            BmpApplication
                                                                    .getInstance()
                                                                    .getCurrentCertificate()),
                                            BmpConstants.HTTPS_PORT));
                } else {
                    throw new Exception(BmpConstants.NO_SSL_LOG_MESSAGE);
                }
            } catch (KeyStoreException e) {
                e.printStackTrace();
                ACRA.getErrorReporter().handleSilentException(e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        HttpStack stack = new HttpClientStack(httpclient);
        // The pool caps the reusable byte buffers it keeps at 10240 bytes in total.
        mNetwork = new BasicNetwork(stack, new ByteArrayPool(10240));
    }

    public <T> T getJson(final String serviceUrl, final Class<T> classOfT)
            throws NullPointerException {

        if (serviceUrl == null) {
            throw new NullPointerException("Provided service url is null");
        }

        try {

            // Request is abstract, so deliverResponse and parseNetworkResponse must be overridden.
            // They are not reached here: performRequest only fetches the NetworkResponse, and this
            // method does the decoding below.
            Request<String> request = new Request<String>(Request.Method.GET, serviceUrl,
                    errorListener) {
                @Override
                protected void deliverResponse(String response) {
                }

                @Override
                protected Response<String> parseNetworkResponse(
                        NetworkResponse response) {
                    return null;
                }
            };

            // The first argument is the initial timeout in milliseconds, so Integer.MAX_VALUE lets
            // each attempt wait about 24.8 days. A timeout still allows the default retry count
            // before VolleyError is thrown.
            request.setRetryPolicy(new DefaultRetryPolicy(Integer.MAX_VALUE,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // BasicNetwork throws VolleyError for connection failures and for statuses outside 200
            // to 299, so those cases land in the catch below. A 2xx other than 200, such as 204,
            // falls through to return null.
            NetworkResponse response = mNetwork.performRequest(request);

            if (response.statusCode == HttpStatus.SC_OK) {
                Gson gson = new Gson();

                try {
                    // The charset comes from the Content-Type header, with Volley's default used
                    // when none is given. A body that does not fit classOfT raises
                    // JsonSyntaxException and yields null.
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                    if (jsonString != null) {
                        return gson.fromJson(jsonString, classOfT);
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }

        } catch (VolleyError e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getJsonString(final String serviceUrl, String json)
            throws NullPointerException, HttpException {

        String jsonString = null;

        if (serviceUrl == null) {
            throw new NullPointerException("Provided service url is null");
        }

        try {

            // JsonRequest sends json as the POST body with a JSON content type. The empty listener
            // and the null parseNetworkResponse only satisfy the abstract class, since the
            // response is read directly from performRequest below.
            JsonRequest<Object> request = new JsonRequest<Object>(Request.Method.POST,
                    serviceUrl, json, new Response.Listener<Object>() {

                @Override
                public void onResponse(Object response) {

                }
            }, errorListener) {

                @Override
                protected Response<Object> parseNetworkResponse(
                        NetworkResponse response) {
                    return null;
                }

            };

            request.setRetryPolicy(new DefaultRetryPolicy(Integer.MAX_VALUE,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            NetworkResponse response = mNetwork.performRequest(request);

            // HttpException is not a VolleyError, so it escapes the catch below and reaches the
            // caller with the status code as its message, for example "201".
            if (response.statusCode == HttpStatus.SC_OK) {
                jsonString = getNetworkResponseAsString(response);
            } else {
                throw new HttpException(String.valueOf(response.statusCode));
            }
        } catch (VolleyError e) {

            // The error body is decoded when a server response exists, but the method still
            // returns null, so callers get null for both timeouts and rejected requests.
            NetworkResponse response = e.networkResponse;
            String jsonMessage = getNetworkResponseAsString(response);
            e.printStackTrace();
        }

        return jsonString;
    }

    private String getNetworkResponseAsString(NetworkResponse response) {

        // errors without a server response (e.g. timeouts) carry no response
        if (response == null) {
            return null;
        }

        try {
            return new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Follows the same GET flow as getJson but returns the decoded body unparsed. No retry policy
     * is set, so the request keeps Volley's default timeout and retry count.
     */
    public String get(final String serviceUrl) throws NullPointerException {

        if (serviceUrl == null) {
            throw new NullPointerException("Provided service url is null");
        }

        try {

            Request<String> request = new Request<String>(Request.Method.GET, serviceUrl,
                    errorListener) {
                @Override
                protected void deliverResponse(String response) {
                }

                @Override
                protected Response<String> parseNetworkResponse(
                        NetworkResponse response) {
                    return null;
                }
            };

            NetworkResponse response = mNetwork.performRequest(request);

            if (response.statusCode == HttpStatus.SC_OK) {
                try {
                    return new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }

        } catch (VolleyError e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the body bytes without charset decoding. Like get, it uses the default retry policy
     * and returns null on any failure.
     */
    public byte[] getData(final String serviceUrl) throws NullPointerException {

        if (serviceUrl == null) {
            throw new NullPointerException("Provided service url is null");
        }

        try {

            Request<String> request = new Request<String>(Request.Method.GET, serviceUrl,
                    errorListener) {
                @Override
                protected void deliverResponse(String response) {
                }

                @Override
                protected Response<String> parseNetworkResponse(
                        NetworkResponse response) {
                    return null;
                }
            };

            NetworkResponse response = mNetwork.performRequest(request);

            if (response.statusCode == HttpStatus.SC_OK) {
                try {
                    return response.data;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }

        } catch (VolleyError e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Field initializers run during construction, so this listener exists before any request
     * method uses it even though it is declared last. It is handed to each request and only prints
     * the error.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
        }
    };

}
