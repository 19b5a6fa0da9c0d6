package com.daldato.core.notify;

import android.content.Context;

import com.daldato.c.c.cache.CacheDirs;
import com.daldato.core.notify.model.NotifyItem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The notify module's shared state: the app context set by NotifyUi.init, the notify items
 * received in this process (by id), and the actions an item's button can run (by action type).
 */
public class AppContext {

    /** The settings the app hands to NotifyUi.init. */
    public static class Builder {
        public Context context;
        public boolean debug;
        public String env;
    }

    /** What an item's button does; answers whether it worked. */
    public interface NotifyAction {
        boolean perform(String notifyId, Object extra);
    }

    private static Context context;
    private static final Map<String, NotifyItem> items = new HashMap<String, NotifyItem>();
    private static final Map<String, NotifyAction> actions = new HashMap<String, NotifyAction>();

    public static void set(Builder builder) {
        context = builder.context.getApplicationContext();
    }

    /**
     * The application context, or null before NotifyUi.init.
     */
    public static Context get() {
        return context;
    }

    public static Context getContext() {
        return context;
    }

    public static void putNotifyItem(NotifyItem item) {
        synchronized (items) {
            items.put(item.id, item);
        }
    }

    /**
     * The item with this id, or null when none was received.
     */
    public static NotifyItem getNotifyItem(String id) {
        synchronized (items) {
            return items.get(id);
        }
    }

    public static void registerAction(String actionType, NotifyAction action) {
        synchronized (actions) {
            actions.put(actionType, action);
        }
    }

    /**
     * The action registered for the type, or null.
     */
    public static NotifyAction getAction(String actionType) {
        synchronized (actions) {
            return actions.get(actionType);
        }
    }

    /**
     * Where the image of an item is kept once downloaded: the item's download directory, under
     * the last segment of the image address.
     */
    public static File getImageFile(String imageUrl, String notifyId) {
        String name = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = Integer.toHexString(imageUrl.hashCode());
        }
        return new File(CacheDirs.getDownloadFile(false, notifyId), name);
    }

    /**
     * The path of the item's downloaded image, or "" when it has not been downloaded.
     */
    public static String getLocalPath(String imageUrl, String notifyId) {
        File file = getImageFile(imageUrl, notifyId);
        return file.isFile() ? file.getAbsolutePath() : "";
    }
}
