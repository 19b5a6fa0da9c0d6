/*
 * Switches the display of point rewards on ad views for the whole process through static settings.
 * bindAd works out the points for AppOffer ads, writes showPoints and points into the ad's data,
 * and shows the value beside the configured icon. AdTracker.trackClick later reads those fields to
 * decide whether a click earns a reward. bindText picks between the configured default text and
 * the text passed in, and hides the view when points are on but nothing would be shown.
 */
package com.duapps.ad.tracker;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.duapps.ad.entity.AppOffer;
import com.duapps.ad.entity.strategy.AdItem;

/**
 * cpc广告显示奖励的控制类
 */
public class AdDisplay {
    /**
     * Scale factor passed to AdTracker.calculatePoints; it stays 0 until it is set.
     */
    private static int pointsMultiplier;
    private static Drawable iconDrawable;
    private static String defaultText;
    private static boolean enabled = false;
    private static boolean textVisible = true;
    
    /**
     * 设置积分的倍数
     *
     * @param multiplierTypeData 要设置的值
     */
    public static void setPointsMultiplier(int multiplierTypeData) {
        AdDisplay.pointsMultiplier = multiplierTypeData;
    }
    
    /**
     * 设置要显示的icon的drawable
     *
     * @param iconDrawable 要显示的icon
     */
    public static void setIconDrawable(Drawable iconDrawable) {
        AdDisplay.iconDrawable = iconDrawable;
    }
    
    /**
     * 绑定txtReward要显示的信息
     *
     * @param textView txtReward的textView
     * @param imageView txtReward的textView的icon的imageView
     * @param ad 要展示的广告
     */
    public static void bindAd(TextView textView, ImageView imageView, AdItem ad) {
        // When points are off, or the ad is not an AppOffer, both views are hidden.
        if (!enabled || !(ad instanceof AppOffer)) {
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            AppOffer appOffer = (AppOffer) ad;
            // Marking the ad data here is what later makes trackClick record a click on this ad.
            appOffer.getAdData().showPoints = true;
            appOffer.getAdData().points = AdTracker.calculatePoints(appOffer, pointsMultiplier);
            // Points are shown as a plain decimal string.
            textView.setText(appOffer.getAdData().points + "");
            if (iconDrawable != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(iconDrawable);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * @param textView 要赋值的控件
     * @param text 要显示的文本,开启积分功能且defaultText不为空时,会采用defaultText来进行赋值
     */
    public static void bindText(TextView textView, String text) {
        // Visibility is set back to VISIBLE only when points are on and text is shown.
        if (!enabled) {
            // When points are off, the view's visibility is left as it was.
            textView.setText(text);
            return;
        }
        
        if (!textVisible) {
            textView.setVisibility(View.GONE);
            return;
        }
        
        String t;
        // A non-empty default text replaces the text passed in.
        if (!TextUtils.isEmpty(defaultText)) {
            t = defaultText;
        } else {
            t = text;
        }
        
        // When both the default text and the given text are empty, the view is hidden rather than
        // left blank.
        if (TextUtils.isEmpty(t)) {
            textView.setVisibility(View.GONE);
            return;
        }
        
        textView.setVisibility(View.VISIBLE);
        textView.setText(t);
    }
    
    /**
     * 设置默认的文本
     *
     * @param defaultText 默认的文本
     */
    public static void setDefaultText(String defaultText) {
        AdDisplay.defaultText = defaultText;
    }
    
    /**
     * 是否开启广告显示积分功能
     *
     * @param enabled 是否开启
     */
    public static void setEnabled(boolean enabled) {
        AdDisplay.enabled = enabled;
    }
    
    /**
     * 积分广告总开关是否开启
     *
     * @return 是否开启
     */
    public static boolean isEnabled() {
        return enabled;
    }
    
    /**
     * 开启积分功能时,文本控件是否显示
     *
     * @param textVisible 更改文本控件的显示与隐藏
     */
    public static void setTextVisible(boolean textVisible) {
        AdDisplay.textVisible = textVisible;
    }
}
