/*
 * Runs a rebuild and then an append batch action with Book items against index "batch" on the
 * shared test node. After each it checks the feedback's success count, the index's document count,
 * and the follow-up job the action queued on the node's indexer manager. The append runs after the
 * rebuild in the same test, so its expected count of four relies on the three books the rebuild
 * left in the index.
 */
package com.lorretra.river.batch;

import com.lorretra.river.Book;
import com.lorretra.river.TestNode;
import com.lorretra.river.actions.ActionType;
import com.lorretra.river.actions.IndexFeedback;
import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.actions.IndexKey;
import com.lorretra.river.indexers.MatchBoxIndexerManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.Client;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/**
 * Batch actions index a container on a node and hand their follow-up keys to the node's indexer
 * manager.
 */
public class BatchIndexActionTest {

    /**
     * One follow-up key with the given index name and type "item".
     */
    private static List<BatchIndexKey> followUp(String indexName) {
        return Collections.singletonList(new BatchIndexKey(indexName, "item"));
    }

    private static void assertQueued(MatchBoxIndexerManager manager, String indexName, ActionType actionType) throws Exception {
        // The queued job may not yet show in the manager's status list when execute returns, so
        // the list is polled until it has an entry.
        IndexFeedback queued = TestNode.await(() -> {
            List<IndexFeedback> status = manager.getStatus(new IndexKey(indexName, "item"));
            return status.isEmpty() ? null : status.get(0);
        });
        assertEquals(actionType, queued.getIndexJob().actionType);
    }

    private static long count(Client client) throws IOException {
        // Without a refresh, documents just indexed may not yet be visible to the count.
        TestNode.refresh("batch");
        return client.prepareCount("batch").get().getCount();
    }

    @Test
    public void rebuildAndAppendIndexTheContainerAndQueueTheirFollowUpJobs() throws Exception {
        Client client = TestNode.get().client();
        MatchBoxIndexerManager manager = TestNode.indexerManager();
        IndexJob indexJob = new IndexJob(ActionType.FULL_REBUILD, new BatchIndexKey("batch", "item"));

        ItemContainer<Long, Book> items = new ItemContainer<>(asList(new Book(1L, "Zebra"), new Book(2L, "Okapi"), new Book(3L, "Lion")));
        IndexFeedback feedback = new IndexFeedback(indexJob);
        // A batch size of 2 for three books means the container cannot go in as a single batch.
        // deleteFirst returns true here and false for the append below.
        new RebuildBatchIndexAction<Long, Book>(2, Book.class, new Book.BookContentDelegator(), items, manager) {
            @Override
            protected boolean deleteFirst() {
                return true;
            }

            @Override
            protected List<BatchIndexKey> getNewActions(ItemContainer<Long, Book> itemContainer) {
                return followUp("batch_rebuilt");
            }
        }.execute(client, indexJob, feedback);
        assertEquals(3, feedback.getSuccessCount());
        // Exactly the three books, ids 1 to 3, must be in the index.
        assertEquals(3, count(client));
        // A rebuild queues its follow-up key as FULL_REBUILD.
        assertQueued(manager, "batch_rebuilt", ActionType.FULL_REBUILD);

        ItemContainer<Long, Book> more = new ItemContainer<>(asList(new Book(4L, "Giraffe")));
        feedback = new IndexFeedback(indexJob);
        new AppendBatchIndexAction<Long, Book>(2, Book.class, new Book.BookContentDelegator(), more, manager) {
            @Override
            protected boolean deleteFirst() {
                return false;
            }

            @Override
            protected List<BatchIndexKey> getNewActions(ItemContainer<Long, Book> itemContainer) {
                return followUp("batch_appended");
            }
        }.execute(client, indexJob, feedback);
        assertEquals(1, feedback.getSuccessCount());
        // The append adds book 4 to the three already indexed, giving four.
        assertEquals(4, count(client));
        // An append queues its follow-up key as INCREMENTAL_UPDATE.
        assertQueued(manager, "batch_appended", ActionType.INCREMENTAL_UPDATE);
    }
}
