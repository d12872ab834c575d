/*
 * Handles POST requests that queue incremental update and delete jobs, either for one index and
 * type taken from the path or for every key the indexer manager matches. The reply is a JSON list
 * with one entry per submitted job, saying whether the manager accepted it. The constructor
 * registers the three URL shapes with the controller. handleRequest reads the optional path
 * parameters, submits jobs through addRequest and writes the feedback through RestHelper. failed
 * reports an error that happens while writing the reply.
 */
package com.lorretra.river.rest;

import com.lorretra.river.actions.ActionType;
import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.actions.IndexKey;
import com.lorretra.river.indexers.MatchBoxIndexerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.BytesRestResponse;
import org.elasticsearch.rest.RestChannel;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestStatus;

/**
 * Support for POST on /_matchBoxUpdateIndex,
 * optionally adding index and type as parameters
 */
public class RestUpdateIndexAction extends BaseRestHandler {

    private MatchBoxIndexerManager indexerManager;

    @Inject
    public RestUpdateIndexAction(Settings settings, RestController controller, Client client, MatchBoxIndexerManager indexerManager) {
        super(settings, controller, client);
        // Three routes let index and type each be left out; a missing path parameter becomes null
        // in handleRequest.
        controller.registerHandler(RestRequest.Method.POST, "/_matchBoxUpdateIndex", this);
        controller.registerHandler(RestRequest.Method.POST, "/_matchBoxUpdateIndex/{index}", this);
        controller.registerHandler(RestRequest.Method.POST, "/_matchBoxUpdateIndex/{index}/{type}", this);
        this.indexerManager = indexerManager;
    }

    @Override
    protected void handleRequest(final RestRequest restRequest, final RestChannel restChannel, final Client client) throws Exception {
        logger.debug("RestUpdateIndexAction.handleRequest called");
        String index = restRequest.hasParam("index") ? restRequest.param("index") : null;
        String type = restRequest.hasParam("type") ? restRequest.param("type") : null;

        List<IndexResponse> indexResponseList = new ArrayList<IndexResponse>();
        // A key is built straight from the path only when both parts are given, without asking the
        // manager whether it knows that key.
        if (index != null && type != null) {
            // Update and delete now
            addRequest(indexResponseList, new IndexKey(index, type), ActionType.INCREMENTAL_UPDATE);
            addRequest(indexResponseList, new IndexKey(index, type), ActionType.INCREMENTAL_DELETE);
        } else {
            // Update and delete now for all matching index and/or type
            List<IndexKey> matchingKeys = indexerManager.getMatchingKeys(index, type);
            // When nothing matches, no jobs are submitted and the reply is still 200 with an empty
            // feedback list.
            if (!matchingKeys.isEmpty()) {
                for (IndexKey matchingKey : matchingKeys) {
                    addRequest(indexResponseList, matchingKey, ActionType.INCREMENTAL_UPDATE);
                    addRequest(indexResponseList, matchingKey, ActionType.INCREMENTAL_DELETE);
                }
            }
        }

        try {
            XContentBuilder builder = JsonXContent.contentBuilder();
            RestHelper.appendFeedBackList(builder, indexResponseList);
            restChannel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        } catch (IOException e) {
            failed(restChannel, e);
        }
    }

    /**
     * Wraps the action and key in an IndexJob, submits it, and records the job together with the
     * manager's boolean answer, so a rejected job still appears in the reply instead of being
     * dropped.
     */
    private void addRequest(List<IndexResponse> indexResponseList, IndexKey matchingKey, ActionType actionType) {
        IndexJob indexerRequest = new IndexJob(actionType, matchingKey);
        boolean added = indexerManager.addRequest(indexerRequest);
        indexResponseList.add(new IndexResponse(indexerRequest, added));
    }

    /**
     * Sends the exception itself as the error reply; if even that send fails, the error is only
     * logged and not rethrown.
     */
    private void failed(RestChannel restChannel, Throwable e) {
        try {
            restChannel.sendResponse(new BytesRestResponse(restChannel, e));
        } catch (IOException e1) {
            logger.error("Failed to send failure response", e1);
        }
    }
}
