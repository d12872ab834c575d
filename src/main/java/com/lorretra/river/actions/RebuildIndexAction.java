/*
 * Full rebuild: every id the session delegator knows for the class is reindexed, and the type's
 * mapping is deleted and recreated first.
 */
package com.lorretra.river.actions;

import com.lorretra.river.data.ContentDelegator;
import com.lorretra.river.data.PersistentObject;
import com.lorretra.river.sessions.SessionDelegator;
import com.lorretra.river.sessions.SessionDelegatorFactory;
import com.lorretra.river.sessions.SessionException;

import java.util.List;

import org.elasticsearch.client.Client;

public abstract class RebuildIndexAction<S extends Comparable<S>, T extends PersistentObject<S>, D extends SessionDelegator<S,T>, F extends SessionDelegatorFactory<S,T,D>> extends AbstractIndexAction<S,T,D,F> {
    public RebuildIndexAction(int batchSize, Class<T> clazz, ContentDelegator<S,T> contentDelegator, F sessionDelegatorFactory) {
        super(batchSize, clazz, contentDelegator, sessionDelegatorFactory);
    }

    /**
     * Returns all ids of the mapped class, fetched in the session that execute opened.
     */
    protected List<S> getIdsToReindex(Client client, IndexJob indexJob, D sessionDelegator) throws SessionException {
        return sessionDelegator.getAllIds(getClazz(), client, indexJob);
    }

    /**
     * This also means an empty source still has its type mapping deleted and recreated instead of
     * being ignored.
     */
    protected boolean deleteFirst() {
        return true;
    }
}
