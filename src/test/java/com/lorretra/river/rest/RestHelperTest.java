/*
 * Writes an IndexFeedback through RestHelper.appendIndexingStatus into JSON and parses it back
 * into a map. The test then checks which fields appear, and with what values, as the job moves
 * through its states.
 */
package com.lorretra.river.rest;

import com.lorretra.river.actions.ActionType;
import com.lorretra.river.actions.IndexFeedback;
import com.lorretra.river.actions.IndexJob;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RestHelperTest {

    private static Map<String, Object> status(IndexFeedback feedback) throws IOException {
        XContentBuilder builder = JsonXContent.contentBuilder();
        // A year-only date pattern and up to two decimals. The test checks no dates, only percent
        // text and field presence.
        RestHelper.appendIndexingStatus(new SimpleDateFormat("yyyy"), new DecimalFormat("0.##"), builder, feedback);
        return JsonXContent.jsonXContent.createParser(builder.bytes()).map();
    }

    @Test
    public void errorOnlyWithAMessageEndedWhenFinishedAndEtaUndefinedWithoutAPace() throws IOException {
        IndexFeedback feedback = new IndexFeedback(new IndexJob(ActionType.INCREMENTAL_UPDATE, "index", "type"));
        // With a total of 4 and one failure, progress is 25%, because failures count. With no
        // success there is no pace, so eta reads "undefined".
        feedback.init(4);
        feedback.incrementFailCount(1);
        Map<String, Object> indexing = status(feedback);
        assertFalse(indexing.containsKey("error"));
        assertFalse(indexing.containsKey("ended"));
        assertEquals("undefined", indexing.get("eta"));
        assertEquals("25%", indexing.get("progress"));

        // Three successes bring the job to 4 of 4: the state is FINISHED, "ended" appears and
        // "eta" is left out.
        feedback.incrementSuccessCount(3);
        Map<String, Object> finished = status(feedback);
        assertEquals("FINISHED", finished.get("state"));
        assertTrue(finished.containsKey("ended"));
        assertFalse(finished.containsKey("eta"));

        // An error message turns the finished job into FAILED and shows up as "error".
        feedback.setErrorMessage("broken");
        Map<String, Object> failed = status(feedback);
        assertEquals("FAILED", failed.get("state"));
        assertEquals("broken", failed.get("error"));
    }
}
