/*
 * Kinds of index job: full rebuild, incremental update, incremental delete.
 */
package com.lorretra.river.actions;

public enum ActionType {
    FULL_REBUILD,
    INCREMENTAL_UPDATE,
    INCREMENTAL_DELETE
}
