package com.duapps.gifmaker.autoemoji;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.daldato.flow.FlowListener;
import com.daldato.flow.FlowRunner;
import com.daldato.flow.FlowStep;
import com.duapps.gifmaker.autoemoji.filter.EventRuleChain;
import com.duapps.gifmaker.autoemoji.manager.BaseAppManager;
import com.duapps.gifmaker.autoemoji.manager.ResultCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The GIF keyboard's send: the rule chain walks its steps on the events they wait for and ends
 * the flow, and a send that hears nothing fails on the timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class SendFlowTest {

    private final List<String> log = new ArrayList<>();

    /** A step that takes events of one type, breaks the flow on rejectType, skips the rest. */
    private FlowStep step(final int acceptType, final int rejectType) {
        return new FlowStep() {
            @Override
            public int check(AccessibilityEvent event) {
                if (event.getEventType() == acceptType) {
                    return 2;
                }
                return event.getEventType() == rejectType ? 1 : 0;
            }

            @Override
            public boolean execute(AccessibilityEvent event) {
                log.add("step " + AccessibilityEvent.eventTypeToString(acceptType));
                return true;
            }

            @Override
            public EnterHook getEnterHook() {
                return null;
            }

            @Override
            public ExitHook getExitHook() {
                return null;
            }
        };
    }

    private FlowRunner newRunner() {
        LinkedList<FlowStep> steps = new LinkedList<>();
        steps.add(step(AccessibilityEvent.TYPE_VIEW_CLICKED, AccessibilityEvent.TYPE_VIEW_SCROLLED));
        steps.add(step(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, -1));
        FlowRunner runner = new FlowRunner(Collections.singletonMap(1, new EventRuleChain(
                RuntimeEnvironment.getApplication(), new FlowListener() {
                    @Override
                    public void onFinished() {
                        log.add("finished");
                    }

                    @Override
                    public void onInterrupted() {
                        log.add("interrupted");
                    }
                }, steps)));
        runner.start(1, null);
        return runner;
    }

    private static AccessibilityEvent event(int type) {
        return AccessibilityEvent.obtain(type);
    }

    @Test
    public void ruleChainFinishesOnAwaitedEventsAndBreaksOnRejection() {
        FlowRunner runner = newRunner();
        // An event no step waits for is skipped.
        runner.dispatch(event(AccessibilityEvent.TYPE_VIEW_FOCUSED));
        runner.dispatch(event(AccessibilityEvent.TYPE_VIEW_CLICKED));
        runner.dispatch(event(AccessibilityEvent.TYPE_VIEW_FOCUSED));
        runner.dispatch(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertEquals(List.of("step TYPE_VIEW_CLICKED", "step TYPE_WINDOW_STATE_CHANGED", "finished"), log);

        log.clear();
        runner = newRunner();
        runner.dispatch(event(AccessibilityEvent.TYPE_VIEW_SCROLLED));
        assertEquals(List.of("interrupted"), log);
    }

    @Test
    public void sendFailsOnceOnTimeout() {
        BaseAppManager manager = new BaseAppManager() {
            @Override
            protected void performSend(String content, ResultCallback callback) {
                callback.onStarted();
            }

            @Override
            protected void onTimeout() {
                log.add("onTimeout");
            }

            @Override
            public boolean isInputEvent(AccessibilityEvent event, AccessibilityService service) {
                return false;
            }

            @Override
            public Rect getInputRect(AccessibilityEvent event, AccessibilityService service) {
                return null;
            }

            @Override
            protected String getInputViewId() {
                return null;
            }

            @Override
            protected void onSendingEvent(AccessibilityEvent event, AccessibilityService service) {
            }

            @Override
            public boolean isInChatPage(AccessibilityEvent event, AccessibilityService service) {
                return false;
            }

            @Override
            public String getPackageName() {
                return "com.facebook.orca";
            }
        };
        manager.send("/sdcard/a.gif", new ResultCallback() {
            @Override
            public void onStarted() {
                log.add("started");
            }

            @Override
            public void onError(String reason) {
                log.add("error " + reason);
            }

            @Override
            public void onFinished() {
                log.add("done");
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseAppManager.SEND_TIMEOUT_MILLIS - 1));
        assertEquals(List.of("started"), log);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("started", "onTimeout", "error timeout"), log);
        assertEquals(false, manager.isSending());
        // A cancel after the send ended reports nothing more.
        manager.cancelSending();
        assertEquals(3, log.size());
    }
}
