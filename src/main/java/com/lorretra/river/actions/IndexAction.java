/*
 * The single entry point every action implements: run one job on a client and report progress into
 * the feedback.
 */
package com.lorretra.river.actions;

import org.elasticsearch.client.Client;

public interface IndexAction {
    public void execute(Client client, IndexJob indexJob, IndexFeedback feedback);
}
