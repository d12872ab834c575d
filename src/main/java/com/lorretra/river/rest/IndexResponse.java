/*
 * Pairs a job offered to an indexer with whether it was accepted, for the rebuild endpoint's JSON
 * reply.
 */
package com.lorretra.river.rest;

import com.lorretra.river.actions.IndexJob;

public class IndexResponse {

    public final IndexJob indexJob;
    public final boolean jobAdded;

    public IndexResponse(IndexJob indexJob, boolean jobAdded) {
        this.indexJob = indexJob;
        this.jobAdded = jobAdded;
    }

}
