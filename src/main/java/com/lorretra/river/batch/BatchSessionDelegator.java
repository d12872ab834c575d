/*
 * Session over an in-memory item container. The constructor maps the container's items by id once,
 * getObjects reads that map, and getAllIds asks the container on each call. Opening, closing and
 * reset do nothing, as no connection backs the session.
 */
package com.lorretra.river.batch;

import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.data.PersistentObject;
import com.lorretra.river.sessions.SessionDelegator;
import com.lorretra.river.sessions.SessionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;

public class BatchSessionDelegator<S extends Comparable<S>, T extends PersistentObject<S>> implements SessionDelegator<S, T> {
	
	private ItemContainer<S, T> itemContainer;
    private Map<S, T> itemMap;

	public BatchSessionDelegator(ItemContainer<S, T> itemContainer) {
        this.itemContainer = itemContainer;

        // A later item with a duplicate id replaces the earlier one, and items added to the
        // container after construction are absent from the map.
        this.itemMap = new HashMap<>();
        for (T item : itemContainer.getItems()) {
            itemMap.put(item.getId(), item);
        }
	}

	@Override
	public void openSession() throws SessionException {
	}

	@Override
	public void closeSession() throws SessionException {
	}

	@Override
	public void reset() {
	}

    @Override
    public List<T> getObjects(Class<T> clazz, List<S> ids) throws SessionException {
        List<T> objects = new ArrayList<>(ids.size());

        for (S id : ids) {
            // An id with no item adds null, so the result has one entry per requested id, in
            // request order.
            objects.add(itemMap.get(id));
        }

        return objects;
    }

	@Override
	public List<S> getAllIds(Class<T> clazz, Client client, IndexJob indexJob) throws SessionException {
		// Class, client and job are ignored.
		return itemContainer.getIds();
	}


}
