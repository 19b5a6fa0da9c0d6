package com.duapps.gifmaker.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.briromex.base.log.Logger;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.ui.view.DuActionBar;

public class AboutActivity extends BaseActivity {

    private TextView appNameView;
    private TextView versionView;

    /**
     * Looks up this package's own PackageInfo with no flags and returns its versionName. If the
     * lookup throws NameNotFoundException, the error is logged and the empty string is returned,
     * so the version view stays blank.
     */
    private static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException("AboutActivity", e);
        }
        return versionName;
    }

    /**
     * Opens the screen from the given activity with an explicit intent that carries no extras.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.du_about_activity);
        DuActionBar actionbar = (DuActionBar) findViewById(R.id.actionbar);
        actionbar.setShowBack(true);
        actionbar.setTitle(R.string.dugif_about);
        actionbar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        appNameView = (TextView) findViewById(R.id.durecord_about_app_name);
        versionView = (TextView) findViewById(R.id.durecord_about_version);
        versionView.setText(getVersionName(this));
        TextView copyRightTV = (TextView) findViewById(R.id.durecord_about_copy_right);
        String protocolTxt = getString(R.string.dugif_about_protocol);
        String privacyTxt = getString(R.string.dugif_privacy_policy);
        // The two link texts are passed in as format arguments, so the formatted string contains
        // them. Each span below is placed where indexOf finds the first occurrence of its text.
        String fullCopyright = getString(R.string.dugif_about_copy_right, protocolTxt, privacyTxt);
        // Each start offset plus the text's length gives an end-exclusive span range. For example,
        // a 14-character protocol text starting at 20 is covered from 20 to 34.
        int protocolStart = fullCopyright.indexOf(protocolTxt);
        int privacyStart = fullCopyright.indexOf(privacyTxt);
        SpannableString spannableString = new SpannableString(fullCopyright);
        // The span opens DuProtocolActivity on tap, and its updateDrawState replaces the default
        // link look with grey, underlined text and no shadow.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setClass(AboutActivity.this,
                        DuProtocolActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#b5b5b5"));
                ds.setUnderlineText(true);
                ds.clearShadowLayer();
            }
        }, protocolStart, protocolStart + protocolTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The privacy text gets an UnderlineSpan here, and the ClickableSpan added next draws an
        // underline over the same range as well.
        spannableString.setSpan(new UnderlineSpan(), privacyStart, privacyStart + privacyTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //隐私条款添加点击事件
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent();
                intent.setClass(AboutActivity.this,
                        DuPrivacyPolicyActivity.class);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#b5b5b5"));
                ds.setUnderlineText(true);
                ds.clearShadowLayer();
            }
        }, privacyStart, privacyStart + privacyTxt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        copyRightTV.setText(spannableString);
        // LinkMovementMethod is what lets the ClickableSpans receive taps; without it the text is
        // styled but cannot be clicked.
        copyRightTV.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onPostInit() {
    }

    @Override
    public String getActivityAlias() {
        return "关于页面";
    }
}
