package com.daldato.flow;

import android.view.accessibility.AccessibilityEvent;

import com.daldato.accessibility.EventProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs one of its flows at a time: start picks the flow by id, dispatch hands it each
 * accessibility event, stop ends it.
 */
public class FlowRunner {
    private final Map<Integer, EventProcessor> flows = new HashMap<Integer, EventProcessor>();

    private EventProcessor current;

    public FlowRunner(Map<Integer, ? extends EventProcessor> flows) {
        this.flows.putAll(flows);
    }

    /**
     * Makes the flow with this id the running one; an unknown id leaves none running. The
     * argument is kept for flows that take one; this runner's flows take none.
     */
    public synchronized void start(int flowId, Object argument) {
        current = flows.get(flowId);
    }

    /**
     * Hands the event to the running flow, when there is one and it takes the event. Returns
     * whether the flow handled it.
     */
    public boolean dispatch(AccessibilityEvent event) {
        EventProcessor processor;
        synchronized (this) {
            processor = current;
        }
        if (processor == null || !processor.canHandle(event)) {
            return false;
        }
        return processor.handleEvent(event);
    }

    public synchronized void stop() {
        current = null;
    }
}
