/*
 * Indexes items held in an in-memory container, then queues follow-up jobs. The constructor hands
 * the same container to a session factory, so every session the parent action creates serves ids
 * and objects from it. After the parent's execute returns, subclasses name further keys, and each
 * becomes a new job of the subclass's action type on the indexer manager.
 */
package com.lorretra.river.batch;

import com.lorretra.river.actions.AbstractIndexAction;
import com.lorretra.river.actions.ActionType;
import com.lorretra.river.actions.IndexFeedback;
import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.data.ContentDelegator;
import com.lorretra.river.data.PersistentObject;
import com.lorretra.river.indexers.MatchBoxIndexerManager;

import java.util.List;

import org.elasticsearch.client.Client;

public abstract class AbstractBatchIndexAction<S extends Comparable<S>, T extends PersistentObject<S>> extends AbstractIndexAction<S, T, BatchSessionDelegator<S, T>, BatchSessionDelegatorFactory<S, T>> {
	
	private ItemContainer<S, T> itemContainer;
    private MatchBoxIndexerManager indexerManager;
	
	protected AbstractBatchIndexAction(int batchSize, 
        Class<T> clazz, ContentDelegator<S, T> contentDelegator, ItemContainer<S, T> itemContainer, MatchBoxIndexerManager indexerManager) {
		
        // The factory gets the same container, so sessions read the items this action later asks
        // for new keys.
        super(batchSize, clazz, contentDelegator, new BatchSessionDelegatorFactory<S, T>(itemContainer));

        this.itemContainer = itemContainer;
        this.indexerManager = indexerManager;
	}

    @Override
    protected abstract boolean deleteFirst();

    @Override
    public void execute(Client client, IndexJob indexJob, IndexFeedback feedback) {

		// The parent run comes first, so follow-up jobs are queued only after indexing returns; if
		// it throws, none are queued.
		super.execute(client, indexJob, feedback);

        List<BatchIndexKey> newActions = getNewActions(itemContainer);
        for (BatchIndexKey newAction : newActions) {
            indexerManager.addRequest(new IndexJob(getActionType(), newAction));
        }

    }

    /**
     * Called once per execute, after indexing; each returned key becomes exactly one queued job.
     */
    protected abstract List<BatchIndexKey> getNewActions(ItemContainer<S, T> itemContainer);
    protected abstract ActionType getActionType();

}
