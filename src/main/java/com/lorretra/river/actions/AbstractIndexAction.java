/*
 * Runs an index job in three stages: it fetches the ids to index in one session, prepares the
 * index and type, then loads the objects in batches and sends each batch as one bulk index
 * request. Subclasses choose the ids through getIdsToReindex and, through deleteFirst, whether the
 * existing mapping is dropped before reindexing. Progress and failures go into the shared
 * IndexFeedback as each bulk response returns. A SessionException resets the session delegator
 * and, like an IOException, ends the job with only a log entry.
 */
package com.lorretra.river.actions;

import com.lorretra.river.data.ContentDelegator;
import com.lorretra.river.data.PersistentObject;
import com.lorretra.river.sessions.SessionDelegator;
import com.lorretra.river.sessions.SessionDelegatorFactory;
import com.lorretra.river.sessions.SessionException;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.mapping.delete.DeleteMappingRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractIndexAction<S extends Comparable<S>, T extends PersistentObject<S>, D extends SessionDelegator<S,T>, F extends SessionDelegatorFactory<S,T,D>> implements IndexAction {
    public static final Logger logger = LoggerFactory.getLogger(AbstractIndexAction.class);

    /**
     * Number of ids loaded and sent per bulk request.
     */
    private int batchSize;
    private Class<T> clazz;
    private ContentDelegator<S,T> contentDelegator;
    private F sessionDelegatorFactory;

    protected AbstractIndexAction(int batchSize, Class<T> clazz, ContentDelegator<S,T> contentDelegator, F sessionDelegatorFactory) {
        this.batchSize = batchSize;
        this.clazz = clazz;
        this.contentDelegator = contentDelegator;
        this.sessionDelegatorFactory = sessionDelegatorFactory;
    }

    protected Class<T> getClazz() {
        return clazz;
    }

    /**
     * Called inside a session that execute closes right after the call; the list's size becomes
     * the feedback total.
     */
    protected abstract List<S> getIdsToReindex(Client client, IndexJob indexJob, D sessionDelegator) throws SessionException;
    /**
     * When true, an existing mapping for the type is deleted and recreated even if there are no
     * ids; when false, an empty id list marks the job as ignored.
     */
    protected abstract boolean deleteFirst();

    public void execute(Client client, IndexJob indexJob, final IndexFeedback feedback) {
        String indexName = indexJob.indexKey.indexName;
        String indexType = indexJob.indexKey.indexType;

        try {
            // One delegator serves the whole job; each session opened on it is closed in a finally
            // block, so a failed fetch or batch still closes it.
            D sessionDelegator = sessionDelegatorFactory.create();

            try {
                List<S> ids;

                try {
                    sessionDelegator.openSession();
                    ids = getIdsToReindex(client, indexJob, sessionDelegator);
                } finally {
                    sessionDelegator.closeSession();
                }

                // Called before the empty-id check, so an ignored update still has its counts and
                // start time reset.
                feedback.init(ids.size());

                boolean hasIndex = IndexTools.hasIndex(client , indexName);
                // The type is only asked about when the index exists, since it cannot exist
                // without it.
                boolean hasIndexAndType =  hasIndex && IndexTools.hasType(client, indexName, indexType);

                if (deleteFirst()) {
                    if (hasIndexAndType) {
                        client.admin().indices().deleteMapping(new DeleteMappingRequest(indexName).types(indexType)).actionGet();
                        // Marks the type as missing so the mapping is put again below.
                        hasIndexAndType = false;
                    }
                } else if (ids.isEmpty()) {
                    feedback.setIgnore(true); // just ignore this index
                    return;
                }

                if (!hasIndex) {
                    // A refused creation is only logged, and the job carries on.
                    CreateIndexResponse response = IndexTools.createEmptyIndex(client, indexName);

                    if (!response.isAcknowledged()) {
                        logger.error("Failed to create index " + indexName);
                    }
                }

                if (!hasIndexAndType) {
                    XContentBuilder indexMapping = contentDelegator.getMapping(indexType);

                    // A null mapping leaves the type without an explicit mapping from this code.
                    if (indexMapping != null) {
                        PutMappingResponse response = IndexTools.createMapping(client, indexName, indexType, indexMapping);

                        if (!response.isAcknowledged()) {
                            logger.error("Failed to create index mapping for " + indexName + "/" + indexType);
                        }
                    }
                }

                // Kept across batches, so the duplicate check also covers the last object of one
                // batch and the first object of the next.
                S previousID = null;

                for (int from = 0; ids != null && from < ids.size(); from += batchSize) {
                    try {
                        // With 250 ids and batchSize 100, the batches are [0,100), [100,200) and
                        // [200,250).
                        int to = Math.min(ids.size(), from + batchSize);

                        List<S> subList = ids.subList(from, to);

                        sessionDelegator.openSession();
                        List<T> objects = sessionDelegator.getObjects(clazz, subList);

                        // Sorting by id puts objects with the same id next to each other, which
                        // the previousID check relies on; ordering holds only within a batch.
                        Collections.sort(objects, new Comparator<T>() {
                            public int compare(T o1, T o2) {
                                return o1.getId().compareTo(o2.getId());
                            }
                        });

                        BulkRequestBuilder bulkRequest = client.prepareBulk();

                        for (T t : objects) {
                            try {
                                if (t.getId().equals(previousID)) {
                                    // skip duplicates of the same object
                                    continue;
                                }

                                previousID = t.getId();

                                XContentBuilder xContentBuilder = contentDelegator.getXContentBuilder(t);
                                IndexRequestBuilder indexRequestBuilder = client.prepareIndex(indexName, indexType, t.getId().toString()).setSource(xContentBuilder);
                                bulkRequest.add(indexRequestBuilder);
                            } catch (Exception e) {
                                // An object whose content cannot be built fails alone and is left
                                // out of the bulk request, while skipped duplicates count neither
                                // way.
                                feedback.incrementFailCount(1);
                                logger.error(e.getMessage(), e);
                            }
                        }

                        BulkResponse bulkResponse = null;
                        boolean hasFailures = false;

                        // An empty request is not sent, for example when every object in the batch
                        // failed or was a duplicate.
                        if (bulkRequest.numberOfActions() > 0) {
                            bulkResponse = bulkRequest.execute().actionGet();

                            // Each item is counted on its own, so one failed document does not
                            // mark the rest of the batch as failed.
                            for (BulkItemResponse response : bulkResponse.getItems()) {
                                if (response.isFailed()) {
                                    hasFailures = true;
                                    feedback.incrementFailCount(1);
                                } else {
                                    feedback.incrementSuccessCount(1);
                                }
                            }
                        }

                        if (hasFailures) {
                            // bulkResponse is set here, because hasFailures only becomes true
                            // after a request was sent.
                            logger.error(bulkResponse.buildFailureMessage());
                        }
                    } finally {
                        sessionDelegator.closeSession();
                    }
                }
            } catch (SessionException se) {
                // The reset happens before the outer catch logs and swallows the exception, so
                // execute does not pass it to its caller.
                sessionDelegator.reset();
                throw se;
            }
        } catch (SessionException | IOException e) {
            logger.error(e.getMessage(), e);
        }
    }
}
