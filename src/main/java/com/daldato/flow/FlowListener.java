package com.daldato.flow;

/**
 * Told how a flow ended: every step done, or broken by a step.
 */
public interface FlowListener {
    void onFinished();

    void onInterrupted();
}
