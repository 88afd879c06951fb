/*
 * Turns the base client's request methods into blocking calls that return the response body. Each
 * public method hands one of two built-in handlers to an inherited request method. sendRequest
 * runs the request inline, and the handlers store what they receive in this instance's fields,
 * which the method then reads and returns. Since those fields are shared, each call's value must
 * be read before the next request on the same instance.
 */
package com.loopj.android.http;

import android.content.Context;
import android.os.Message;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * <p>
 * SyncHttpClient can be used to perform synchronous HTTP requests. Response
 * objects are not returned, methods return string representation of response.
 * </p>
 */
public abstract class SyncHttpClient extends AsyncHttpClient {

	/**
	 * Text body on success, or whatever onRequestFailed returned on failure, for the string and
	 * JSON methods.
	 */
	private String result;
	/**
	 * Body bytes for getBinaryData; left null when the binary handler reports failure.
	 */
	private byte[] binaryResult;
	/**
	 * Status of the latest response; stays 0 when no response arrives, because sendRequest resets
	 * it.
	 */
	private int responseCode;

	AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
		@Override
		void sendResponseMessage(HttpResponse response) {
			// Records the status code before the base class turns the response into success or
			// failure callbacks.
			responseCode = response.getStatusLine().getStatusCode();
			super.sendResponseMessage(response);
		}

		@Override
		protected void sendMessage(Message msg) {
			// Handles the message at once on this thread instead of queuing it, which is what lets
			// the caller read result right after the request call.
			handleMessage(msg);
		}

		@Override
		public void onSuccess(String content) {
			result = content;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			result = onRequestFailed(error, content);
		}
	};

	BinaryHttpResponseHandler binaryResponseHandler = new BinaryHttpResponseHandler(
	        new String[] { "image/png", "image/jpeg", "text/plain; charset=utf-8", "text/html; charset=utf-8" }) {
		@Override
		void sendResponseMessage(HttpResponse response) {
			responseCode = response.getStatusLine().getStatusCode();
			super.sendResponseMessage(response);
		}

		@Override
		protected void sendMessage(Message msg) {
			handleMessage(msg);
		}

		@Override
		public void onSuccess(byte[] binaryData) {
			binaryResult = binaryData;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			// Failure text goes to result, not binaryResult, so getBinaryData returns null in that
			// case.
			result = onRequestFailed(error, content);
		}
	};

	public int getResponseCode() {
		return responseCode;
	}

	@Override
	protected void sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, AsyncHttpResponseHandler responseHandler, Context context) {
		// A null content type adds no header; syncPost relies on this.
		if (contentType != null) {
			uriRequest.addHeader("Content-Type", contentType);
		}

		responseCode = 0;
		// Calling run() directly executes the request on the current thread, blocking until the
		// handler has been fed.
		new AsyncHttpRequest(client, httpContext, uriRequest, responseHandler).run();
	}

	/**
	 * Its return value becomes result on failure for both handlers, so a subclass returning null
	 * makes the string methods and the JSON methods return null.
	 */
	public abstract String onRequestFailed(Throwable error, String content);

	/**
	 * queryParams is not used; the DELETE goes to url alone.
	 */
	public void delete(String url, RequestParams queryParams, AsyncHttpResponseHandler responseHandler) {
		delete(url, responseHandler);
	}

	public String get(String url, RequestParams params) {
		get(url, params, responseHandler);
		return result;
	}

	/**
	 * Trimmed bodies starting with { or [ are parsed by JSONTokener, so " [1,2] " yields a
	 * JSONArray; any other body, such as "OK", comes back as the trimmed string. Malformed JSON
	 * throws JSONException.
	 */
	public Object getJson(Context c, String url, RequestParams params) throws JSONException {
		get(c, url, params, responseHandler);
		if (result == null) {
			return null;
		}
		String responseBody = result.toString().trim();
		Object o = null;
		if (responseBody.startsWith("{") || responseBody.startsWith("[")) {
			o = new JSONTokener(responseBody).nextValue();
		}
		return o == null ? responseBody : o;
	}

	public String get(String url) {
		get(url, null, responseHandler);
		return result;
	}

	public String put(String url, RequestParams params) {
		put(url, params, responseHandler);
		return result;
	}

	public String put(String url) {
		put(url, null, responseHandler);
		return result;
	}

	public String post(String url, RequestParams params) {
		post(url, params, responseHandler);
		return result;
	}

	public String post(String url) {
		post(url, null, responseHandler);
		return result;
	}

	public String delete(String url, RequestParams params) {
		delete(url, params, responseHandler);
		return result;
	}

	public String delete(String url) {
		delete(url, null, responseHandler);
		return result;
	}

	/**
	 * Same JSON-or-string result as getJson, but sent as PUT with an explicit entity and content
	 * type.
	 */
	public Object put(Context context, String url, HttpEntity entity, String contentType) throws JSONException {
		put(context, url, entity, contentType, responseHandler);

		Object o = null;
		if (result != null) {
			String responseBody = result.toString().trim();
			if (responseBody.startsWith("{") || responseBody.startsWith("[")) {
				o = new JSONTokener(responseBody).nextValue();
			}

			if (o == null) {
				o = responseBody;
			}
		}
		return o;
	}

	/**
	 * AsyncHttpClient's own paramsToEntity is private in loopj 1.4.3.
	 */
	private HttpEntity paramsToEntity(RequestParams params) {
		return params != null ? params.getEntity() : null;
	}

	/**
	 * Params become the request entity with no content type, so no Content-Type header is added.
	 */
	public Object syncPost(Context context, String url, RequestParams params) throws JSONException {
		post(context, url, paramsToEntity(params), null, responseHandler);

		Object o = null;
		if (result != null) {
			String responseBody = result.toString().trim();
			if (responseBody.startsWith("{") || responseBody.startsWith("[")) {
				o = new JSONTokener(responseBody).nextValue();
			}

			if (o == null) {
				o = responseBody;
			}
		}
		return o;
	}

	public Object post(Context context, String url, HttpEntity entity, String contentType) throws JSONException {
		post(context, url, entity, contentType, responseHandler);

		Object o = null;
		if (result != null) {
			String responseBody = result.toString().trim();
			if (responseBody.startsWith("{") || responseBody.startsWith("[")) {
				o = new JSONTokener(responseBody).nextValue();
			}

			if (o == null) {
				o = responseBody;
			}
		}
		return o;
	}

	/**
	 * Returns the trimmed body only when it starts with { or [, without parsing it; any other
	 * body, or a null result, gives null.
	 */
	public String getJsonAsString(Context context, String url, HttpEntity entity, String contentType) throws JSONException {
		post(context, url, entity, contentType, responseHandler);

		String jsonResult = null;
		if (result != null) {
			String responseBody = result.toString().trim();
			if (responseBody.startsWith("{") || responseBody.startsWith("[")) {
				jsonResult = responseBody;
			}
		}
		return jsonResult;
	}

	public byte[] getBinaryData(Context context, String url, HttpEntity entity, String contentType) {
		// Reset first so a failed request returns null instead of an earlier call's bytes; the
		// data is sent with PUT.
		binaryResult = null;
		put(context, url, entity, contentType, binaryResponseHandler);

		return binaryResult;
	}
}
