/*
 * Loads text from raw resources, the cache folder or the files folder, turns it into org.json
 * objects or arrays, and writes text back to those folders. Every reader passes through
 * inputStreamToString, which decodes UTF-8 in 1024-char chunks. Each public reader and parser
 * returns null instead of throwing, so callers can chain them, as in
 * getJsonObject(readFileFromCache(ctx, name)), and test only the final result.
 */
package com.torlano.library.tools;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JSONDataTools {

	// Read local resources

	public static String readFileFromResource(Context context, String name) {
		String retVal = null;
		// getIdentifier returns 0 when no raw resource has this name, so a missing file yields
		// null without opening anything.
		int iResourceId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		if (iResourceId != 0) {
			retVal = readFileFromResource(context, iResourceId);
		}
		return retVal;
	}

	public static String readFileFromResource(Context context, int resourceId) {
		String retVal = null;
		try {
			InputStream instream = context.getResources().openRawResource(resourceId);
			retVal = inputStreamToString(instream);
		} catch (Exception e) {
		} catch (Throwable ee) {
			System.gc();
		}
		return retVal;
	}

	// Read cache or documents

	public static String readFileFromCache(Context context, String fileName) {
		return readFileFromFolder(context.getCacheDir(), fileName);
	}

	public static String readFileFromDocuments(Context context, String fileName) {
		return readFileFromFolder(context.getFilesDir(), fileName);
	}

	private static String readFileFromFolder(File dir, String fileName) {
		String retVal = null;
		try {
			File temp = new File(dir, fileName);
			InputStream instream = new FileInputStream(temp);
			retVal = inputStreamToString(instream);
		} catch (Exception e) {
		} catch (Throwable e) {
			System.gc();
		}
		return retVal;
	}

	// String manipulation

	public static String inputStreamToString(InputStream instream) {
		String retVal = null;
		try {
			InputStreamReader inputReader = new InputStreamReader(instream, "UTF-8");
			StringBuilder sbBuffer = new StringBuilder();
			char[] buf = new char[1024];
			int iRead = 0;
			// read returns -1 at end of stream, which ends the loop; only the chars actually read
			// are appended.
			while ((iRead = inputReader.read(buf)) > 0) {
				sbBuffer.append(buf, 0, iRead);
			}
			inputReader.close();
			retVal = sbBuffer.toString();
		} catch (Exception e) {
		} catch (Throwable e) {
			System.gc();
		}
		return retVal;
	}

	public static JSONObject getJsonObject(String content) {
		JSONObject retVal = null;
		// Null input, as from a failed read, goes straight to a null result; malformed JSON also
		// ends as null.
		if (content != null) {
			try {
				retVal = new JSONObject(content);
			} catch (Exception e) {
			} catch (Throwable e) {
				System.gc();
			}
		}
		return retVal;
	}

	public static JSONArray getJsonArray(String content) {
		JSONArray retVal = null;
		if (content != null) {
			try {
				retVal = new JSONArray(content);
			} catch (Exception e) {
			} catch (Throwable e) {
				System.gc();
			}
		}
		return retVal;
	}

	// Saving

	public static void saveToCache(Context context, String content, String fileName) {
		saveToFolder(context.getCacheDir(), content, fileName);
	}

	public static void saveToDocuments(Context context, String content, String fileName) {
		saveToFolder(context.getFilesDir(), content, fileName);
	}

	private static void saveToFolder(File dir, String content, String fileName) {
		// Null or empty content writes nothing and leaves any existing file untouched.
		if (content != null && content.length() > 0) {
			File temp = new File(dir, fileName);
			try (FileOutputStream outStream = new FileOutputStream(temp)) {
				OutputStreamWriter outWriter = new OutputStreamWriter(outStream);
				outWriter.write(content);
				outWriter.flush();
				outWriter.close();
			} catch (Exception e) {
				// A failed write removes the partial file, so later reads get null rather than
				// truncated text.
				temp.delete();
			}
		}
	}

	// Validity

	public static boolean isStatusOK(JSONObject json) {
		boolean bRetVal = false;
		if (json != null) {
			// A missing status field becomes an empty string; the match is exact and
			// case-sensitive, so "ok" or any other value gives false.
			String status = json.optString("status", "");
			if ("OK".equals(status))
				bRetVal = true;
		}
		return bRetVal;
	}

}
