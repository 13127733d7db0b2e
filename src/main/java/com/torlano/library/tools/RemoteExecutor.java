/*
 * Runs one HTTP GET or POST off the main thread with form-encoded parameters and hands the
 * response body to a listener. The setters fill url, method, nameValuePairs, an optional etag,
 * name and the listener before execute. onPreExecute and onPostExecute bracket the run with
 * Model's onCreateTask and onDestroyTask. The listener is told twice: first onAsyncCompletion on
 * the worker thread, then onCompletion on the main thread with the same result. A result counts as
 * valid only when it is a non-empty string; a non-200 status, an error or an oversized body all
 * give null.
 */
package com.torlano.library.tools;

import android.os.AsyncTask;
import android.util.Pair;

import com.torlano.library.model.G;
import com.torlano.library.model.Model;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class RemoteExecutor extends AsyncTask<Void, Void, String> {

	public interface OnCompletionListener {
		void onCompletion(boolean isValid, String string);
		void onAsyncCompletion(boolean isValid, String string);
	}

	private String       url;
	private List<Pair<String, String>> nameValuePairs;
	private String       method;
	private String       name;
	private String       etag;

	private OnCompletionListener cb;

	/**
	 * The limit is counted in decoded chars, not bytes: 2 * 1024 * 1024 = 2,097,152 chars.
	 */
	private static final long MAX_FILE_SIZE = 2 * 1024 * 1024;

	@Override
	protected void onPreExecute() {

		Model.getInstance().onCreateTask();

		// Default name
		if (name == null) name = "???";
	}

	@Override
	protected String doInBackground(Void... params) {
		String retVal = null;

		try {
			// Build parameters
			if ("GET".equals(method)) {
				String parameters = "";
				// nameValuePairs must be set, since size() is called for both GET and POST. The
				// pairs (q, "a b") and (n, "1") give "?q=a+b&n=1", which is appended to url
				// itself.
				for (int i = 0; i < nameValuePairs.size(); i++) {
					// Add ?, & and =
					parameters += (i == 0 ? "?" : "&");
					parameters += URLEncoder.encode(nameValuePairs.get(i).first, "UTF-8") + "=";
					parameters += URLEncoder.encode(nameValuePairs.get(i).second, "UTF-8");
				}
				url += parameters;
			}

			// Disable keep-alive
			System.setProperty("http.keepAlive", "false");

			// Open connection
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setConnectTimeout(G.CONNECT_TIMEOUT);
			urlConnection.setReadTimeout(G.READ_TIMEOUT);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Connection", "close");
			// Sending the stored etag lets the server answer 304; any status other than 200 leaves
			// retVal null, so the listener sees isValid false.
			if (etag != null && etag.length() > 0) urlConnection.setRequestProperty("If-None-Match", etag);
			try {
				if ("POST".equals(method)) {
					// Add content type
					urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					urlConnection.setDoOutput(true);

					// Add parameters in BODY
					String parameters = "";
					for (int i = 0; i < nameValuePairs.size(); i++) {
						// Add & and =
						parameters += (i == 0 ? "" : "&");
						parameters += URLEncoder.encode(nameValuePairs.get(i).first, "UTF-8") + "=";
						parameters += URLEncoder.encode(nameValuePairs.get(i).second, "UTF-8");
					}

					// Prepare streaming
					byte[] outputInBytes = parameters.getBytes();
					// The encoded body is ASCII, so its byte length equals its char count and
					// matches the fixed length declared here.
					urlConnection.setFixedLengthStreamingMode(outputInBytes.length);
					OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
					// Write data
					os.write(outputInBytes);
					// Release everything
					os.close();
				}

				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// Get etag from header
					String etag = urlConnection.getHeaderField("Etag");
					// Only a non-empty Etag from a 200 reply replaces the stored one, and getEtag
					// returns it after completion.
					if (etag != null && etag.length() > 0) this.etag = etag;

					// Stream from web
					long iLen = 0;
					BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

					// Stream to char
					InputStreamReader inputReader = new InputStreamReader(in, "UTF-8");
					char[] buf = new char[8192]; // read buffer
					StringBuilder sbBuffer = new StringBuilder();
					int iRead = 0;
					while ((iRead = inputReader.read(buf)) > 0) {
						iLen += iRead;
						if (iLen > MAX_FILE_SIZE) {
							// JOB TOO BIG !!!
							inputReader.close();
							urlConnection.disconnect();
							// This early return skips the onAsyncCompletion call at the end of the
							// method, so the worker-thread callback still fires once;
							// onPostExecute then reports false for the null result.
							if (cb != null) cb.onAsyncCompletion(false, null);
							return null;
						}
						sbBuffer.append(buf, 0, iRead);
					}
					inputReader.close();

					// Go job complete !
					retVal = sbBuffer.toString();
				}
			}
			catch (Exception e) {
				// Just return null
			}
			catch(Throwable e) {
				System.gc();
			}
			finally {
				// Release connection
				urlConnection.disconnect();
			}
		} catch (Throwable e) {
			// Network errors and timeouts end up here
		}

		// Reached after a success and after each caught failure; only the oversized case returns
		// earlier.
		if (cb != null) cb.onAsyncCompletion(retVal != null && retVal.length() > 0, retVal);
		return retVal;
	}

	@Override
	protected void onPostExecute(String result) {

		if (cb != null) cb.onCompletion(result != null && result.length() > 0, result);

		Model.getInstance().onDestroyTask();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<Pair<String, String>> getNameValuePairs() {
		return nameValuePairs;
	}

	public void setNameValuePairs(List<Pair<String, String>> nameValuePairs) {
		this.nameValuePairs = nameValuePairs;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
		this.cb = onCompletionListener;
	}

}
