/*
 * Handles GET requests for indexer status with optional name and type path segments. Missing
 * segments become null, so the manager's key matching selects all keys, keys with that name, or
 * one exact key. Each matching key's feedback copies are gathered and written as {"states":
 * [...]}.
 */
package com.lorretra.river.rest;

import com.lorretra.river.actions.IndexFeedback;
import com.lorretra.river.actions.IndexKey;
import com.lorretra.river.indexers.MatchBoxIndexerManager;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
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
 * Retrieve statuses for indexing actions on existing matchbox indices
 */
public class RestIndexerStatusAction extends BaseRestHandler {

    /**
     * These must equal the placeholders in the registered paths, since request.param reads them by
     * name.
     */
    public static final String INDEX_NAME = "indexName";
    public static final String INDEX_TYPE = "indexType";

    private MatchBoxIndexerManager riverIndexingManager;

    @Inject
    public RestIndexerStatusAction(Settings settings, Client client, RestController controller, MatchBoxIndexerManager riverIndexingManager) {
        super(settings, controller, client);
        this.riverIndexingManager = riverIndexingManager;

        controller.registerHandler(RestRequest.Method.GET, "/_matchboxIndexerStatus", this);
        controller.registerHandler(RestRequest.Method.GET, "/_matchboxIndexerStatus/{indexName}", this);
        controller.registerHandler(RestRequest.Method.GET, "/_matchboxIndexerStatus/{indexName}/{indexType}", this);
    }

    @Override
    protected void handleRequest(final RestRequest request, final RestChannel channel, Client client) throws Exception {
        // Null here widens the key selection in getMatchingKeys.
        String indexName = request.hasParam(INDEX_NAME) ? request.param(INDEX_NAME) : null;
        String indexType = request.hasParam(INDEX_TYPE) ? request.param(INDEX_TYPE) : null;
        List<IndexFeedback> indexingStatuses = new ArrayList<IndexFeedback>();

        // Keys come sorted, so the states are grouped by key in that order, oldest first within
        // each key.
        List<IndexKey> keys = riverIndexingManager.getMatchingKeys(indexName, indexType);
        for (IndexKey key : keys) {
            indexingStatuses.addAll(riverIndexingManager.getStatus(key));
        }

        try {
            // The formatters hold mutable state, so each request builds its own instead of sharing
            // them.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy-HH:mm:ss:SSS");
            DecimalFormat decimalFormat = new DecimalFormat("0.##");

            XContentBuilder builder = JsonXContent.contentBuilder();
            {
                builder.startObject();

                builder.field("states");
                {
                    builder.startArray();
                    for (IndexFeedback indexingState : indexingStatuses) {
                        RestHelper.appendIndexingStatus(dateFormat, decimalFormat, builder, indexingState);
                    }
                    builder.endArray();
                }

                builder.endObject();
            }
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
