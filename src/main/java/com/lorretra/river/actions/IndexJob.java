/*
 * Pairs an action type with an index key; two jobs are equal only when both fields match and both
 * objects have exactly the same class.
 */
package com.lorretra.river.actions;

public class IndexJob {
    public final ActionType actionType;
    public final IndexKey indexKey;

    /**
     * The key lower-cases the index name, so jobs whose names differ only in case are equal.
     */
    public IndexJob(ActionType actionType, String indexName, String indexType) {
        this(actionType, new IndexKey(indexName, indexType));
    }

    public IndexJob(ActionType actionType, IndexKey indexKey) {
        this.actionType = actionType;
        this.indexKey = indexKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IndexJob that = (IndexJob) o;

        if (actionType != that.actionType) return false;
        if (!indexKey.equals(that.indexKey)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal jobs have the same hash.
        int result = actionType.hashCode();
        result = 31 * result + indexKey.hashCode();
        return result;
    }
}
