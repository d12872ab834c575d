/*
 * Static helpers that write indexing requests, acceptance results, clear counts and progress
 * statuses into an XContentBuilder as JSON. Each method writes one complete object, so callers put
 * it after a field name or inside an array. appendFeedBack and appendIndexingStatus nest the
 * object from appendRequest under a "request" field.
 */
package com.lorretra.river.rest;

import com.lorretra.river.actions.IndexFeedback;
import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.actions.IndexKey;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.xcontent.XContentBuilder;

public class RestHelper {

    /**
     * Writes {indexName, indexType, actionType}, with the action type as its enum name.
     */
    public static void appendRequest(XContentBuilder builder, IndexJob indexJob) throws IOException {
        builder.startObject()
                .field("indexName", indexJob.indexKey.indexName)
                .field("indexType", indexJob.indexKey.indexType)
                .field("actionType", indexJob.actionType.name());
        builder.endObject();
    }

    /**
     * Writes {"results": [{indexName, indexType, clearedStates}, ...]}; entries follow the map's
     * key iteration order.
     */
    public static void appendResponseMap(XContentBuilder builder, Map<IndexKey, Integer> responseMap) throws IOException {
        {
            builder.startObject();

            // A field name with no value, followed by startArray, makes the array that field's
            // value.
            builder.field("results");
            {
                builder.startArray();

                for (IndexKey indexKey : responseMap.keySet()) {
                    int count = responseMap.get(indexKey);
                    builder.startObject();
                    builder.field("indexName", indexKey.indexName);
                    builder.field("indexType", indexKey.indexType);
                    builder.field("clearedStates", count);
                    builder.endObject();
                }

                builder.endArray();
            }

            builder.endObject();
        }
    }

    public static void appendFeedBack(XContentBuilder builder, IndexResponse indexResponse) throws IOException {
        builder.startObject();
        // Same pattern: the object appendRequest writes becomes the value of "request".
        builder.field("request");
        appendRequest(builder, indexResponse.indexJob);
        builder.field("accepted", indexResponse.jobAdded);
        builder.endObject();
    }

    public static void appendFeedBackList(XContentBuilder builder, List<IndexResponse> indexResponseList) throws IOException {
        builder.startObject();
        builder.field("offeredRequests");
        builder.startArray();
        for (IndexResponse indexResponse : indexResponseList) {
            appendFeedBack(builder, indexResponse);
        }
        builder.endArray();
        builder.endObject();
    }

    /**
     * Writes one feedback entry; "error" appears only when a message exists, and times use the
     * caller's date format.
     */
    public static void appendIndexingStatus(SimpleDateFormat dateFormat, DecimalFormat decimalFormat, XContentBuilder builder, IndexFeedback indexFeedback) throws IOException {
        builder.startObject();

        builder.field("request");
        appendRequest(builder, indexFeedback.getIndexJob());

        builder.field("state", indexFeedback.getState().name());

        if (indexFeedback.getErrorMessage() != null) {
            builder.field("error", indexFeedback.getErrorMessage());
        }

        builder.field("total", indexFeedback.getTotal());
        builder.field("successCount", indexFeedback.getSuccessCount());
        builder.field("failCount", indexFeedback.getFailCount());
        builder.field("started", dateFormat.format(indexFeedback.getStartTime()));
        // An end or estimate is written only once a positive total is known; unfinished jobs get
        // "eta" as a date when positive, or "undefined".
        if (indexFeedback.getTotal() > 0) {
            if (indexFeedback.getState() == IndexFeedback.State.FINISHED) {
                builder.field("ended", dateFormat.format(indexFeedback.getCurrentTime()));
            } else {
                long eta = indexFeedback.getETA();
                builder.field("eta", eta > 0L ? dateFormat.format(eta) : "undefined");
            }
        }
        // Progress is scaled by 100; with a pattern of 0.##, 0.4567 becomes "45.67%".
        builder.field("progress", decimalFormat.format(indexFeedback.getProgress() * 100.0) + "%");
        builder.field("throughput", decimalFormat.format(indexFeedback.getThroughputPerSecond()) + " items/sec");

        builder.endObject();
    }

}
