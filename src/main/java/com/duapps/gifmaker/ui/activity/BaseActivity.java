package com.duapps.gifmaker.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.baidu.crabsdk.CrabSDK;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;
import com.duapps.gifmaker.util.UsageReporter;

/**
 * Base activity for all Activities.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The activity bundle saved when onCreate() called.
     */
    protected Bundle savedState;

    /**
     * @return The name of this Activity for page counting. Must not be return null or empty string.
     */
    public abstract String getActivityAlias();

    /**
     * Check if given activity alias is valid.
     */
    private void checkActivityAlias() {
        if (TextUtils.isEmpty(getActivityAlias())) {
            throw new IllegalStateException("Must not be return null or empty string " +
                    "for getActivityAlias()");
        }
    }

    /**
     * Order matters: the alias check fails fast before any setup, and savedState is set before the
     * init hooks so initViews() and onPostInit() can read it. The app-start report runs on a
     * background thread, so it may finish before or after the hooks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkActivityAlias();
        savedState = savedInstanceState;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                UsageReporter.reportAppStart();
            }
        });
        onPreInit();
        initViews();
        onPostInit();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only IllegalArgumentException and IllegalStateException are caught. They are logged and
        // the event is reported as not consumed. Any other exception propagates.
        try {
            CrabSDK.dispatchTouchEvent(ev, this);
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException | IllegalStateException e) {
            Logger.logException("BaseActivity", e);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CrabSDK.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported on every resume, not only on creation, so returning to this screen counts as
        // another view.
        UsageReporter.reportScreenView(getActivityAlias());
        CrabSDK.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        CrabSDK.doActivityStart(this);
    }

    @Override
    protected void onStop() {
        CrabSDK.doActivityStart(this);
        super.onStop();
    }

    /**
     * Initialize views before the view layout initialize.
     */
    protected void onPreInit() {
    }

    /**
     * Inits views.
     */
    protected abstract void initViews();

    /**
     * Do some things as part of initialization after the view layout already initialized.
     */
    protected abstract void onPostInit();

    /**
     * Restart current Activity.
     */
    protected void restartSelf() {
        Intent it = new Intent();
        it.setClass(this, getClass());
        // With CLEAR_TOP, if this activity is already in the task, the activities above it are
        // finished. In the standard launch mode, that instance is also recreated.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }

    /**
     * Open main Activity, clearing the activities above it.
     */
    protected void openMainActivity() {
        Intent it = new Intent(this, MainActivity.class);
        // Any activities above an existing MainActivity in the task are finished.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
    }
}
