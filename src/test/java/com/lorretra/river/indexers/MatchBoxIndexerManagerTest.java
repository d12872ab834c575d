/*
 * Drives a MatchBoxIndexerManager whose delegator ignores the key and the action type. It hands
 * out the next action from a queue that the test fills, so each test decides how each job ends:
 * finish, fail, ignore, or block until a latch is released. The setting
 * matchboxRiver.statusList.max caps each key's status log at 2 entries. Jobs run apart from the
 * test thread, so the tests poll the log through TestNode.await instead of reading it once.
 */
package com.lorretra.river.indexers;

import com.lorretra.river.actions.ActionDelegator;
import com.lorretra.river.actions.ActionType;
import com.lorretra.river.actions.IndexAction;
import com.lorretra.river.actions.IndexFeedback;
import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.actions.IndexKey;
import com.lorretra.river.TestNode;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;

import org.elasticsearch.common.settings.ImmutableSettings;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs run through actions that the test hands out in order, whatever the job asks for.
 */
public class MatchBoxIndexerManagerTest {

    /**
     * A concurrent deque, because jobs poll it while the test fills it. An empty deque makes poll
     * return null.
     */
    private final Deque<IndexAction> actions = new ConcurrentLinkedDeque<>();
    /**
     * Counting it down lets a blocked job end. Every test that queues block must count it down, or
     * that job keeps running.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private final ActionDelegator delegator = new ActionDelegator() {
        public IndexAction getRebuildAction(IndexKey indexKey) {
            return actions.poll();
        }

        public IndexAction getUpdateAction(IndexKey indexKey) {
            return actions.poll();
        }

        public IndexAction getDeleteAction(IndexKey indexKey) {
            return actions.poll();
        }
    };

    /**
     * The first argument is null, and each key's status log keeps at most 2 entries.
     */
    private final MatchBoxIndexerManager manager = new MatchBoxIndexerManager(null,
            ImmutableSettings.settingsBuilder().put("matchboxRiver.statusList.max", 2).build(), delegator);
    private final IndexKey key = new IndexKey("index", "type");

    /**
     * A total of 1 with one success, so the feedback reaches FINISHED.
     */
    private final IndexAction finish = (client, job, feedback) -> {
        feedback.init(1);
        feedback.incrementSuccessCount(1);
    };
    private final IndexAction fail = (client, job, feedback) -> feedback.setErrorMessage("broken");
    /**
     * An ignored job leaves no entry in the log, as the log test shows.
     */
    private final IndexAction ignore = (client, job, feedback) -> feedback.setIgnore(true);
    /**
     * A total of 2 with no counts keeps the state INDEXING until the latch is released. An
     * interrupt just ends the wait.
     */
    private final IndexAction block = (client, job, feedback) -> {
        feedback.init(2);
        try {
            release.await();
        } catch (InterruptedException ignored) {
        }
    };

    /**
     * addRequest reports whether the manager accepted the job.
     */
    private boolean add(ActionType actionType) {
        return manager.addRequest(new IndexJob(actionType, key));
    }

    /**
     * The action types in the key's log, once its newest entry is in the given state.
     */
    private List<ActionType> logOnceLastIs(IndexFeedback.State state) throws Exception {
        return TestNode.await(() -> {
            List<IndexFeedback> log = manager.getStatus(key);
            // The log is oldest first, so its last entry is the newest job.
            if (log.isEmpty() || log.get(log.size() - 1).getState() != state) {
                return null;
            }
            List<ActionType> types = new ArrayList<>();
            for (IndexFeedback feedback : log) {
                types.add(feedback.getIndexJob().actionType);
            }
            return types;
        });
    }

    @Test
    public void anEqualJobIsRefusedWhileQueuedOrRunningAndAcceptedAfter() throws Exception {
        actions.addAll(asList(block, finish, finish));
        assertTrue(add(ActionType.FULL_REBUILD));
        // Waits until the blocked rebuild is running before adding more.
        logOnceLastIs(IndexFeedback.State.INDEXING);
        // While the rebuild runs, an equal job is refused. An update is accepted, and once it is
        // queued a second update is refused.
        assertFalse(add(ActionType.FULL_REBUILD));
        assertTrue(add(ActionType.INCREMENTAL_UPDATE));
        assertFalse(add(ActionType.INCREMENTAL_UPDATE));
        release.countDown();
        // After release, the blocked rebuild ends and the queued update finishes. Adding a rebuild
        // is retried until it is accepted.
        assertTrue(TestNode.await(() -> add(ActionType.FULL_REBUILD) ? true : null));
    }

    @Test
    public void theLogDropsItsOldestAtTheCapLosesIgnoredJobsAndClearsOnlyEndedOnes() throws Exception {
        // Trace: the rebuild finishes, the update is ignored and leaves no entry, and the delete
        // fails. The log is then [FULL_REBUILD, INCREMENTAL_DELETE].
        actions.addAll(asList(finish, ignore, fail, block));
        add(ActionType.FULL_REBUILD);
        add(ActionType.INCREMENTAL_UPDATE);
        add(ActionType.INCREMENTAL_DELETE);
        assertEquals(asList(ActionType.FULL_REBUILD, ActionType.INCREMENTAL_DELETE), logOnceLastIs(IndexFeedback.State.FAILED));
        add(ActionType.FULL_REBUILD);
        // The new rebuild blocks and pushes out the oldest entry at the cap, giving
        // [INCREMENTAL_DELETE, FULL_REBUILD].
        assertEquals(asList(ActionType.INCREMENTAL_DELETE, ActionType.FULL_REBUILD), logOnceLastIs(IndexFeedback.State.INDEXING));
        // Only the failed delete has ended, so one entry is cleared and the running rebuild stays.
        assertEquals(1, manager.clearStatus(key));
        assertEquals(IndexFeedback.State.INDEXING, manager.getStatus(key).get(0).getState());
        assertEquals(1, manager.getStatus(key).size());
        // Lets the blocked rebuild end so it does not outlive the test.
        release.countDown();
    }

    @Test
    public void matchingKeysByNameByTypeByBothAndByNeither() {
        for (int i = 0; i < 3; i++) {
            actions.add(finish);
        }
        IndexKey ax = new IndexKey("a", "x");
        IndexKey ay = new IndexKey("a", "y");
        IndexKey bx = new IndexKey("b", "x");
        // Keys are added as b/x, a/y, a/x, yet the results come back ordered by name and then by
        // type. A null argument matches any value.
        for (IndexKey indexKey : asList(bx, ay, ax)) {
            manager.addRequest(new IndexJob(ActionType.FULL_REBUILD, indexKey));
        }
        assertEquals(asList(ax, ay), manager.getMatchingKeys("a", null));
        assertEquals(asList(ax, bx), manager.getMatchingKeys(null, "x"));
        assertEquals(asList(ay), manager.getMatchingKeys("a", "y"));
        // No key has both name b and type y, so the list is empty.
        assertEquals(asList(), manager.getMatchingKeys("b", "y"));
        assertEquals(asList(ax, ay, bx), manager.getMatchingKeys(null, null));
    }
}
