package com.duapps.gifmaker.autoemoji.manager;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.briromex.base.AppSettings;
import com.briromex.base.log.Logger;
import com.duapps.gif.emoji.gifmaker.R;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.autoemoji.EmojiFloatWindow;
import com.duapps.gifmaker.autoemoji.apps.messenger.FacebookMessengerManager;
import com.duapps.gifmaker.autoemoji.cache.KeyboardReporter;
import com.duapps.gifmaker.autoemoji.emojiprovider.NetworkEmojiProvider;
import com.duapps.gifmaker.autoemoji.model.EmojiKey;
import com.duapps.gifmaker.autoemoji.model.EmojiQuery;
import com.duapps.gifmaker.autoemoji.usage.EmojiCallback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The GIF keyboard: takes every accessibility event of EmojiAccessibilityService, hands it to the
 * app manager of the event's package when the user enabled that app, and while the user types a
 * known tag in a chat shows EmojiFloatWindow with the tag's GIF sets above the input field. A
 * send in progress gets all events until it ends.
 */
public class GeneralGIFKeyboardAppManager {
    private static final String TAG = "GIFKeyboardManager";
    private static GeneralGIFKeyboardAppManager instance;

    /**
     * App managers by package name.
     */
    private final Map<String, BaseAppManager> managers = new LinkedHashMap<>();
    /**
     * Tags of the current language, as the emoji server lists them; null until loaded.
     */
    private List<EmojiKey> tags;
    private boolean loadingTags;
    private BaseAppManager sendingManager;
    /**
     * The tag whose sets the window shows, or null when the window is closed by this manager.
     */
    private EmojiKey shownKey;

    public static GeneralGIFKeyboardAppManager getInstance() {
        if (instance == null) {
            synchronized (GeneralGIFKeyboardAppManager.class) {
                if (instance == null) {
                    instance = new GeneralGIFKeyboardAppManager();
                }
            }
        }
        return instance;
    }

    private GeneralGIFKeyboardAppManager() {
        BaseAppManager messenger = new FacebookMessengerManager();
        managers.put(messenger.getPackageName(), messenger);
    }

    /**
     * @return the packages the keyboard can serve, one per app manager.
     */
    public String[] getSupportedPackages() {
        return managers.keySet().toArray(new String[managers.size()]);
    }

    public Intent getAccessibilitySettingsIntent() {
        return new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
    }

    public void onServiceConnected() {
        loadTags();
    }

    public void onServiceDestroyed() {
        cancelSending();
        hideEmojis();
        for (BaseAppManager manager : managers.values()) {
            manager.setService(null);
        }
    }

    public void onAccessibilityEvent(AccessibilityEvent event, AccessibilityService service) {
        if (event == null || event.getPackageName() == null) {
            return;
        }
        // A send in progress drives the target app itself, so its events go to the send only.
        if (sendingManager != null && sendingManager.isSending()) {
            sendingManager.dispatchSendingEvent(event, service);
            return;
        }
        String packageName = event.getPackageName().toString();
        BaseAppManager manager = managers.get(packageName);
        if (manager == null || !AppSettings.isKeyboardEnabledPackage(packageName)) {
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                    && !packageName.equals(GIFMakerApp.getInstance().getPackageName())) {
                hideEmojis();
            }
            return;
        }
        manager.setService(service);
        if (!manager.isInChatPage(event, service)) {
            hideEmojis();
            return;
        }
        if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
                || !manager.isInputEvent(event, service)) {
            return;
        }
        EmojiKey key = findTag(getTypedText(event));
        if (key == null) {
            hideEmojis();
            return;
        }
        if (key.equals(shownKey) && EmojiFloatWindow.getInstance().isShowing()) {
            return;
        }
        showEmojis(manager, key, manager.getInputRect(event, service));
    }

    /**
     * Sends the file at path into the open chat of the package's app.
     */
    public void sendFile(String packageName, String path, ResultCallback callback) {
        BaseAppManager manager = managers.get(packageName);
        if (manager == null) {
            callback.onError("unsupported");
            return;
        }
        sendingManager = manager;
        manager.send(path, callback);
    }

    /**
     * Stops the send in progress, if any; its callback gets onError("cancel").
     */
    public void cancelSending() {
        if (sendingManager != null) {
            sendingManager.cancelSending();
        }
    }

    private void showEmojis(BaseAppManager manager, EmojiKey key, Rect inputRect) {
        EmojiFloatWindow window = EmojiFloatWindow.getInstance();
        shownKey = key;
        // The strip sits right above the input field: its top edge is the window's y.
        if (inputRect != null) {
            window.setY(inputRect.top - window.getHeight());
        }
        window.showEmojis(manager.getPackageName(), key);
        window.show();
        KeyboardReporter.reportKeyboardShow(manager.getPackageName(), key);
    }

    private void hideEmojis() {
        if (shownKey != null) {
            shownKey = null;
            EmojiFloatWindow.dismissWindow(EmojiFloatWindow.getInstance());
        }
    }

    /**
     * The text the event reports, else the text of its source node.
     */
    private String getTypedText(AccessibilityEvent event) {
        if (event.getText() != null && event.getText().size() > 0) {
            return TextUtils.join("", event.getText());
        }
        AccessibilityNodeInfo source = event.getSource();
        if (source != null && source.getText() != null) {
            return source.getText().toString();
        }
        return null;
    }

    /**
     * @return the tag named by the last word typed, ignoring case, or null when no tag matches or
     * the tags aren't loaded yet (a load is then started).
     */
    private EmojiKey findTag(String text) {
        if (tags == null) {
            loadTags();
            return null;
        }
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            return null;
        }
        String[] words = text.trim().split("\\s+");
        String word = words[words.length - 1].toLowerCase(Locale.US);
        for (EmojiKey key : tags) {
            if (key.getKey() != null && key.getKey().toLowerCase(Locale.US).equals(word)) {
                return key;
            }
        }
        return null;
    }

    private void loadTags() {
        if (loadingTags) {
            return;
        }
        loadingTags = true;
        EmojiQuery query = new EmojiQuery();
        query.setQueryPath(GIFMakerApp.getInstance().getString(R.string.durec_current_language));
        NetworkEmojiProvider.getInstance().getTags(query, new EmojiCallback<List<EmojiKey>>() {
            @Override
            public void deliver(List<EmojiKey> data) {
                loadingTags = false;
                if (data != null) {
                    tags = data;
                }
            }

            @Override
            public void deliverError(String error) {
                loadingTags = false;
                Logger.warn(TAG, "tags not loaded: " + error);
            }
        });
    }
}
