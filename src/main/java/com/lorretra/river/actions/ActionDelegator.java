/*
 * Supplies the action that runs a rebuild, update or delete job for a given index key; each lookup
 * may fail with a river exception.
 */
package com.lorretra.river.actions;

import com.lorretra.river.MatchBoxRiverException;

public interface ActionDelegator {
    public IndexAction getRebuildAction(IndexKey indexKey) throws MatchBoxRiverException;
    
    public IndexAction getUpdateAction(IndexKey indexKey) throws MatchBoxRiverException;
    
    public IndexAction getDeleteAction(IndexKey indexKey) throws MatchBoxRiverException;
}
