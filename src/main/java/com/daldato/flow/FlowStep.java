package com.daldato.flow;

import android.view.accessibility.AccessibilityEvent;

/**
 * One step of an accessibility flow: check decides whether an event is this step's, execute
 * acts on it.
 */
public interface FlowStep {

    /** check's answer: the event is not this step's; the step waits for the next one. */
    int SKIP = 0;

    /** check's answer: the event breaks the flow. */
    int REJECT = 1;

    /** check's answer: the event is this step's; execute runs on it. */
    int ACCEPT = 2;

    int check(AccessibilityEvent event);

    /**
     * Acts on an accepted event; false breaks the flow.
     */
    boolean execute(AccessibilityEvent event);

    /** A step's work on entering it, or null for none. */
    EnterHook getEnterHook();

    /** A step's work on leaving it, or null for none. */
    ExitHook getExitHook();

    /** Work a step may ask to run when the flow reaches it. */
    interface EnterHook {
    }

    /** Work a step may ask to run when the flow leaves it. */
    interface ExitHook {
    }
}
