package com.duapps.gifmaker.autoemoji.filter;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import com.daldato.accessibility.EventProcessor;
import com.daldato.flow.FlowListener;
import com.daldato.flow.FlowStep;
import com.briromex.base.log.Logger;

import java.util.List;
import java.util.ListIterator;

/**
 * Runs the rules in order, one rule per accepted event, and reports when the whole list has
 * applied or a step fails.
 */
public class EventRuleChain extends EventProcessor {

    private List<FlowStep> rules;

    private ListIterator<FlowStep> iterator;

    /**
     * @param context context
     * @param eventFilter eventFilter
     * @param rules event rules
     */
    public EventRuleChain(Context context, FlowListener eventFilter, List<FlowStep> rules) {
        super(context, eventFilter, rules);
        this.rules = rules;
    }

    private boolean processEvent(AccessibilityEvent event) {
        // The position is stored only after a rule applies, so otherwise each event starts again
        // from the first rule.
        ListIterator<FlowStep> iterator = this.iterator;
        if (iterator == null) {
            iterator = rules.listIterator();
        }

        /*
         * Each event is handled by one rule; the chain resumes from the next rule on the
         * following event. A failed filter or action resets the chain to its first rule.
         */
        if (iterator.hasNext()) {
            FlowStep rule = iterator.next();
            int result = rule.check(event);
            // 2 accepts the event, 1 rejects it, and any other value skips it.
            if (result == 2) {
                Logger.debug("FILTER_ACCEPT");
                // Event is accepted and passed to action for handling
                if (rule.execute(event)) {
                    // Rule found and applied.
                    this.iterator = iterator;
                    Logger.log(EventProcessor.class, 2, "Processed event using rule:\n%s",
                            new Object[]{rule.getClass().getSimpleName()});
                    // Completion is reported as soon as the last rule applies, so the next event
                    // starts a new pass.
                    if (!iterator.hasNext()) {
                        // All rules are processed
                        eventFilter.onFinished();
                        this.iterator = null;
                    }
                    return true;
                }
                Logger.debug("apply action failed");
                // Apply action failed, start from first rule in next event
                eventFilter.onInterrupted();
                this.iterator = null;
            } else {
                if (result != 1) {
                    Logger.log(EventProcessor.class, 2, "Event is ingored, event:%s", new Object[]{event});
                    // Event is skipped, the same rule gets the next event
                    iterator.previous();
                    return false;
                }
                Logger.debug("apply filter failed");
                // Filter failed to accept event, start from first rule in next event
                eventFilter.onInterrupted();
                this.iterator = null;
            }
        } else {
            // All rules are processed
            eventFilter.onFinished();
            this.iterator = null;
        }
        return false;
    }

    @Override
    public boolean canHandle(AccessibilityEvent event) {
        // Every event is passed on; each rule's own filter decides what to act on.
        return true;
    }

    @Override
    public boolean handleEvent(AccessibilityEvent event) {
        return processEvent(event);
    }

}
