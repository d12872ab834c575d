package com.lorretra.river.batch;

import com.lorretra.river.TestNode;
import com.lorretra.river.actions.ActionType;
import com.lorretra.river.actions.IndexFeedback;
import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.actions.IndexKey;
import com.lorretra.river.data.ContentDelegator;
import com.lorretra.river.data.PersistentObject;
import com.lorretra.river.indexers.MatchBoxIndexerManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/**
 * Batch actions index a container on a node and hand their follow-up keys to the node's indexer
 * manager.
 */
public class BatchIndexActionTest {

    static class Item implements PersistentObject<String> {
        private final String id;
        private final String text;

        Item(String id, String text) {
            this.id = id;
            this.text = text;
        }

        @Override
        public String getId() {
            return id;
        }
    }

    static class ItemContentDelegator implements ContentDelegator<String, Item> {
        @Override
        public XContentBuilder getXContentBuilder(Item item) throws IOException {
            return XContentFactory.jsonBuilder().startObject().field("text", item.text).endObject();
        }

        @Override
        public XContentBuilder getMapping(String typeName) {
            return null;
        }
    }

    private static List<BatchIndexKey> followUp(String indexName) {
        return Collections.singletonList(new BatchIndexKey(indexName, "item"));
    }

    private static void assertQueued(MatchBoxIndexerManager manager, String indexName, ActionType actionType) throws Exception {
        IndexFeedback queued = TestNode.await(() -> {
            List<IndexFeedback> status = manager.getStatus(new IndexKey(indexName, "item"));
            return status.isEmpty() ? null : status.get(0);
        });
        assertEquals(actionType, queued.getIndexJob().actionType);
    }

    private static long count(Client client) throws IOException {
        TestNode.refresh("batch");
        return client.prepareCount("batch").get().getCount();
    }

    @Test
    public void rebuildAndAppendIndexTheContainerAndQueueTheirFollowUpJobs() throws Exception {
        Client client = TestNode.get().client();
        MatchBoxIndexerManager manager = TestNode.indexerManager();
        IndexJob indexJob = new IndexJob(ActionType.FULL_REBUILD, new BatchIndexKey("batch", "item"));

        ItemContainer<String, Item> items = new ItemContainer<>(asList(new Item("a", "zebra"), new Item("b", "okapi"), new Item("c", "lion")));
        IndexFeedback feedback = new IndexFeedback(indexJob);
        new RebuildBatchIndexAction<String, Item>(2, Item.class, new ItemContentDelegator(), items, manager) {
            @Override
            protected boolean deleteFirst() {
                return true;
            }

            @Override
            protected List<BatchIndexKey> getNewActions(ItemContainer<String, Item> itemContainer) {
                return followUp("batch_rebuilt");
            }
        }.execute(client, indexJob, feedback);
        assertEquals(3, feedback.getSuccessCount());
        assertEquals(3, count(client));
        assertQueued(manager, "batch_rebuilt", ActionType.FULL_REBUILD);

        ItemContainer<String, Item> more = new ItemContainer<>(asList(new Item("d", "giraffe")));
        feedback = new IndexFeedback(indexJob);
        new AppendBatchIndexAction<String, Item>(2, Item.class, new ItemContentDelegator(), more, manager) {
            @Override
            protected boolean deleteFirst() {
                return false;
            }

            @Override
            protected List<BatchIndexKey> getNewActions(ItemContainer<String, Item> itemContainer) {
                return followUp("batch_appended");
            }
        }.execute(client, indexJob, feedback);
        assertEquals(1, feedback.getSuccessCount());
        assertEquals(4, count(client));
        assertQueued(manager, "batch_appended", ActionType.INCREMENTAL_UPDATE);
    }
}
