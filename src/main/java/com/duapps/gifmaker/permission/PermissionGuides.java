/*
 * Picks the single PermissionGuide used app-wide and provides the guarded activity start that
 * every guide's openSettings relies on.
 */
package com.duapps.gifmaker.permission;

import android.content.Context;
import android.content.Intent;

import com.duapps.screen.recorder.utils.AppInstallUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionGuides {
    /**
     * Holds the result of the first getInstance call; it is never reset.
     */
    private static PermissionGuide guide = null;

    public static PermissionGuide getInstance() {
        // Guides are tested in createGuides order, and the first whose isSupported is true is
        // kept. If none match, DefaultPermissionGuide is used.
        if (guide == null) {
            synchronized (PermissionGuides.class) {
                List<PermissionGuide> guides = createGuides();
                for (PermissionGuide pg : guides) {
                    if (pg.isSupported()) {
                        guide = pg;
                        break;
                    }
                }
                if (guide == null) {
                    guide = new DefaultPermissionGuide();
                }
            }
        }
        return guide;
    }

    public static boolean tryStartActivity(Context context, Intent intent) {
        // Resolution is checked first, so an unhandled intent returns false instead of throwing.
        // An exception from the start itself also becomes false, so callers can move on to the
        // next route.
        if (AppInstallUtils.isIntentResolvable(context.getApplicationContext(), intent)) {
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                // ignored
            }
        }
        return false;
    }

    private static List<PermissionGuide> createGuides() {
        List<PermissionGuide> list = new ArrayList<>();
        list.add(new OppoPermissionGuide());
        list.add(new MeizuPermissionGuide());
        list.add(new MiuiPermissionGuide());
        list.add(new VivoPermissionGuide());
        list.add(new HuaweiPermissionGuide());
        return list;
    }
}
