/*
 * Static helpers that read display and status-bar sizes, detect particular vendor ROMs from system
 * build properties loaded through BuildProp, and check or request the permission to draw over
 * other apps. Overlay checks go through canDrawOverlays, which uses the Settings API on API 23 and
 * above and a reflective AppOpsManager.checkOp on API 21–22. startOverlayPermissionSettings picks
 * a settings screen per vendor, and for one vendor walks a chain of candidate intents tested with
 * PackageManager. Several methods reach hidden framework members by reflection and either swallow
 * failures into a default value or rethrow them unchecked. Because BuildProp stores its instance
 * only after a successful load, a failed read of build.prop is retried on each vendor check.
 */
package com.duapps.screen.recorder.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class DeviceUtils {

    private static final String TAG = DeviceUtils.class.getSimpleName();

    /**
     * Looks up the resource id of the framework's status_bar_height dimension by reflection on the
     * internal R$dimen class, then resolves it to pixels with the caller's resources. Any failure,
     * such as a missing class or field or denied access, is printed and leaves the result at 0, so
     * callers get a zero-height bar rather than an exception.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            // The static field holds the resource id; going through toString and parseInt turns
            // the boxed value into an int.
            int x = Integer.parseInt(field.get(obj).toString());
            result = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * First candidate of the permission-editor chain: the security app's PermissionsEditorActivity
     * with the package name as an extra, flagged NEW_TASK.
     */
    private static Intent buildMiuiPermissionIntent(String pkgName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions" + ".PermissionsEditorActivity");
        intent.putExtra("extra_pkgname", pkgName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Tries four intents in order and returns the first one some activity can handle: the
     * permission editor, the app-permission editor without and then with NEW_TASK, and finally the
     * platform application-details screen. It returns null when none resolves, and
     * startOverlayPermissionSettings then keeps its default overlay intent.
     */
    private static Intent resolveMiuiPermissionIntent(String packageName, Activity context) {
        Intent intent = buildMiuiPermissionIntent(packageName);
        if (!isIntentResolvable(intent, context)) {
            intent = buildMiuiAppPermIntent(packageName);
            if (!isIntentResolvable(intent, context)) {
                intent = buildMiuiAppPermIntentWithFlag(packageName);
                if (!isIntentResolvable(intent, context)) {
                    intent = buildAppDetailsIntent(packageName);
                    if (!isIntentResolvable(intent, context)) {
                        intent = null;
                    }
                }
            }
        }
        return intent;
    }

    /**
     * Adds both FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN, pushes the first content child down
     * by the status-bar height, and inserts a colored View of that height at index 0 of the decor
     * view so it sits at the top beneath the other children. Neither step checks for earlier
     * state, so a second call adds the margin again and inserts a second bar view.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void makeStatusBarTransparent(Activity context) {
        Window window = context.getWindow();
        if (window == null) {
            return;
        }
        ViewGroup decorView = (ViewGroup) window.getDecorView();
        if (decorView != null) {
            final int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            window.addFlags(flags);

            // add a colored status bar background view to the decor view
            ViewGroup contentView = (ViewGroup) context.findViewById(android.R.id.content);
            // A 0 from a failed lookup makes both the margin shift and the inserted bar
            // zero-sized.
            int statusBarHeight = getStatusBarHeight(context);
            View child = contentView.getChildAt(0);
            if (child != null) {
                ViewCompat.setFitsSystemWindows(child, false);
                // The cast requires the content child's params to be FrameLayout.LayoutParams; any
                // other params type throws ClassCastException here.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
                params.topMargin += statusBarHeight;
                child.setLayoutParams(params);
            }

            View statusBar = new View(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
            params.gravity = Gravity.TOP;
            statusBar.setLayoutParams(params);

            statusBar.setBackgroundColor(context.getResources().getColor(R.color.dugif_colorPrimary_normal));
            ((ViewGroup) decorView).addView(statusBar, 0);
        }
    }

    /**
     * Last fallback in the chain: the platform application-details settings screen, addressed with
     * a package: URI.
     */
    private static Intent buildAppDetailsIntent(String packageName) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", packageName, null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Starts from the platform overlay-permission screen for pkgName and replaces it on particular
     * vendor ROMs. On the first vendor, below API 23, the resolved permission-editor chain is used
     * if anything resolves. The other two vendors get their own security-app activities, which are
     * started without an isIntentResolvable check. The outcome reaches the activity's
     * onActivityResult with requestCode.
     */
    public static void startOverlayPermissionSettings(Activity context, int requestCode, String pkgName) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + pkgName));
        // The vendor checks run in sequence, so a device matching more than one gets the first
        // matching branch.
        if (isMiui() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
            Intent miuiIntent = resolveMiuiPermissionIntent(pkgName, context);
            intent = (miuiIntent == null) ? intent : miuiIntent;
        } else if (isFlyme()) {
            intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
            intent.putExtra("packageName", pkgName);
        } else if (isOppo()) {
            intent = new Intent();
            intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.floatwindow.FloatWindowListActivity");
        }

        context.startActivityForResult(intent, requestCode);
    }

    /**
     * True if any one of three vendor-specific keys is present in build.prop; an IOException while
     * loading the file counts as no match.
     */
    public static boolean isMiui() {
        try {
            final BuildProp prop = BuildProp.getInstance();
            return prop.getProperty("ro.miui.ui.version.code", null) != null
                    || prop.getProperty("ro.miui.ui.version.name", null) != null
                    || prop.getProperty("ro.miui.internal.storage", null) != null;
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Below API 19 every op is reported as allowed. Otherwise it calls the hidden three-argument
     * checkOp(op, uid, package) by reflection, passing Binder.getCallingUid(), which outside an
     * incoming binder call is this process's own uid, and this app's package name. Only
     * MODE_ALLOWED gives true; every other mode gives false.
     */
    public static boolean checkOp(Context context, int op) {
        if (Build.VERSION.SDK_INT >= 19) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Method method = manager.getClass().getMethod("checkOp", int.class, int.class, String.class);
                Object result = method.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
                int currentMode = ((Integer) result).intValue();
                return currentMode == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                // Any reflection failure is rethrown unchanged through sneakyThrow, so callers
                // receive the original checked exception without a throws clause. The throw
                // keyword only satisfies the compiler, because sneakyThrow never returns.
                throw DeviceUtils.<RuntimeException>sneakyThrow(e);
            }
        } else {
            return true;
        }
    }

    /**
     * A null intent is not resolvable. Otherwise the result is true when at least one activity
     * matches under MATCH_DEFAULT_ONLY, meaning it accepts the DEFAULT category and can be started
     * implicitly.
     */
    private static boolean isIntentResolvable(Intent intent, Context context) {
        if (intent == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> ret = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (ret.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Parses the version name after dropping its first character, so a name of "V12" gives 12. A
     * missing property, a name that is not one character followed by digits (an empty name
     * included), or a failed build.prop read all give -1.
     */
    public static int getMiuiVersionCode() {
        try {
            String verCode = BuildProp.getInstance().getProperty("ro.miui.ui.version.name");
            Log.e(TAG, "get miui version code error, version : " + verCode);
            if (verCode != null) {
                return Integer.parseInt(verCode.substring(1));
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }

        return -1;
    }

    /**
     * Reads the default display's metrics through the application context. These exclude system
     * decorations such as a navigation bar; getRealDisplaySize gives the full size.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((WindowManager) context.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * Second candidate: the same component and extra as buildMiuiAppPermIntentWithFlag, but
     * without FLAG_ACTIVITY_NEW_TASK.
     */
    private static Intent buildMiuiAppPermIntent(String pkgName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        intent.putExtra("extra_pkgname", pkgName);
        return intent;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((WindowManager) context.getApplicationContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Third candidate: the same target as buildMiuiAppPermIntent, adding FLAG_ACTIVITY_NEW_TASK.
     */
    private static Intent buildMiuiAppPermIntentWithFlag(String pkgName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions" + ".AppPermissionsEditorActivity");
        intent.putExtra("extra_pkgname", pkgName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * True when the vendor ROM version key is present in build.prop; a read failure gives false.
     */
    public static boolean isOppo() {
        try {
            final BuildProp prop = BuildProp.getInstance();
            return prop.getProperty("ro.build.version.opporom", null) != null
                    || prop.getProperty("ro.build.version.opporom", null) != null && prop.getProperty("ro.build.version.opporom", null).contains("ColorOS");
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * The size available to the app, excluding decorations such as the navigation bar.
     * getNavigationBarSize compares it with getRealDisplaySize.
     */
    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Matches the build display id case-insensitively. A missing key defaults to the empty string,
     * which fails the isEmpty test before any contains call.
     */
    public static boolean isFlyme() {
        try {
            final BuildProp prop = BuildProp.getInstance();
            String displayId = prop.getProperty("ro.build.display.id", "");
            return !TextUtils.isEmpty(displayId)
                    && (displayId.contains("flyme") || displayId.toLowerCase().contains("flyme"));
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Full display size including system decorations: getRealSize on API 17 and above, and the
     * hidden getRawWidth/getRawHeight by reflection on API 14–16. On older releases, or when
     * reflection fails, the Point stays at its (0,0) defaults because errors are swallowed. If
     * only getRawHeight fails, x is set and y stays 0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Point getRealDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                size.x = (Integer) mGetRawW.invoke(display);
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                size.y = (Integer) mGetRawH.invoke(display);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
        return size;
    }

    /**
     * Compares the manufacturer key exactly and case-sensitively; a null from a missing key gives
     * false.
     */
    public static boolean isHuawei() {
        try {
            final BuildProp prop = BuildProp.getInstance();
            return TextUtils.equals(prop.getProperty("ro.product.manufacturer"), "HUAWEI");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Infers the navigation bar from the gap between the usable and real display sizes, and checks
     * the side case first. Usable 1794x1080 with real 1920x1080 is a side bar and returns (1080,
     * 126): x is the usable height and y the width gap. Usable 1080x1794 with real 1080x1920 is a
     * bottom bar and returns (1080, 126). With no gap it returns (0,0).
     */
    public static Point getNavigationBarSize(Context context) {
        Point appUsableSize = getDisplaySize(context);
        Point realScreenSize = getRealDisplaySize(context);

        // navigation bar on the side
        if (appUsableSize.x < realScreenSize.x) {
            return new Point(appUsableSize.y, realScreenSize.x - appUsableSize.x);
        }

        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        // navigation bar is not present
        return new Point();
    }

    /**
     * True only when the OS version key is non-empty; an IOException is swallowed and also gives
     * false.
     */
    public static boolean isVivo() {
        try {
            final BuildProp prop = BuildProp.getInstance();
            String version = prop.getProperty("ro.vivo.os.version");
            if (!TextUtils.isEmpty(version)) {
                return true;
            }
        } catch (IOException e) {

        }
        return false;
    }

    /**
     * Vibrates for 100 ms and schedules cancel() 100 ms later on BackgroundExecutor. It takes its
     * Vibrator from the application singleton, so it needs no Context argument.
     */
    public static void vibrate() {
        final Vibrator vibrator = (Vibrator) GIFMakerApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        BackgroundExecutor.executeDelayed(new Runnable() {
            @Override
            public void run() {
                vibrator.cancel();
            }
        }, 100);
    }

    /**
     * API 23 and above asks Settings.canDrawOverlays. API 21–22 checks app-op 24 through checkOp,
     * which rethrows reflection errors. Earlier releases report true.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(context);
        } else if (Build.VERSION.SDK_INT >= 21) {
            return checkOp(context, 24);
        }

        return true;
    }

    /**
     * Logs the manufacturer, then matches it case-insensitively as a substring.
     */
    public static boolean isSamsung() {
        Logger.log(TAG, "manufacturer = " + Build.MANUFACTURER);
        return Build.MANUFACTURER.toLowerCase().contains("samsung");
    }

    /**
     * Checks app-op 45 for this app through checkOp. The only version gate is checkOp's own API 19
     * branch, and reflection errors propagate unchecked.
     */
    public static boolean hasOverlayOp(Context context) {
        return checkOp(context, 45);
    }

    /**
     * Fetches the hidden "statusbar" service and, by reflection, calls collapse() on API 16 and
     * below or collapsePanels() above. Any exception, such as a null service, a missing method or
     * a denied call, is logged and ignored.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Method collapse;
            if (Build.VERSION.SDK_INT <= 16) {
                collapse = statusBarService.getClass().getMethod("collapse");
            } else {
                collapse = statusBarService.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarService);
        } catch (Exception ex) {
            Logger.log(TAG, ex);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException and the cast is erased, so the
        // original Throwable, checked or not, propagates unchanged. The method never returns
        // normally.
        throw (T) thrown;
    }
}
