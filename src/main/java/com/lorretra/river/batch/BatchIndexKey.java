package com.lorretra.river.batch;

import com.lorretra.river.actions.IndexKey;

/**
 * Index name and type of a follow-up job that a batch action queues.
 */
public class BatchIndexKey extends IndexKey {

	public BatchIndexKey(String indexName, String indexType) {
		super(indexName, indexType);
	}
}
