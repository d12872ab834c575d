package com.lorretra.river.actions;

import org.jetbrains.annotations.NotNull;

/**
 * Orders keys by index name first and then by type.
 */
public class IndexKey implements Comparable<IndexKey> {
    public final String indexName;
    public final String indexType;

    public IndexKey(String indexName, String indexType) {
        // The index name is lowercased so that keys differing only in case are equal. A null name
        // throws here.
        this.indexName = indexName.toLowerCase();
        // The type keeps its case and must not be null, because equals and hashCode dereference
        // it.
        this.indexType = indexType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A BatchIndexKey equals the IndexKey of the same name and type, so its jobs join that
        // key's indexer and show in its status.
        if (!(o instanceof IndexKey)) return false;

        IndexKey indexKey = (IndexKey) o;

        if (!indexName.equals(indexKey.indexName)) return false;
        if (!indexType.equals(indexKey.indexType)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = indexName.hashCode();
        result = 31 * result + indexType.hashCode();
        return result;
    }

    public int compareTo(@NotNull IndexKey o) {
        int result = indexName.compareTo(o.indexName);
        return result == 0 ? indexType.compareTo(o.indexType) : result;
    }
}
