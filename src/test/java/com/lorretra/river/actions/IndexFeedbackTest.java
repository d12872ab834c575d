/*
 * Checks how IndexFeedback derives its state, progress and ETA from the total given to init and
 * the success and fail counts.
 */
package com.lorretra.river.actions;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IndexFeedbackTest {

    private final IndexFeedback feedback = new IndexFeedback(new IndexJob(ActionType.FULL_REBUILD, "index", "type"));

    @Test
    public void stateAndProgressFollowTheCountsAndAnErrorFails() {
        assertEquals(IndexFeedback.State.SCHEDULED, feedback.getState());
        // With a total of 80, 30 successes and 10 failures are 40 done, so progress is 0.5 and the
        // state is INDEXING. Failures count toward progress, and 40 more successes reach 80 and
        // FINISHED.
        feedback.init(80);
        feedback.incrementSuccessCount(30);
        feedback.incrementFailCount(10);
        assertEquals(IndexFeedback.State.INDEXING, feedback.getState());
        assertEquals(0.5, feedback.getProgress(), 0.0);
        feedback.incrementSuccessCount(40);
        assertEquals(IndexFeedback.State.FINISHED, feedback.getState());
        // An error message turns even a finished job into FAILED.
        feedback.setErrorMessage("broken");
        assertEquals(IndexFeedback.State.FAILED, feedback.getState());
    }

    @Test
    public void etaOnlyWithAKnownPace() throws InterruptedException {
        feedback.init(10);
        feedback.incrementFailCount(2);
        // With only failures counted, the ETA is 0. After some successes it lies ahead of the
        // current time, and once all 10 are done it equals the current time.
        assertEquals(0, feedback.getETA());
        // Lets some time pass after init before the first success is counted.
        Thread.sleep(5);
        feedback.incrementSuccessCount(3);
        assertTrue(feedback.getETA() > feedback.getCurrentTime());
        feedback.incrementSuccessCount(5);
        assertEquals(feedback.getCurrentTime(), feedback.getETA());
    }
}
