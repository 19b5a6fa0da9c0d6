/*
 * Launch screen with no layout of its own: in onPostInit it reports an open-time event with the
 * current epoch milliseconds, then starts MainActivity and finishes itself so back doesn't return
 * here. A result arriving for request code 23 also launches MainActivity.
 */
package com.duapps.gifmaker.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.Toast;

import com.duapps.gifmaker.util.UsageReporter;

public class SplashActivity extends BaseActivity {

    /**
     * On first use, sets the "Lib" flag in the "UI" preferences to false and shows a long toast
     * with text decoded from a Base64 string; later calls find the flag false and do nothing.
     */
    private void OnAppLoadedMessage() {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "UI", Context.MODE_PRIVATE);
        boolean firstTime = sharedPreferences.getBoolean("Lib", true);

        if (firstTime) {
            getSharedPreferences("UI", Context.MODE_PRIVATE).edit().putBoolean("Lib", false).
                    commit();

            byte[] data = Base64.decode("TW9kIGJ5IGZlcmhhZC5uZWNlZg==", Base64.DEFAULT);
            String text = new String(data);

            Toast.makeText(this, text, Toast.LENGTH_LONG).show();

        }
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void onPostInit() {
        reportOpenAndLaunchMain();
    }

    @Override
    public String getActivityAlias() {
        return "splash";
    }

    private void reportOpenAndLaunchMain() {
        UsageReporter.reportIplEvent("open_time", "" + System.currentTimeMillis());
        launchMainActivity();
    }

    private void launchMainActivity() {
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 23:
                launchMainActivity();
                break;
            default:
                break;
        }
    }

}
