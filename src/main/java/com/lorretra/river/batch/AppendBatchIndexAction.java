/*
 * Batch action that reindexes every id in the item container and marks follow-up jobs as
 * incremental updates. Whether the index is cleared first, and which keys follow, are left to
 * subclasses through deleteFirst and getNewActions.
 */
package com.lorretra.river.batch;

import com.lorretra.river.actions.ActionType;
import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.data.ContentDelegator;
import com.lorretra.river.data.PersistentObject;
import com.lorretra.river.indexers.MatchBoxIndexerManager;
import com.lorretra.river.sessions.SessionException;

import java.util.List;

import org.elasticsearch.client.Client;

public abstract class AppendBatchIndexAction<S extends Comparable<S>, T extends PersistentObject<S>> extends AbstractBatchIndexAction<S, T> {
	
	public AppendBatchIndexAction(int batchSize, 
        Class<T> clazz, ContentDelegator<S, T> contentDelegator, ItemContainer<S, T> itemContainer, MatchBoxIndexerManager indexerManager) {
		
        super(batchSize, clazz, contentDelegator, itemContainer, indexerManager);
	}

	/**
	 * In BatchSessionDelegator this is the container's id list, so the client and job are not
	 * used.
	 */
	@Override
	protected List<S> getIdsToReindex(Client client, IndexJob indexJob, BatchSessionDelegator<S, T> sessionDelegator) throws SessionException {
        return sessionDelegator.getAllIds(getClazz(), client, indexJob);
	}

    /**
     * Follow-up jobs queued by the parent's execute carry this type.
     */
    @Override
    protected ActionType getActionType() {
        return ActionType.INCREMENTAL_UPDATE;
    }
}
