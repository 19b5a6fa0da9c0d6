package com.duapps.gifmaker.autoemoji.manager;

import android.accessibilityservice.AccessibilityService;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;

import com.briromex.base.log.Logger;
import com.briromex.base.thread.BackgroundExecutor;

/**
 * What the GIF keyboard knows of one messenger app: how to tell its chat page and input field
 * from accessibility events, where the input field is, and how to send a GIF into the open chat.
 * This base keeps the sending state: a send runs from send() until the subclass reports its end
 * through the callback, or until the timeout.
 */
public abstract class BaseAppManager {
    private static final String TAG = "BaseAppManager";
    /**
     * How long a send may wait for the events that finish it.
     */
    public static final long SEND_TIMEOUT_MILLIS = 15000;

    /**
     * The accessibility service whose windows are read; set by GeneralGIFKeyboardAppManager
     * before any event reaches this manager.
     */
    protected AccessibilityService service;
    private boolean sending;
    /**
     * Counts sends, so a timeout scheduled for an earlier send does not end a later one.
     */
    private int sendId;
    private ResultCallback sendCallback;

    public void setService(AccessibilityService service) {
        this.service = service;
    }

    /**
     * @return the installed version code of this manager's app, or -1 when it isn't installed.
     */
    public int getVersionCode() {
        if (service == null) {
            return -1;
        }
        try {
            return service.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public boolean isSending() {
        return sending;
    }

    /**
     * Starts sending the content (a file path) into the open chat. The callback gets onStarted
     * when the send starts, then onFinished when it finishes or onError when it fails, is cancelled
     * or times out; only the first ending is passed on.
     */
    public void send(String content, final ResultCallback callback) {
        sending = true;
        final int id = ++sendId;
        sendCallback = callback;
        BackgroundExecutor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sending && id == sendId) {
                    Logger.warn(TAG, "send timed out for " + getPackageName());
                    onTimeout();
                    finishSending(id, "timeout");
                }
            }
        }, SEND_TIMEOUT_MILLIS);
        performSend(content, new ResultCallback() {
            @Override
            public void onStarted() {
                if (id == sendId && sending) {
                    callback.onStarted();
                }
            }

            @Override
            public void onError(String reason) {
                finishSending(id, reason);
            }

            @Override
            public void onFinished() {
                finishSending(id, null);
            }
        });
    }

    /**
     * Stops the send in progress, as the timeout does, and reports it as cancelled.
     */
    public void cancelSending() {
        if (sending) {
            onTimeout();
            finishSending(sendId, "cancel");
        }
    }

    /**
     * Ends the send with the given id: a null reason is a finished send, any other a failure.
     */
    private void finishSending(int id, String reason) {
        if (!sending || id != sendId) {
            return;
        }
        sending = false;
        ResultCallback callback = sendCallback;
        sendCallback = null;
        if (reason == null) {
            callback.onFinished();
        } else {
            callback.onError(reason);
        }
    }

    /**
     * Passes an event to the send in progress.
     */
    public void dispatchSendingEvent(AccessibilityEvent event, AccessibilityService service) {
        onSendingEvent(event, service);
    }

    /**
     * Called when a send took longer than SEND_TIMEOUT_MILLIS or was cancelled, before the
     * callback hears of it.
     */
    protected void onTimeout() {
    }

    /**
     * Sends the content into the open chat and reports through the callback.
     */
    protected abstract void performSend(String content, ResultCallback callback);

    /**
     * Whether the event comes from typing in this app's chat input field.
     */
    public abstract boolean isInputEvent(AccessibilityEvent event, AccessibilityService service);

    /**
     * The input field's bounds on screen, or null when it can't be found.
     */
    public abstract Rect getInputRect(AccessibilityEvent event, AccessibilityService service);

    /**
     * The view id of this app's chat input field.
     */
    protected abstract String getInputViewId();

    /**
     * Receives every event while a send is in progress.
     */
    protected abstract void onSendingEvent(AccessibilityEvent event, AccessibilityService service);

    /**
     * Whether the active window is a chat page of this app.
     */
    public abstract boolean isInChatPage(AccessibilityEvent event, AccessibilityService service);

    /**
     * The package name of the app this manager serves.
     */
    public abstract String getPackageName();
}
