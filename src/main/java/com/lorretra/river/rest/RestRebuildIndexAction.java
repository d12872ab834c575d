/*
 * Handles POST requests that queue FULL_REBUILD jobs. With both index and type, a job is made for
 * that key directly, which creates and starts an indexer if the key is new. With fewer parameters,
 * jobs go only to keys already registered. The reply lists every offered job and whether it was
 * accepted.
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
 * Rebuild an existing Matchbox index
 */
public class RestRebuildIndexAction extends BaseRestHandler {

    private MatchBoxIndexerManager indexerManager;

    @Inject
    public RestRebuildIndexAction(Settings settings, Client client, RestController controller, MatchBoxIndexerManager indexerManager) {
        super(settings, controller, client);
        this.indexerManager = indexerManager;

        controller.registerHandler(RestRequest.Method.POST, "/_matchBoxRebuildIndex", this);
        controller.registerHandler(RestRequest.Method.POST, "/_matchBoxRebuildIndex/{index}", this);
        controller.registerHandler(RestRequest.Method.POST, "/_matchBoxRebuildIndex/{index}/{type}", this);
    }

    @Override
    protected void handleRequest(final RestRequest request, final RestChannel channel, final Client client) throws Exception {
        logger.debug("RestRebuildIndexAction.handleRequest called");
        String index = request.hasParam("index") ? request.param("index") : null;
        String type = request.hasParam("type") ? request.param("type") : null;
        List<IndexResponse> indexResponseList = new ArrayList<IndexResponse>();
        // Only this path can register a new key; the other path works from keys the manager
        // already knows.
        if (index != null && type != null) {
            IndexJob indexerRequest = new IndexJob(ActionType.FULL_REBUILD, index, type);
            // False when the key's indexer already holds an equal job.
            boolean added = indexerManager.addRequest(indexerRequest);
            indexResponseList.add(new IndexResponse(indexerRequest, added));
        } else {
            // With no parameters every known key is rebuilt; when nothing matches, the reply has
            // an empty offeredRequests array.
            List<IndexKey> matchingKeys = indexerManager.getMatchingKeys(index, type);
            if (!matchingKeys.isEmpty()) {
                for (IndexKey matchingKey : matchingKeys) {
                    IndexJob indexerRequest = new IndexJob(ActionType.FULL_REBUILD, matchingKey);
                    boolean added = indexerManager.addRequest(indexerRequest);
                    indexResponseList.add(new IndexResponse(indexerRequest, added));
                }
            }
        }

        try {
            XContentBuilder builder = JsonXContent.contentBuilder();
            // The reply is {"offeredRequests": [...]} with one request/accepted object per job.
            RestHelper.appendFeedBackList(builder, indexResponseList);
            channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        } catch (IOException e) {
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
