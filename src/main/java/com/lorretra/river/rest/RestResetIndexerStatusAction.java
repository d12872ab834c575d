/*
 * Handles DELETE requests that remove FINISHED and FAILED feedback entries for the matching keys
 * and report how many each key lost. Key selection follows the status endpoint: neither segment
 * means all keys, a name alone filters by name, and both pick one key. Only keys already
 * registered are touched; no indexer is created.
 */
package com.lorretra.river.rest;

import com.lorretra.river.actions.IndexKey;
import com.lorretra.river.indexers.MatchBoxIndexerManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * Clear finished and failed statuses for indexing actions on existing matchbox indices
 */
public class RestResetIndexerStatusAction extends BaseRestHandler {

    /**
     * These must equal the placeholders in the registered paths, since request.param reads them by
     * name.
     */
    public static final String INDEX_NAME = "indexName";
    public static final String INDEX_TYPE = "indexType";

    private MatchBoxIndexerManager riverIndexingManager;

    @Inject
    public RestResetIndexerStatusAction(Settings settings, RestController controller, Client client, MatchBoxIndexerManager riverIndexingManager) {
        super(settings, controller, client);
        this.riverIndexingManager = riverIndexingManager;

        controller.registerHandler(RestRequest.Method.DELETE, "/_matchboxClearIndexerStatus", this);
        controller.registerHandler(RestRequest.Method.DELETE, "/_matchboxClearIndexerStatus/{indexName}", this);
        controller.registerHandler(RestRequest.Method.DELETE, "/_matchboxClearIndexerStatus/{indexName}/{indexType}", this);
    }

    @Override
    protected void handleRequest(final RestRequest request, final RestChannel channel, Client client) throws Exception {
        String indexName = request.hasParam(INDEX_NAME) ? request.param(INDEX_NAME) : null;
        String indexType = request.hasParam(INDEX_TYPE) ? request.param(INDEX_TYPE) : null;

        List<IndexKey> keys = riverIndexingManager.getMatchingKeys(indexName, indexType);
        // A HashMap does not keep the sorted key order, so the results array may list keys in any
        // order.
        Map<IndexKey, Integer> responseMap = new HashMap<IndexKey, Integer>();
        for (IndexKey key : keys) {
            // A key whose entries are all still running reports 0.
            responseMap.put(key, riverIndexingManager.clearStatus(key));
        }

        try {
            XContentBuilder builder = JsonXContent.contentBuilder();
            RestHelper.appendResponseMap(builder, responseMap);
            channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        } catch (IOException e) {
            // An IOException while building or sending turns into an error response on the same
            // channel.
            failed(channel, e);
        }
    }

    /**
     * If sending the error response also fails, the failure is only logged.
     */
    private void failed(RestChannel channel, Throwable e) {
        try {
            channel.sendResponse(new BytesRestResponse(channel, e));
        } catch (IOException e1) {
            logger.error("Failed to send failure response", e1);
        }
    }

}
