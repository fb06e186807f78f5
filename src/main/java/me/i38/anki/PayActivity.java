/*
 * Shows license status and lets the user buy, bind or unbind a key. Button clicks either open a
 * shop page or start BindTask or UnbindTask. Each task shows a progress dialog, calls
 * MainApplication.bindPayKey or unbindPayKey on a background thread, and then refreshes the layout
 * or shows the error string the call returns. The layout switches between purchase-and-bind
 * controls and an unbind control based on MainApplication's verify state.
 */
package me.i38.anki;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import me.i38.anki.util.ActivityUtils;

public class PayActivity extends Activity implements View.OnClickListener {

    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    
    /**
     * Any verified state (1 for a device key, 2 for an account) hides the purchase and bind
     * controls and shows unbind. The unverified state shows the reverse.
     */
    private void refreshUi() {
        setTitle(MainApplication.getVersionLabel(false));
        boolean resubmit = MainApplication.getVerifyResult() > -1;
        findViewById(R.id.free_expired_tip).setVisibility(resubmit ? View.GONE : View.VISIBLE);
        findViewById(R.id.pay_alipay).setVisibility(resubmit ? View.GONE : View.VISIBLE);
        findViewById(R.id.pay_redeem).setVisibility(resubmit ? View.GONE : View.VISIBLE);
        findViewById(R.id.pay_bind).setVisibility(resubmit ? View.GONE : View.VISIBLE);
        findViewById(R.id.pay_unbind).setVisibility(resubmit ? View.VISIBLE : View.GONE);
    }
    
    /**
     * The device id is copied to the clipboard first so it can be pasted during purchase. Then the
     * shop app's own scheme is tried, falling back to an https link. All failures are ignored.
     */
    private void openShop(String url) {
        try {
            ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clip.setPrimaryClip(ClipData.newPlainText("ankilog", ActivityUtils.getDeviceId(this)));
        } catch (Exception e) {/* do nothing */}
        try {
            startActivity(ActivityUtils.createViewIntent("taobao:" + url));
        } catch (Exception e) {
            try {
                startActivity(ActivityUtils.createViewIntent("https:" + url));
            } catch (Exception e1) {/* do nothing */}
        }
    }
    
    @Override public void onClick(View view) {
        // Both purchase buttons lead to the same item page.
        if (view.getId() == R.id.pay_alipay || view.getId() == R.id.pay_redeem) {
            openShop("//item.taobao.com/item.htm?&id=123456789012");
        } else if (view.getId() == R.id.pay_bind) {
            // BindTask trims the key. A blank field binds an empty key, which bindPayKey checks
            // locally and stores.
            String key = ((EditText) findViewById(R.id.pay_key)).getText().toString();
            new BindTask().execute(key);
        } else if (view.getId() == R.id.pay_unbind) {
            new UnbindTask().execute();
        }
    }
    
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setupActivity(this, true, -1, R.layout.activity_pay);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        progressDialog = ActivityUtils.createProgressDialog(this, false, R.string.wait);
        findViewById(R.id.pay_alipay).setOnClickListener(this);
        findViewById(R.id.pay_redeem).setOnClickListener(this);
        findViewById(R.id.pay_bind).setOnClickListener(this);
        findViewById(R.id.pay_unbind).setOnClickListener(this);
        ((TextView)findViewById(R.id.free_expired_tip)).setText(
                getString(R.string.pay_action_count, MainApplication.getDaysSinceInstall(), prefs.getLong("action_count", 0)));
        ((TextView)findViewById(R.id.pay_device_id)).setText(ActivityUtils.getDeviceId(this));
        ((EditText)findViewById(R.id.pay_key)).setText(prefs.getString("pay_key", ""));
        refreshUi();
    }
    
    @Override public boolean onNavigateUp() {
        finish();
        return true;
    }
    
    /**
     * result holds 0 on success or a string resource id. It is written in the background and read
     * in onPostExecute.
     */
    private class BindTask extends AsyncTask<String, Void, Void> {

        private int result = 0;
        
        @Override protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
        
        @Override protected Void doInBackground(String... args) {
            // The network call runs here, off the main thread.
            result = MainApplication.bindPayKey(args[0].trim());
            return null;
        }

        @Override protected void onPostExecute(Void unused) {
            // Any exception from dismiss is swallowed so the result is still shown.
            try {progressDialog.dismiss();} catch(Exception e) {}
            if (result == 0) {
                refreshUi();
                ActivityUtils.showToast(PayActivity.this, R.string.pay_bind_success, Toast.LENGTH_SHORT);
            } else ActivityUtils.showToast(PayActivity.this, result, Toast.LENGTH_SHORT);
        }
    };
    
    /**
     * On success only the layout is refreshed; on error the returned message is shown.
     */
    private class UnbindTask extends AsyncTask<Void, Void, Void> {

        private int result = 0;
        
        @Override protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }
        
        @Override protected Void doInBackground(Void... args) {
            result = MainApplication.unbindPayKey();
            return null;
        }

        @Override protected void onPostExecute(Void unused) {
            try {progressDialog.dismiss();} catch(Exception e) {}
            if (result == 0) {
                refreshUi();
            } else ActivityUtils.showToast(PayActivity.this, result, Toast.LENGTH_SHORT);
        }
    };
}
