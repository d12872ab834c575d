package com.lorretra.river.batch;

import com.lorretra.river.data.PersistentObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the items of one batch in memory; their ids are what a batch action indexes.
 */
public class ItemContainer<S extends Comparable<S>, T extends PersistentObject<S>> {

	private List<T> items;

	public ItemContainer(List<T> items) {
		this.items = items;
	}

	public List<T> getItems() {
		return items;
	}

	public List<S> getIds() {
		List<S> ids = new ArrayList<>(items.size());
		for (T item : items) {
			ids.add(item.getId());
		}
		return ids;
	}
}
