package com.daldato.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.accessibility.AccessibilityEvent;

import com.duapps.gifmaker.autoemoji.filter.EventRuleChain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlowRunnerTest {

    // A step that answers check with the next of its answers and executes successfully.
    private static FlowStep step(final int... answers) {
        return new FlowStep() {
            private int index;

            @Override
            public int check(AccessibilityEvent event) {
                return answers[index++];
            }

            @Override
            public boolean execute(AccessibilityEvent event) {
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

    private static FlowRunner runner(List<FlowStep> steps, final List<String> ends) {
        final FlowRunner[] runner = new FlowRunner[1];
        runner[0] = new FlowRunner(Collections.singletonMap(1, new EventRuleChain(RuntimeEnvironment.getApplication(),
                new FlowListener() {
                    @Override
                    public void onFinished() {
                        ends.add("finished");
                        runner[0].stop();
                    }

                    @Override
                    public void onInterrupted() {
                        ends.add("interrupted");
                        runner[0].stop();
                    }
                }, steps)));
        return runner[0];
    }

    @Test
    public void stepsRunInOrderAndARejectedEventInterruptsTheFlow() {
        List<String> ends = new ArrayList<>();
        LinkedList<FlowStep> steps = new LinkedList<>();
        steps.add(step(FlowStep.ACCEPT));
        steps.add(step(FlowStep.SKIP, FlowStep.ACCEPT));
        FlowRunner runner = runner(steps, ends);
        AccessibilityEvent event = AccessibilityEvent.obtain();

        assertFalse(runner.dispatch(event));
        runner.start(1, null);
        assertTrue(runner.dispatch(event));
        assertFalse(runner.dispatch(event));
        assertTrue(runner.dispatch(event));
        assertEquals(Collections.singletonList("finished"), ends);
        // Stopped by the listener: later events reach no flow.
        assertFalse(runner.dispatch(event));

        ends.clear();
        steps = new LinkedList<>();
        steps.add(step(FlowStep.REJECT));
        runner = runner(steps, ends);
        runner.start(1, null);
        assertFalse(runner.dispatch(event));
        assertEquals(Collections.singletonList("interrupted"), ends);
    }
}
