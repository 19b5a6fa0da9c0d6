/*
 * Drives the Messenger app through an accessibility service to send an image to the person whose
 * chat is open. isInputEvent and isInChatPage read the active window to spot a chat's text field,
 * and isInputEvent records the thread title as targetUser. performSend checks that the chat is
 * still open, starts a FlowRunner over the two steps in handlers, and then fires a share intent at
 * Messenger's share activity. While sending, accessibility events reach the runner through
 * onSendingEvent. The cancelled and navigated flags are shared by those steps, onTimeout and the
 * runner's listener, and performSend resets both before each send.
 */
package com.duapps.gifmaker.autoemoji.apps.messenger;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.daldato.flow.FlowListener;
import com.daldato.flow.FlowRunner;
import com.daldato.flow.FlowStep;
import com.duapps.gifmaker.GIFMakerApp;
import com.duapps.gifmaker.autoemoji.manager.BaseAppManager;
import com.duapps.gifmaker.autoemoji.manager.ResultCallback;
import com.duapps.gifmaker.autoemoji.cache.NodeFinder;
import com.duapps.gifmaker.autoemoji.filter.EventRuleChain;
import com.duapps.screen.recorder.main.share.ShareIntents;
import com.duapps.screen.recorder.main.share.ShareTarget;
import com.briromex.base.log.Logger;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class FacebookMessengerManager extends BaseAppManager {
    /**
     * Set by onTimeout while a send is in progress; the first step's check and execute read it and
     * stop acting once it is true.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * True from the moment the share screen's friends list is seen until the first step presses
     * back itself; onInterrupted uses it to decide whether a back press is needed to leave that
     * screen.
     */
    private AtomicBoolean navigated = new AtomicBoolean(false);

    private FlowListener listener = new FlowListener() {
        @Override
        public void onFinished() {
        }

        @Override
        public void onInterrupted() {
        }
    };
    private FlowRunner runner;
    private String targetUser;
    private ResultCallback callback;

    /**
     * Ordered steps handed to the runner: first pick the contact on the share screen, then wait
     * for the main activity. Built once in the constructor and reused by every send.
     */
    private final LinkedList<FlowStep> handlers;

    public FacebookMessengerManager() {
        handlers = new LinkedList<>();
        handlers.add(new FlowStep() {
            // Set only when check returns 2, and clicked by execute, so execute relies on a
            // successful check having come first.
            public AccessibilityNodeInfo matchedNode;

            @Override
            public int check(AccessibilityEvent event) {
                if (cancelled.get()) {
                    return 1;
                }

                // With no window, or no friends list in it, the step returns 0, so it can match
                // only once the share screen is showing.
                AccessibilityNodeInfo root = service.getRootInActiveWindow();
                if (root == null) {
                    return 0;
                }
                List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByViewId("com.facebook.orca:id/friends_list");
                if (nodes.size() == 0) {
                    return 0;
                }
                navigated.set(true);
                AccessibilityNodeInfo contactList = nodes.get(0);
                //Here we check whether the contact list is those we want to deal with

                AccessibilityNodeInfo wantContactNode = null;
                // Contacts and groups both appear in the list, so names of both kinds are gathered
                // and compared with targetUser by content description, not by visible text; the
                // first exact match wins.
                nodes = contactList.findAccessibilityNodeInfosByViewId("com.facebook.orca:id/contact_name");
                nodes.addAll(contactList.findAccessibilityNodeInfosByViewId("com.facebook.orca:id/group_name"));
                for (AccessibilityNodeInfo node : nodes) {
                    if (TextUtils.equals(node.getContentDescription(), targetUser)) {
                        wantContactNode = node;
                        break;
                    }
                }

                //in case that we fail to find contact name by view id
                if (wantContactNode == null) {
                    // Fallback search by visible text; a hit is still accepted only if its content
                    // description equals targetUser.
                    nodes = contactList.findAccessibilityNodeInfosByText(targetUser);
                    for (AccessibilityNodeInfo node : nodes) {
                        if (TextUtils.equals(node.getContentDescription(), targetUser)) {
                            wantContactNode = node;
                            break;
                        }
                    }
                }

                // The step succeeds only when a single-tap send button is found from the matched
                // row; otherwise it returns 0 and waits for a later event.
                AccessibilityNodeInfo targetLayout = NodeFinder.findNode(wantContactNode, "com.facebook.orca:id/single_tap_send_button");
                if (targetLayout == null) {
                    return 0;
                }
                matchedNode = targetLayout;
                return 2;
            }

            @Override
            public FlowStep.EnterHook getEnterHook() {
                return null;
            }

            @Override
            public FlowStep.ExitHook getExitHook() {
                return null;
            }

            @Override
            public boolean execute(AccessibilityEvent event) {
                if (cancelled.get()) return false;

                // Cleared before the back press below, so an interruption after this point does
                // not make onInterrupted press back a second time.
                navigated.set(false);
                // Clicks the row's send button, then presses back to leave the share screen; the
                // second step then waits for the main activity window.
                matchedNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
                Logger.log("FacebookMessengerAppManager", "back clicked");
                return true;
            }
        });

        //Second handler waits until Facebook Messenger returns to its main activity
        handlers.add(new FlowStep() {
            @Override
            public int check(AccessibilityEvent event) {
                // Only window state changes name an activity class, so other event types are
                // ignored; returning 2 once MainActivity appears marks the return from the share
                // screen.
                if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                    return 0;
                }
                if ("com.facebook.messenger.neue.MainActivity".equals(event.getClassName())) {
                    Logger.log("FacebookMessengerAppManager", "state change accept");
                    return 2;
                }
                return 0;
            }

            @Override
            public FlowStep.EnterHook getEnterHook() {
                return null;
            }

            @Override
            public FlowStep.ExitHook getExitHook() {
                return null;
            }

            @Override
            public boolean execute(AccessibilityEvent event){
                // Returns true without acting; the state change itself is all this step waits for.
                return true;
            }
        });
    }

    /**
     * Chooses between two sets of view ids used by getInputViewId, getEditTextId and isInputEvent;
     * true for version codes below 54976886.
     */
    private boolean isNewVersion() {
        return getVersionCode() < 54976886;
    }

    @Override
    protected void onTimeout() {
        // A send is cancelled only while one is in progress; the flag stops the first step at its
        // next check or execute.
        if (isSending())
            cancelled.set(true);
    }

    @Override
    protected void performSend(final String content, final ResultCallback callback) {
        // Both flags are reset here because the steps in handlers are shared across sends.
        cancelled.set(false);
        navigated.set(false);
        this.callback = callback;
        final AccessibilityNodeInfo rootInactiveWindow = service.getRootInActiveWindow();
        if (rootInactiveWindow == null) {
            callback.onError("cantstart");
            return;
        }
        // The composer bar must be on screen, meaning a chat is still open, before any share is
        // started.
        if (rootInactiveWindow.findAccessibilityNodeInfosByViewId("com.facebook.orca:id/composer_bar_left_primary_buttons_view").size() == 0) {
            callback.onError("cantstart");
            return;
        }
        // targetUser is filled only by isInputEvent, so a send must follow a successful
        // isInputEvent call.
        if (TextUtils.isEmpty(targetUser)) {
            callback.onError("NoTargetUser");
            return;
        }
        callback.onStarted();
        // The runner is built and started before the share intent below so that the events from
        // the share screen opening reach its steps through onSendingEvent; its single rule chain
        // is keyed 1, the same key passed to start.
        runner = new FlowRunner(Collections.singletonMap(1, new EventRuleChain(GIFMakerApp.getInstance(),

                new FlowListener() {
                    @Override
                    public void onFinished() {
                        // Stops the runner before reporting, so later events are no longer matched
                        // against the steps.
                        runner.stop();
                        callback.onFinished();
                    }

                    @Override
                    public void onInterrupted() {
                        runner.stop();
                        // Back is pressed only while the share screen may still be open, that is,
                        // after the friends list was seen and before the first step pressed back
                        // itself.
                        if (navigated.get()) {
                            service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK); //back from any possible view
                        }
                        callback.onError("InterruptedExplicit");
                    }
                }, handlers)));
        runner.start(1, null);

        ShareTarget shareTarget = new ShareTarget();
        shareTarget.packageName = getPackageName();
        // Targets Messenger's share activity directly; that activity opens the screen with the
        // friends list that the first step looks for.
        shareTarget.activityName = "com.facebook.messenger.intents.ShareIntentHandler";
        ShareIntents.shareImage(GIFMakerApp.getInstance(), shareTarget, content);
    }

    @Override
    public boolean isInputEvent(AccessibilityEvent event, AccessibilityService service) {
        // Accepts only an editable EditText in a chat screen, judged by an up button or a send
        // button found relative to it, and that has a thread title. As a side effect, the title's
        // content description becomes targetUser for the next performSend.
        AccessibilityNodeInfo sourceNode = event.getSource();
        if (sourceNode == null) {
            return false;
        }
        if (!TextUtils.equals("android.widget.EditText", sourceNode.getClassName())) {
            return false;
        }
        if (!sourceNode.isEditable()) {
            return false;
        }
        boolean hasTopTitleBar = NodeFinder.findNode(sourceNode, "com.facebook.orca:id/up") != null;
        boolean hasSendButton = NodeFinder.findNode(sourceNode, isNewVersion() ? "com.facebook.orca:id/send_button" : "com.facebook.orca:id/composer_send_action_button") != null;
        if (!hasTopTitleBar && !hasSendButton) {
            return false;
        }
        AccessibilityNodeInfo topTitleNode = NodeFinder.findNode(sourceNode, "com.facebook.orca:id/thread_title_name");
        if (topTitleNode == null) {
            return false;
        }
        CharSequence title = topTitleNode.getContentDescription();
        if (title == null) {
            return false;
        }
        targetUser = title.toString();
        Logger.log("FacebookMessengerAppManager", "will send to" + targetUser);
        return true;
    }

    @Override
    public Rect getInputRect(AccessibilityEvent event, AccessibilityService service) {
        AccessibilityNodeInfo source = service.getRootInActiveWindow();
        if (source == null) {
            return null;
        }
        List<AccessibilityNodeInfo> editTexts = source.findAccessibilityNodeInfosByViewId(getEditTextId());
        if (editTexts == null || editTexts.size() <= 0) {
            return null;
        }
        AccessibilityNodeInfo inputNode = editTexts.get(0);
        Rect ret = new Rect();
        inputNode.getBoundsInScreen(ret);
        // Moves the box 30 pixels up without changing its height: bounds 1000..1100 become
        // 970..1070.
        ret.top -= 30;
        ret.bottom -= 30;
        return ret;
    }

    @Override protected String getInputViewId() {
        // Returns the same ids as getEditTextId.
        return isNewVersion() ? "com.facebook.orca:id/edit_text" : "com.facebook.orca:id/text_input_bar";
    }

    @Override
    protected void onSendingEvent(AccessibilityEvent event, AccessibilityService service) {
        Logger.log("FacebookMessengerAppManager", String.format(Locale.US, "internal deal %s %s %s", AccessibilityEvent.eventTypeToString(event.getEventType()), event.getPackageName(), event.getClassName()));
        // runner exists only once performSend has passed its checks and built it; this method is
        // called only for events that arrive while sending.
        runner.dispatch(event);
    }

    @Override
    public boolean isInChatPage(AccessibilityEvent event, AccessibilityService service) {
        AccessibilityNodeInfo rootNode = service.getRootInActiveWindow();
        //检查根窗口有若干特征
        if (rootNode == null) {
            return false;
        }
        // A chat page needs both the message field and the thread title; if either is missing, the
        // method returns false.
        List<AccessibilityNodeInfo> nodes = rootNode.findAccessibilityNodeInfosByViewId(getEditTextId());
        if (nodes.size() == 0) {
            return false;
        }
        nodes = rootNode.findAccessibilityNodeInfosByViewId("com.facebook.orca:id/thread_title_name");
        return nodes.size() != 0;
    }

    @Override
    public String getPackageName() {
        return "com.facebook.orca";
    }

    public String getEditTextId() {
        return isNewVersion() ? "com.facebook.orca:id/edit_text" : "com.facebook.orca:id/text_input_bar";
    }

}
