/*
 * Creates a new batch session over one shared item container on each create call, so each session
 * builds its id map from the items the container holds at that moment.
 */
package com.lorretra.river.batch;

import com.lorretra.river.data.PersistentObject;
import com.lorretra.river.sessions.SessionDelegatorFactory;

public class BatchSessionDelegatorFactory<S extends Comparable<S>, T extends PersistentObject<S>> implements SessionDelegatorFactory<S, T, BatchSessionDelegator<S, T>> {
	
	private ItemContainer<S, T> itemContainer;

	public BatchSessionDelegatorFactory(ItemContainer<S, T> itemContainer) {
		this.itemContainer = itemContainer;
	}

	@Override
	public BatchSessionDelegator<S, T> create() {
		return new BatchSessionDelegator<>(itemContainer);
	}
}
