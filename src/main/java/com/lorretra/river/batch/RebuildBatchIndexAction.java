/*
 * Batch action that reindexes every id in the item container and marks follow-up jobs as full
 * rebuilds. It matches the append action except for that type and its protected constructor;
 * deleteFirst and getNewActions stay with subclasses.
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

public abstract class RebuildBatchIndexAction<S extends Comparable<S>, T extends PersistentObject<S>> extends AbstractBatchIndexAction<S, T> {
	
	
	protected RebuildBatchIndexAction(int batchSize, Class<T> clazz, ContentDelegator<S, T> contentDelegator, ItemContainer<S, T> itemContainer, MatchBoxIndexerManager indexerManager) {
        super(batchSize, clazz, contentDelegator, itemContainer, indexerManager);
	}

	/**
	 * In BatchSessionDelegator this is the container's id list, with class, client and job unused.
	 */
	@Override
	protected List<S> getIdsToReindex(Client client, IndexJob indexJob, BatchSessionDelegator<S, T> sessionDelegator) throws SessionException {
        return sessionDelegator.getAllIds(getClazz(), client, indexJob);
	}

    @Override
    protected ActionType getActionType() {
        return ActionType.FULL_REBUILD;
    }
}
