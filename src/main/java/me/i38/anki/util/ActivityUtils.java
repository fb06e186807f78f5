/*
 * Static helpers shared by the app's screens and tasks. They cover dialogs and toasts, activity
 * setup, conversion between org.json values and plain maps and lists, hashing, RSA decryption of a
 * configuration string, file-size and interval parsing, and deck storage paths. The methods keep
 * no state apart from the embedded key string read by decryptConfig. Most catch their own
 * exceptions and return null or a supplied fallback, so callers must check for it.
 */
package me.i38.anki.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import me.i38.anki.MainApplication;
import me.i38.anki.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityUtils {
	/**
	 * Scales from the 160 baseline density with integer arithmetic. For example, 10 at 320 gives
	 * 20 and 10 at 240 gives 15, with fractions truncated.
	 */
	public static int dpToPx(int input, int toDensity) {
		return input * toDensity / DisplayMetrics.DENSITY_DEFAULT;
	}

	/**
	 * The cancelable flag governs both the back button and touches outside the dialog.
	 */
	public static ProgressDialog createProgressDialog(Context context, boolean cancelable, int messageResId) {
		ProgressDialog downloadDialog = new ProgressDialog(context);
		downloadDialog.setCancelable(cancelable);
		downloadDialog.setCanceledOnTouchOutside(cancelable);
		downloadDialog.setMessage(context.getString(messageResId));
		return downloadDialog;
	}

	/**
	 * Never returns null: a missing intent or missing extras yield an empty Bundle.
	 */
	public static Bundle getIntentExtras(Activity activity) {
		Intent intent = activity.getIntent();
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		return extras;
	}

	/**
	 * Chooses the unit from the base-1024 logarithm and prints at most one decimal. For 1536 the
	 * log ratio is about 1.06, so digitGroups is 1 and the result is 1.5 K. For 500 the result is
	 * 500, a space and an empty unit. Zero or negative sizes return 0.
	 */
	public static String formatFileSize(long fileSize) {
		if (fileSize <= 0) {
			return "0";
		}
		final String[] units = new String[] { "", "K", "M", "G", "T" };
		int digitGroups = (int) (Math.log10(fileSize) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(
				fileSize / Math.pow(1024, digitGroups)) + " "
				+ units[digitGroups];
	}

	/**
	 * Returns the named column of the first matching row. It returns null when nothing matches or
	 * any exception occurs, including a null cursor. Try-with-resources closes the cursor.
	 */
	public static String queryColumn(Context context, Uri uri,
			String columnName, String selection, String[] args) {
		String string = null;
		String[] projection = { columnName };
		try (Cursor cursor = context.getContentResolver().query(uri,
				projection, selection, args, null)) {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor
						.getColumnIndexOrThrow(columnName);
				string = cursor.getString(columnIndex);
			}
		} catch (Exception e) {
		}
		return string;
	}

	/**
	 * Rewrites each img tag whose src is a key of mediaMap into [img:deckName/value] and drops
	 * tags whose key maps to nothing or an empty string. For example, src a.jpg mapped to 3 in
	 * deck D becomes [img:D/3]. An empty deck name or a null map returns the text unchanged.
	 */
	public static String replaceImages(String string, String deckName, Map<String, Object> mediaMap) {
		if (TextUtils.isEmpty(deckName) || mediaMap == null) {
			return string;
		}
		StringBuffer sb = new StringBuffer();
		Pattern p = Pattern.compile(
			 "<img\\s+src\\s*=\\s*['\"]([^\"']*)['\"]\\s*/?>");
		Matcher m = p.matcher(string);
		while (m.find()) {
		    String key = m.group(1);
		    String value = (String) mediaMap.get(key);
		    if (TextUtils.isEmpty(value)) {
		    	value = "";
		    } else {
		    	value = "[img:" + deckName + "/" + value + "]";
		    }
		    m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		string = sb.toString();
		return string;
	}
	/**
	 * MD5
	 */
	public static String md5(String string, boolean ignoreCase, String defaultValue) {
		// BigInteger drops leading zero digits, so the loop pads the hex back to 32 characters.
		// Any failure, including a null input, returns defaultValue.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update((ignoreCase ? string.toLowerCase() : string).getBytes("UTF-8"));
			byte[] digest = md.digest();
			BigInteger bi = new BigInteger(1, digest);
			string = bi.toString(16);
			while (string.length() < 32) {
				string = "0" + string;
			}
			return string;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static String toJson(Map<String, Object> jsonMap, String defaultValue) {
		String string;
		try {
			JSONObject jsonObject = new JSONObject(jsonMap);
			string = jsonObject.toString();
		} catch (Exception e) {
			string = defaultValue;
		}
		return string;
	}

    /**
     * Converts JSON array text into nested Lists and Maps, or returns defaultValue when parsing
     * fails.
     */
    public static List<Object> parseJsonArray(String json, List<Object> defaultValue) {
		try {
			JSONArray array = new JSONArray(json);
			return jsonArrayToList(array);
		} catch (Exception e) {
			return defaultValue;
		}
	}

    /**
     * Recurses into nested arrays and objects. Elements equal to JSONObject.NULL are kept as that
     * sentinel, whereas jsonObjectToMap turns them into null.
     */
    private static List<Object> jsonArrayToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            Object object = array.get(i);
            if (object instanceof JSONArray) {
                object = jsonArrayToList((JSONArray)object);
            }
            else if (object instanceof JSONObject) {
                object = jsonObjectToMap((JSONObject)object);
            }
            list.add(object);
        }
        return list;
    }

	/**
	 * From API 24 the configuration holds a locale list, so its first entry is taken. Older
	 * releases expose a single locale field.
	 */
	public static Locale getLocale(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 
				context.getResources().getConfiguration().getLocales().get(0) : 
					context.getResources().getConfiguration().locale;
	}

	public static Map<String, Object> parseJson(String json, Map<String, Object> defaultValue) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			return jsonObjectToMap(jsonObject);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Uses each value's toString as the new key. When two values print the same, the entry
	 * iterated later wins, and a null value throws NullPointerException.
	 */
	public static Map<String, Object> invertMap(Map<String, Object> mapin) {
		Map<String, Object> mapOut = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : mapin.entrySet()) {
        	mapOut.put(entry.getValue().toString(), entry.getKey());
        }
        return mapOut;
	}

	/**
	 * Converts nested arrays and objects recursively and JSONObject.NULL to a real null, so
	 * callers see only plain Java types.
	 */
	private static Map<String, Object> jsonObjectToMap(JSONObject jsonObject) throws JSONException {
		Map<String, Object> map = new HashMap<>();

		Iterator<String> keysItr = jsonObject.keys();
		while(keysItr.hasNext()) {
		    String key = keysItr.next();
		    Object value = jsonObject.get(key);
			if (value instanceof JSONArray) {
	            value = jsonArrayToList((JSONArray)value);
	        }
	        else if (value instanceof JSONObject) {
	            value = jsonObjectToMap((JSONObject)value);
	        }
			else if(value == JSONObject.NULL) {
				value = null;
			}
		    map.put(key, value);
		}
		return map;
	}

	/**
	 * The window feature is requested before setContentView because Android rejects requestFeature
	 * once content is set. A -1 resource id skips the title or the layout, and a missing action
	 * bar is ignored.
	 */
	@SuppressLint("NewApi")
	public static void setupActivity(Activity activity, boolean back, int titleResId, int viewId) {
		try {
			PackageManager pm = activity.getPackageManager();
			if (pm.hasSystemFeature(PackageManager.FEATURE_WATCH)) {
				activity.getWindow().requestFeature(Window.FEATURE_SWIPE_TO_DISMISS);
			}
		} catch (Exception e) {
			
		}
		try {
			if (back) { 
				activity.getActionBar().setDisplayHomeAsUpEnabled(true);
			} 
		} catch (Exception e) {
			
		}
		if (titleResId != -1) {
			activity.setTitle(titleResId);
		}
		if (viewId != -1) {
			activity.setContentView(viewId);
		}
	}

	/**
	 * Does nothing unless the context is an Activity that is not finishing, so messages for a
	 * closed screen are dropped.
	 */
	public static void showMessageDialog(Context context, int message) {
    	if (context instanceof Activity && !((Activity)context).isFinishing()){
    		new AlertDialog.Builder(context)
    		.setMessage(message)
    		.setPositiveButton(android.R.string.yes,null)
    		.show();
    	}
    }

	/**
	 * Posting to the main looper lets this be called from background threads.
	 */
	public static void showToast(final Context context, final int message, final int duration){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, duration).show();
			}

		});

	}

	/**
	 * Changes only the app's first task, and only on Lollipop or later.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void setExcludeFromRecents(Context context, boolean exclude) {
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
			if (appTasks != null && appTasks.size() > 0) {
				appTasks.get(0).setExcludeFromRecents(exclude);
			}
		}
	}


	/**
	 * Compares Build.MANUFACTURER with a fixed name, ignoring case.
	 */
	public static boolean isHuawei() {
		if ("Huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * NEW_TASK is needed because the activity starts from the application context. An empty url
	 * returns false, and a launch failure shows a toast and returns false.
	 */
	public static boolean openUrl(String url) {
		boolean result = false;
		if (!TextUtils.isEmpty(url)) {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				MainApplication.getContext().startActivity(intent);
				result = true;
			} catch (Exception e) {
				Toast.makeText(MainApplication.getContext(), R.string.open_url_error, Toast.LENGTH_SHORT).show();
			}
		}
		return result;
	}

	/**
	 * Counts mismatched characters only over the shorter length, so extra trailing characters are
	 * ignored. abc and abd give one difference and match, abc and abcdef give none and match, and
	 * abc and xyz give three and do not. Either string empty returns false.
	 */
	public static boolean isSimilarString(String first, String second) {
		if (TextUtils.isEmpty(second) || TextUtils.isEmpty(first)) {
			return false;
		}
		int diffCount = 0;
		if (second != null && first != null) {
			for (int i = 0; i < second.length() && i < first.length(); ++i) {
				if (second.charAt(i) != first.charAt(i)) {
					++diffCount;
				}
			}
		}
		return diffCount <= 1;
	}

	public static Intent createViewIntent(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Returns the me.i38.anki folder on external storage. getDeckFile builds deck folders under
	 * its anki subfolder.
	 */
	public static File getAppDirectory() {
		File parentPath = Environment.getExternalStorageDirectory();
		File rootPath = new File(parentPath, "me.i38.anki");
		return rootPath;
	}

	/**
	 * Base64 text of an X.509-encoded RSA public key, read only by decryptConfig.
	 */
	private static String publicKeyBase64 = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBALJSKKRh5ixhP5ndEwLdFxTrSHIFs8Aq" +
		"6ZqhcSlA2qLP4LMZCoObXiHCzpN58Z9q3MtLvpmpM7u8lEFAZFXY8ekCAwEAAQ==";
	/**
	 * Decodes the Base64 key into an RSA public key and decrypts the Base64 payload with PKCS1
	 * padding. The plaintext is returned as UTF-8, and every failure is thrown to the caller.
	 */
	public static String rsaDecrypt(String publicKey64, String encrypted)
			throws UnsupportedEncodingException, InvalidKeyException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		byte[] encryptedPrivateKey = Base64.decode(publicKey64.getBytes(), Base64.DEFAULT);
	    EncodedKeySpec keySpec = new X509EncodedKeySpec(encryptedPrivateKey);
	    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	    PublicKey pubKey = keyFactory.generatePublic(keySpec);
	    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	    cipher.init(Cipher.DECRYPT_MODE, pubKey);
	    Map<String, String> params = new HashMap<String, String>();
	    byte[] encryptedBytes = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
	    return new String(encryptedBytes, "utf-8");
    }

	/**
	 * A square display counts as portrait.
	 */
	public static boolean isPortrait(Context activity) {

		DisplayMetrics dm =activity.getResources().getDisplayMetrics();

		return dm.widthPixels <=dm.heightPixels;

	}

	/**
	 * Builds a seven-character code: a, followed by the first hex digit of the MD5 of six values.
	 * These are the manufacturer, model, board, screen aspect ratio to two decimals, total RAM in
	 * whole gibibytes, and storage size rounded up to a power of two.
	 */
	public static String getDeviceId(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// Integer division truncates, so 3.7 GiB of RAM yields 3.
		long availableMegs = memoryInfo.totalMem / 1024 / 1024 / 1024;
		File file = Environment.getDataDirectory();
		StatFs statFs = new StatFs(file.getAbsolutePath());
		long blockSize = statFs.getBlockSizeLong();
		long blockCount= statFs.getBlockCountLong();
		long memory = blockSize * blockCount / 1024 / 1024 / 1024;
		long storageGbLevel = 1;
		// Rounds up to a power of two capped at 1048576. For example, 100 GiB steps 1, 2, 4 and so
		// on, stopping at 128.
		while (storageGbLevel < memory && storageGbLevel < 1024 * 1024) {
			storageGbLevel *= 2;
		}
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
		int longer = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
		int shorter = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);
		String manufac = md5(Build.MANUFACTURER, true, "x").substring(0, 1);
        String model = md5(Build.MODEL, true, "x").substring(0, 1);
        String board = md5(Build.BOARD, true, "x").substring(0, 1);
        // A zero shorter side hashes x instead of dividing by zero.
        String inch = md5(shorter == 0 ? "x" : String.format("%.2f", longer * 1.0 / shorter), false, "x").substring(0, 1);
        String mem = md5(availableMegs + "", false, "x").substring(0, 1);
        String storage = md5(storageGbLevel + "", false, "x").substring(0, 1);
        return "a" + manufac + model + board + inch + mem + storage;
	}

	/**
	 * Returns null when decryption or JSON parsing fails.
	 */
	public static Map<String, Object> decryptConfig(String config) {
		Map<String, Object> configMap = null;
		try {
			configMap = ActivityUtils.parseJson(rsaDecrypt(publicKeyBase64, config), null);
		} catch (Exception e) {
			// ignore
		}
		return configMap;
	}

	/**
	 * Requires at least three comma-separated entries, each valid and strictly larger than the one
	 * before, and otherwise returns null. For example, 10m,1h,1d gives 10, 60 and 1440 minutes,
	 * while 1h,30m,1d fails because 30 is not above 60.
	 */
	public static long[] parseIntervals(String intervals) {
		if (TextUtils.isEmpty(intervals)) {
			return null;
		} else {
			String[] config = intervals.split(",");
			if (config.length < 3) {
				return null;
			} else {
				long[] result = new long[config.length];
				for (int i = 0; i < config.length; ++i) {
					result[i] = ActivityUtils.parseIntervalMinutes(config[i]);
					if (result[i] < 0 || (i > 0 && result[i] <= result[i - 1])) {
						return null;
					}
				}
				return result;
			}
		}

	}

	/**
	 * Accepts only digits followed by m, h or d and converts them to minutes, so 2d gives 2 × 24 ×
	 * 60 = 2880. Anything else returns -1, which parseIntervals rejects.
	 */
	public static long parseIntervalMinutes(String value) {
		if (!value.matches("^[0-9]+[mhd]$")) {
			return -1;
		} else {
			int num = Integer.parseInt(value.replaceAll("[^0-9]",""));
			long minutes = num;
			if (value.endsWith("m")) {
				minutes = num;
			} else if (value.endsWith("h")) {
				minutes = num * 60;
			} else {
				minutes = num * 24 * 60;
			}
			return minutes;
		}
	}

	/**
	 * An empty or null deck name returns the anki root folder itself.
	 */
	public static File getDeckFile(String deckName) {
		File parentPath = Environment.getExternalStorageDirectory();
		File rootPath = new File(parentPath, "me.i38.anki"
				+ File.separator + "anki");
		if (!TextUtils.isEmpty(deckName)) {
			rootPath = new File(rootPath, deckName);
		}
		return rootPath;
	}
}
