/*
 * Holds app-wide singletons (preferences, clipboard, notification manager, device id) that
 * onCreate sets up, and keeps a license state on top of shared preferences. verifyResult is cached
 * in memory and mirrored to "verify_result". bindPayKey sets it either by checking a long key
 * locally against the device id or by posting a shorter key to a server, and unbindPayKey resets
 * it. checkPayState re-runs the bind in the background at startup or after 30 days, while
 * getVersionLabel and countActionAndPrompt read the state to label the app and to open
 * PayActivity. The static accessors depend on onCreate having run first.
 */
package me.i38.anki;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.squareup.leakcanary.LeakCanary;

import java.util.Map;

import me.i38.anki.util.ActivityUtils;
import me.i38.anki.util.CardDataUtils;

public class MainApplication extends Application{

    private static SharedPreferences prefs;
    private static MainApplication instance;
    private static ClipboardManager clipboard;
    private static KeyguardManager keyguardManager;    
    private static NotificationManager notificationManager;
    private static long lastClickTime; // 防重复点击
    private static String deviceId;
    private static int verifyResult = -1; // -1: not verified; 1: verified key on device; 2: bound on server
    
    /**
     * When passed null it binds the stored key; otherwise it saves the given key first. It does
     * network I/O, so callers run it off the main thread. It shares the class lock with
     * checkPayState and unbindPayKey.
     */
    public static synchronized int bindPayKey(String key) {
        if (key == null) key = prefs.getString("pay_key", "").trim();
        else prefs.edit().putString("pay_key", key).commit();
        int result = 0; // 0: ok; >0: error message id;
        // Empty keys and keys over 64 characters are checked locally. The decrypted config's "d"
        // entry must be similar to this device's id to give 1; anything else gives -1.
        if (key.length() == 0 || isKeyTooLong(key)) {
            Map<String, Object> map = ActivityUtils.decryptConfig(key);
            verifyResult = map != null && ActivityUtils.isSimilarString(deviceId, (String) map.get("d")) ? 1 : -1;
            if (verifyResult != 1) result = R.string.pay_error_key;
        } else try {
            String url = getServerUrl() + "/app/anki/bind";
            String json = ActivityUtils.toJson(
                    CardDataUtils.mapOf("key", key, "device", deviceId), "{}");
            verifyResult = HttpRequest.post(url).header("Content-Type", "application/json").send(json).ok() ? 2 : -1;
            if (verifyResult != 2) result = R.string.pay_error_response;
        } catch (Exception e) {
            Log.e("ankilog", "pay bind exception:", e);
            verifyResult = -1;
            result = R.string.pay_error_network;
        }
        // The outcome is saved on every path, so onCreate restores it on the next launch.
        prefs.edit().putInt("verify_result", verifyResult).commit();
        Log.d("ankilog", "pay bind:" + verifyResult);
        return result;
    }
    
    /**
     * Returns the cached state at once. A background bind it starts updates verifyResult later, so
     * the returned value does not reflect that bind. A re-check runs when forced, or when the app
     * is verified and more than 30 whole days have passed since "verify_time": 31 days triggers
     * it, 30 does not.
     */
    public static synchronized int checkPayState(boolean force) {
        Log.d("ankilog", "checkPayState[" + force + "]:" + verifyResult);
        if ((force || (verifyResult > -1
                && Math.abs((System.currentTimeMillis() - prefs.getLong("verify_time", 0))/(86400000)) > 30)))
        {
            // verify_time is stamped before the thread starts, so further calls inside the 30-day
            // window do not spawn more binds.
            prefs.edit().putLong("verify_time", System.currentTimeMillis()).commit();
            new Thread(new Runnable() {
                @Override public void run() {
                    // Null makes bindPayKey reuse the stored key. It waits for the class lock, so
                    // it runs only after checkPayState returns.
                    bindPayKey(null);
                }
            }).start();
        }
        return getVerifyResult();
    }
    
    public static Context getContext() {
        return instance;
    }
    
    public static String getFormattedString(int id, Object... args) {
        return instance.getString(id, args);
    }
    
    /**
     * Always posts with id 1, so each notification replaces the previous one. The channel id is
     * set only on Android O and later, where onCreate creates the "study" channel.
     */
    @SuppressWarnings("deprecation")
    public static void showNotification(String message, String channel) {
        Notification.Builder builder = new Notification.Builder(getContext())
            .setSmallIcon(R.drawable.icon).setDefaults(Notification.DEFAULT_SOUND)
            .setContentText(message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(channel);
        notificationManager.notify(1, builder.build());    
    }
    
    public static NotificationManager getNotificationManager() {
        return notificationManager;
    }
    
    /**
     * Appends the edition to the app name: 1 is device-key pro, 2 is account pro, and anything
     * else is free. With showFree, free users also see the days left, e.g. day 10 shows 20, and
     * from day 31 the expired text.
     */
    public static String getVersionLabel(boolean showFree) {
        Context context = getContext();
        int result = getVerifyResult();
        String version = context.getString(R.string.app_name);
        if (result == 1) version += " " + context.getString(R.string.version_pro_device);
        else if (result == 2) version += " " + context.getString(R.string.version_pro_account);
        else {
            version += " " + context.getString(R.string.version_free);
            if (showFree) {
                long days = getDaysSinceInstall();
                if (days <= 30) version += " " + context.getString(R.string.free_left, 30 - days);
                else version += " " + context.getString(R.string.free_expired);
            }
        }
        return version;
    }
    
    /**
     * The 64-character limit separates locally checked keys from server-bound keys in bindPayKey,
     * unbindPayKey and onCreate.
     */
    private static boolean isKeyTooLong(String key) {
        return key != null && key.length() > 64;
    }
    
    private static String getServerUrl() {
        // API 25 and later use https; older releases use plain http.
        String scheme = Build.VERSION.SDK_INT >= 25 ? "https://" : "http://";
        return scheme + "license.example";
    }
    
    public static SharedPreferences getPrefs() {
        return prefs;
    }
    
    public static ClipboardManager getClipboard() {
        return clipboard;
    }
    
    /**
     * True within 2 seconds of the last markClick. lastClickTime starts at 0, so this is false
     * before any click is marked.
     */
    public static boolean isDoubleClick() {
        return (System.currentTimeMillis() - lastClickTime < 2000);
    }
    
    public static void markClick() {
        lastClickTime = System.currentTimeMillis();
    }

    public static boolean canDrawOverlays() {
        // Before Android M, drawing overlays needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.canDrawOverlays(instance);
        else return true;
    }
    
    /**
     * Returns true only when the overlay grant already exists. Otherwise it opens a settings
     * screen and returns false, because the grant is not known until the user comes back.
     */
    public static boolean requestOverlayPermission() {
        if (canDrawOverlays()) return true;
        else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + instance.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // On these devices the vendor's own overlay screen is tried first, falling back to the
            // standard settings screen if it cannot be started.
            if (ActivityUtils.isHuawei()) {
                Intent huawei = new Intent();
                huawei.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                huawei.setComponent(new ComponentName("com.huawei.systemmanager",
                     "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity"));
                try {
                    instance.startActivity(huawei);
                } catch (Exception e) {
                    instance.startActivity(intent);
                }
            } else {
                instance.startActivity(intent);
            }
            return false;
        }
    }
    
    /**
     * Writes only when no install time is stored, so the first launch's time is kept for the
     * free-period count.
     */
    public static void recordInstallTime() {
        if (prefs.getLong("install_time", 0) == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("install_time", System.currentTimeMillis());
            editor.commit();
        }
    }
    
    public static int getVerifyResult() {
        return verifyResult;
    }
    
    /**
     * Only keys of 1 to 64 characters were bound on the server, so only those send an unbind
     * request. Empty or long keys just clear the local state with result 0. The stored key itself
     * is kept in either case.
     */
    public static synchronized int unbindPayKey() {
        String key = prefs.getString("pay_key", "").trim();
        int result = 0; // 0: ok; >0: error message id;
        if (key.length() > 0 && !isKeyTooLong(key)) try {
            String url = getServerUrl() + "/app/anki/unbind";
            String json = ActivityUtils.toJson(
                    CardDataUtils.mapOf("key", key, "device", deviceId), "{}");
            if (!HttpRequest.post(url).header("Content-Type", "application/json").send(json).ok()) {
                result = R.string.pay_error_response;
            }
        } catch (Exception e) {
            Log.e("ankilog", "pay unbind exception:", e);
            result = R.string.pay_error_network;
        }
        // State is cleared only on success, and verify_time is stamped so checkPayState does not
        // start the 30-day re-bind right away.
        if (result == 0) {
            verifyResult = -1;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("verify_time", System.currentTimeMillis());
            editor.putInt("verify_result", verifyResult);
            editor.commit();
        }
        Log.d("ankilog", "pay unbind:" + verifyResult);
        return result;
    }
    
    /**
     * With no install time stored, now is used, giving 0 days. Integer division floors the result
     * to whole days.
     */
    public static long getDaysSinceInstall() {
        long now = System.currentTimeMillis();
        return Math.abs((now - prefs.getLong("install_time", now))/(86400000));
    }
    
    /**
     * Counts every action. count is the value before the increment, so the prompt check runs on
     * actions 0, 47, 94 and so on. It opens PayActivity and returns false only when the app is
     * unverified and more than 30 days past install; otherwise it returns true.
     */
    public static boolean countActionAndPrompt() {
        long count = prefs.getLong("action_count", 0);
        prefs.edit().putLong("action_count", count + 1).commit();
        // Because of short-circuiting, checkPayState and any re-bind it starts run only on every
        // 47th action.
        if (count%47 == 0 && checkPayState(false) == -1 && getDaysSinceInstall() > 30) {
            Intent intent = new Intent(getContext(), PayActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            return false;
        } else return true;
    }
    
    /**
     * Flips "auto_play" (default false) and returns the new value.
     */
    public static boolean toggleAutoPlay() {
        boolean newValue = !prefs.getBoolean("auto_play", false);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auto_play", newValue);
        editor.commit();
        return newValue;
    }
    
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        // In LeakCanary's analyzer process nothing else is set up, so the static fields stay null
        // there.
        if (LeakCanary.isInAnalyzerProcess(this)) return;
        LeakCanary.install(this);
        Log.d("ankilog", "anki app start");
        // Defaults from the preferences XML are applied without overwriting user values, before
        // anything reads them.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        recordInstallTime();
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("study",
                getString(R.string.notify_study), NotificationManager.IMPORTANCE_DEFAULT));
        }
        deviceId = ActivityUtils.getDeviceId(this);
        // Restores the last saved state before checkPayState reads verifyResult.
        verifyResult = prefs.getInt("verify_result", -1);
        // A stored long key forces a fresh local check on every launch. Other keys are re-checked
        // only on the 30-day cycle.
        checkPayState(isKeyTooLong(prefs.getString("pay_key", "")));
    }
}
