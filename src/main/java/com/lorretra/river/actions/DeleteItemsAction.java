/*
 * Removes documents from an index by id. Subclasses choose the ids in one session, and the ids are
 * then sent as delete requests in bulk batches of batchSize. No objects are loaded, so no session
 * is open while the batches are sent. Counts go to the IndexFeedback once per batch. A
 * SessionException resets the delegator and is logged, not thrown.
 */
package com.lorretra.river.actions;

import com.lorretra.river.data.PersistentObject;
import com.lorretra.river.sessions.SessionDelegator;
import com.lorretra.river.sessions.SessionDelegatorFactory;
import com.lorretra.river.sessions.SessionException;

import java.util.List;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeleteItemsAction<S extends Comparable<S>, T extends PersistentObject<S>, D extends SessionDelegator<S,T>, F extends SessionDelegatorFactory<S,T,D>> implements IndexAction {
    public static final Logger logger = LoggerFactory.getLogger(AbstractIndexAction.class);

    private int batchSize;
    private F sessionDelegatorFactory;

    /**
     * Runs inside a session that execute closes straight after the call.
     */
    protected abstract List<S> getIdsToDelete(Client client, IndexJob indexJob, D sessionDelegator) throws SessionException;

    protected DeleteItemsAction(int batchSize, F sessionDelegatorFactory) {
        this.batchSize = batchSize;
        this.sessionDelegatorFactory = sessionDelegatorFactory;
    }

    public void execute(Client client, IndexJob indexJob, final IndexFeedback feedback) {
        String indexName = indexJob.indexKey.indexName;
        String indexType = indexJob.indexKey.indexType;

        try {
            D sessionDelegator = sessionDelegatorFactory.create();

            try {
                List<S> ids;

                try {
                    sessionDelegator.openSession();
                    ids = getIdsToDelete(client, indexJob, sessionDelegator);
                } finally {
                    sessionDelegator.closeSession();
                }

                // Checked before init, so an ignored job keeps a total of 0 and the times set when
                // its feedback was built.
                if (ids.isEmpty()) {
                    feedback.setIgnore(true);
                    return;
                }

                feedback.init(ids.size());

                BulkRequestBuilder bulkRequest = client.prepareBulk();

                // Number of requests in the current batch that has not been sent yet; it is reset
                // to zero after each flush.
                int addedCount = 0;

                for (S id : ids) {
                    try {
                        bulkRequest.add(client.prepareDelete(indexName, indexType, id.toString()));
                        addedCount++;

                        // With batchSize 3 and 7 ids, batches are sent after the 3rd and 6th ids,
                        // and the last id goes in the final flush below.
                        if (addedCount == batchSize) {
                            BulkResponse bulkResponse = bulkRequest.execute().actionGet();

                            // Any failed item counts the whole batch of addedCount as failed,
                            // unlike the per-item counting in AbstractIndexAction.
                            if (bulkResponse.hasFailures()) {
                                logger.error(bulkResponse.buildFailureMessage());
                                feedback.incrementFailCount(addedCount);
                            } else {
                                feedback.incrementSuccessCount(addedCount);
                            }

                            addedCount = 0;
                            bulkRequest = client.prepareBulk();
                        }
                    } catch (Exception e) {
                        // If the failing call was the flush itself, its whole batch counts as
                        // failed and a new batch starts; otherwise only this id fails.
                        if (addedCount == batchSize) {
                            feedback.incrementFailCount(addedCount);
                            addedCount = 0;
                            bulkRequest = client.prepareBulk();
                        } else {
                            feedback.incrementFailCount(1);
                        }
                        logger.error(e.getMessage(), e);
                    }
                }

                // Sends the remainder that did not fill a batch.
                if (addedCount > 0) {
                    BulkResponse bulkResponse = bulkRequest.execute().actionGet();

                    if (bulkResponse.hasFailures()) {
                        feedback.incrementFailCount(addedCount);
                        logger.error(bulkResponse.buildFailureMessage());
                    } else {
                        feedback.incrementSuccessCount(addedCount);
                    }
                }
            } catch (SessionException se) {
                // The reset happens before the outer catch logs the exception, so execute does not
                // pass it to its caller.
                sessionDelegator.reset();
                throw se;
            }
        } catch (SessionException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
