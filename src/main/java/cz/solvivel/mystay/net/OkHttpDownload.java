package cz.solvivel.mystay.net;

import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's HTTP engine on one shared OkHttp client. Always called off the UI thread.
 */
public class OkHttpDownload {

	private static final String TAG = "OkHttpDownload";
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	private static OkHttpDownload instance;

	private final OkHttpClient client;

	private OkHttpDownload() {
		client = new OkHttpClient();
	}

	public static synchronized OkHttpDownload getInstance() {
		if (instance == null) {
			instance = new OkHttpDownload();
		}
		return instance;
	}

	/**
	 * GET, the body as text. Null when the request fails or the server does not answer 2xx.
	 */
	public String getString(String url) {
		try {
			return execute(new Request.Builder().url(url).build());
		} catch (Exception e) {
			Log.e(TAG, "getString " + url, e);
		}
		return null;
	}

	/**
	 * GET, the body as bytes. Null when the request fails or the server does not answer 2xx.
	 */
	public byte[] getBinary(String url) {
		try {
			Response response = client.newCall(new Request.Builder().url(url).build()).execute();
			try {
				if (response.isSuccessful()) {
					return response.body().bytes();
				}
				Log.w(TAG, "getBinary " + url + ": HTTP " + response.code());
			} finally {
				response.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "getBinary " + url, e);
		}
		return null;
	}

	/**
	 * Form POST (application/x-www-form-urlencoded) of the given parameters. Returns the body as
	 * text, or null when the server does not answer 2xx.
	 */
	public String post(URL url, OkFormParameters form) throws IOException {
		FormBody.Builder body = new FormBody.Builder();
		for (Map.Entry<String, String> param : form.getParameters().entrySet()) {
			body.add(param.getKey(), param.getValue());
		}
		return execute(new Request.Builder().url(url).post(body.build()).build());
	}

	/**
	 * POST of a JSON text with the given extra headers. Returns the body as text, or null when the
	 * server does not answer 2xx.
	 */
	public String postJson(URL url, String json, HashMap<String, String> headers) throws IOException {
		Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(JSON, json));
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.header(header.getKey(), header.getValue());
			}
		}
		return execute(request.build());
	}

	private String execute(Request request) throws IOException {
		Response response = client.newCall(request).execute();
		try {
			if (response.isSuccessful()) {
				return response.body().string();
			}
			Log.w(TAG, request.method() + " " + request.url() + ": HTTP " + response.code());
			return null;
		} finally {
			response.close();
		}
	}
}
