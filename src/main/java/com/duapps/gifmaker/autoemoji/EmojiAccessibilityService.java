/*
 * Forwards every accessibility event, together with the service itself, to the shared
 * GeneralGIFKeyboardAppManager singleton, and reports service connection and destruction to the
 * same manager; the service keeps no state of its own.
 */
package com.duapps.gifmaker.autoemoji;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.duapps.gifmaker.autoemoji.manager.GeneralGIFKeyboardAppManager;

public class EmojiAccessibilityService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        GeneralGIFKeyboardAppManager.getInstance().onAccessibilityEvent(event, this);
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        GeneralGIFKeyboardAppManager.getInstance().onServiceConnected();
    }

    @Override
    public void onDestroy() {
        // The manager is told first, before super.onDestroy runs.
        GeneralGIFKeyboardAppManager.getInstance().onServiceDestroyed();
        super.onDestroy();
    }
}
