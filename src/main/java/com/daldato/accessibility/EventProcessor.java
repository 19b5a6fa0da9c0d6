package com.daldato.accessibility;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import com.daldato.flow.FlowListener;
import com.daldato.flow.FlowStep;

import java.util.List;

/**
 * A flow over accessibility events: its steps, and the listener told when the flow ends.
 */
public abstract class EventProcessor {
    protected final Context context;
    protected final FlowListener eventFilter;
    protected final List<FlowStep> steps;

    public EventProcessor(Context context, FlowListener eventFilter, List<FlowStep> steps) {
        this.context = context;
        this.eventFilter = eventFilter;
        this.steps = steps;
    }

    /**
     * Whether the flow takes this event at all.
     */
    public abstract boolean canHandle(AccessibilityEvent event);

    /**
     * Runs the event through the flow; true when a step acted on it.
     */
    public abstract boolean handleEvent(AccessibilityEvent event);
}
