/*
 * Incremental update that keeps the existing mapping; subclasses still supply getIdsToReindex to
 * pick which ids to reindex.
 */
package com.lorretra.river.actions;

import com.lorretra.river.data.ContentDelegator;
import com.lorretra.river.data.PersistentObject;
import com.lorretra.river.sessions.SessionDelegator;
import com.lorretra.river.sessions.SessionDelegatorFactory;

public abstract class UpdateIndexAction<S extends Comparable<S>, T extends PersistentObject<S>, D extends SessionDelegator<S,T>, F extends SessionDelegatorFactory<S,T,D>> extends AbstractIndexAction<S,T,D,F> {
    protected UpdateIndexAction(int batchSize, Class<T> clazz, ContentDelegator<S,T> contentDelegator, F sessionDelegatorFactory) {
        super(batchSize, clazz, contentDelegator, sessionDelegatorFactory);
    }

    /**
     * With no ids, the job is marked ignored and the index is left untouched.
     */
    protected boolean deleteFirst() {
        return false;
    }
}
