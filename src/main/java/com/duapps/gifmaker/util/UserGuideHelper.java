package com.duapps.gifmaker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.briromex.base.PreferenceStore;
import com.briromex.base.log.Logger;
import com.duapps.gifmaker.GIFMakerApp;
import com.alvarex.iplclient.utils.PackageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * init must run before any other method, because all state is held in static fields that init
 * fills.
 */
public class UserGuideHelper {

    private static PreferenceStore guidePrefs;
    private static HashSet<String> singleShotGuides;
    private static HashMap<String, List<String>> routineSteps;

    public static final int CLICK = 1;
    public static final int ALL_DEVICES = 3;

    // configs
    public static final String ROUTINE_CAMERA_GUIDE = "camera_guide_routine";
    public static final String GUIDE_WHATSAPP_FOLDER = "whatsapp_dir";
    public static final String GUIDE_VIDEO_TO_GIF = "video2gif";

    /**
     * Removing the stored values makes the single-shot guides count as not dismissed again. On a
     * later init, it also restarts the camera routine at step 0.
     */
    public static void dismissAllGuides() {
        guidePrefs.remove(ROUTINE_CAMERA_GUIDE);
        guidePrefs.remove(GUIDE_VIDEO_TO_GIF);
        guidePrefs.remove(GUIDE_WHATSAPP_FOLDER);
    }

    public static void init(final Context context) {
        guidePrefs = new PreferenceStore() {
            @Override
            protected SharedPreferences createPrefs() {
                return context.getApplicationContext().getSharedPreferences("UserGuideHelperPref",
                        Context.MODE_PRIVATE);
            }
        };
        singleShotGuides = new HashSet<>();
        singleShotGuides.add(GUIDE_WHATSAPP_FOLDER);
        singleShotGuides.add(GUIDE_VIDEO_TO_GIF);

        // configure the step routines
        routineSteps = new HashMap<>();
        List<String> steps = new ArrayList<>();
        steps.add("homePage");
        steps.add("capturePage");
        steps.add("captureResultPage");
        steps.add("captureResultPagePreview");
        routineSteps.put(ROUTINE_CAMERA_GUIDE, steps);
    }

    public static boolean isGuideStyleOne(int guideStyle) {
        return CLICK == guideStyle;
    }

    /**
     * Only names registered as single-shot can return true. Dismissal is kept in preferences
     * across restarts.
     */
    public static boolean shouldShowGuide(String guideName) {
        return singleShotGuides.contains(guideName) && !isGuideDismissed(guideName);
    }

    /**
     * Advances the routine when pointId matches the expected step and returns true in that case.
     * All other outcomes return false.
     */
    public static boolean handleRoutineTouch(String pointId, String routineName) {
        if (!PackageUtils.isNewUser(GIFMakerApp.getInstance())) {
            return false;
        }

        int guideStyle = ALL_DEVICES;
        if (isGuideStyleOne(guideStyle)) {
            return false;
        }

        // After resetRoutine, the routine is missing from the map, so every call returns false
        // until init runs again.
        List<String> routine = routineSteps.get(routineName);
        if (routine == null) {
            return false;
        }

        // The stored step survives restarts. Reset stores MAX_VALUE, so a restarted app sees the
        // routine as already finished.
        int step = guidePrefs.getInt(routineName, 0);
        if (routine.size() <= step) {
            Logger.debug("UserGuideHelper", "Routine finished!" + routineName);
            resetRoutine(routineName);
            return false;
        }

        if (TextUtils.equals(routine.get(step), pointId)) {
            guidePrefs.putInt(routineName, ++step);
            Logger.debug("UserGuideHelper", "Routine touched!" + routineName);
            return true;
        } else {
            // The routine resets when the touch is two or more steps behind. For example, at step
            // 3, touching "capturePage" (index 1) gives 3 - 1 = 2 and resets. An unknown point
            // gives indexOf -1, so it resets from step 1 onward.
            if (step - routine.indexOf(pointId) >= 2) {
                Logger.debug("UserGuideHelper", "Routine closed for point less the 2!" + routineName);
                resetRoutine(routineName);
            }

            Logger.debug("UserGuideHelper", "Routine closed for point error!" + routineName);
            return false;
        }
    }

    public static void onGuideIdle(int guideStyle) {

    }

    public static void hideGuide(String name) {
        if (singleShotGuides.contains(name)) {
            guidePrefs.putBoolean(name, true);
        }
    }

    /**
     * Both removes the routine for this process and marks it finished in preferences.
     */
    public static void resetRoutine(String name) {
        routineSteps.remove(name);
        guidePrefs.putInt(name, Integer.MAX_VALUE);
    }

    private static boolean isGuideDismissed(String name) {
        return guidePrefs.getBoolean(name, false);
    }

}
