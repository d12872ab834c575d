/*
 * Runs the files river end to end against a shared test node, reaching it only over HTTP. Files
 * are written into the node's documents folder and a job is started through a REST endpoint or a
 * river definition. The job status endpoint is polled until the expected entries have ended, and
 * the search results are then checked. The status list for a key grows with each job, so later
 * checks wait for a larger count and read entries by their position in that list.
 */
package com.lorretra.river.sessions.files;

import com.lorretra.river.TestNode;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The files river as a node runs it: the plug-in found on the class path, its jobs started through
 * the REST endpoints and rivers, and their results read back over HTTP.
 */
@SuppressWarnings("unchecked")
public class FilesRiverTest {

    private static File documents;

    /**
     * Runs once before the tests in this class; documents is the folder that the files/doc key
     * indexes.
     */
    @BeforeClass
    public static void startNode() throws IOException {
        TestNode.get();
        documents = TestNode.documents();
    }

    /**
     * The key's status entries once there are count of them and all of them have ended.
     */
    private static List<Map<String, Object>> ended(String key, int count) throws Exception {
        // The check returns null while any entry is not yet FINISHED or FAILED, or while the count
        // still differs, and returns the entry list once both hold.
        return TestNode.await(() -> {
            List<Map<String, Object>> states = (List<Map<String, Object>>) TestNode.http("GET", "/_matchboxIndexerStatus/" + key, null).get("states");
            for (Map<String, Object> state : states) {
                if (!asList("FINISHED", "FAILED").contains(state.get("state"))) {
                    return null;
                }
            }
            // For example, after the update endpoint is called the list must reach 3 entries (the
            // rebuild, the update and the delete) before it is returned.
            return states.size() == count ? states : null;
        });
    }

    private static void assertJob(Map<String, Object> state, String actionType, int total) {
        assertEquals(actionType, ((Map<String, Object>) state.get("request")).get("actionType"));
        assertEquals("FINISHED", state.get("state"));
        // Requiring successCount to equal total means no item in the job failed.
        assertEquals(total, state.get("total"));
        assertEquals(total, state.get("successCount"));
    }

    private static List<Map<String, Object>> search(String query) throws IOException {
        // Refreshing first makes documents indexed just before the query visible to it; size=50
        // lets every hit come back in a single page.
        TestNode.refresh("files");
        Map<String, Object> hits = (Map<String, Object>) TestNode.http("GET", "/files/doc/_search?size=50&q=" + query, null).get("hits");
        return (List<Map<String, Object>>) hits.get("hits");
    }

    @Test
    public void rebuildUpdateAndClearStatusThroughTheEndpoints() throws Exception {
        File alpha = TestNode.write(documents, "alpha.txt", "alpha zebra");
        File beta = TestNode.write(documents, "beta.csv", "beta;zebra");
        TestNode.write(documents, "sub/gamma.txt", "gamma zebra");

        TestNode.http("POST", "/_matchBoxRebuildIndex/files/doc", null);
        // The rebuild indexes all three files, including sub/gamma.txt in the subfolder.
        assertJob(ended("files/doc", 1).get(0), "FULL_REBUILD", 3);
        assertEquals(3, search("zebra").size());

        TestNode.write(documents, "alpha.txt", "alpha okapi");
        // Moves alpha's modification time a minute ahead so the update sees it as changed even
        // when the rewrite falls in the same timestamp tick as the rebuild.
        alpha.setLastModified(System.currentTimeMillis() + 60000);
        TestNode.write(documents, "delta.txt", "delta zebra");
        // Removing beta is what gives the INCREMENTAL_DELETE job its total of 1, while alpha and
        // delta give the update its total of 2.
        assertTrue(beta.delete());

        TestNode.http("POST", "/_matchBoxUpdateIndex/files/doc", null);
        List<Map<String, Object>> states = ended("files/doc", 3);
        // Index 0 is still the earlier FULL_REBUILD entry, so the two new jobs sit at indexes 1
        // and 2.
        assertJob(states.get(1), "INCREMENTAL_UPDATE", 2);
        assertJob(states.get(2), "INCREMENTAL_DELETE", 1);
        Set<Object> fileNames = new HashSet<>();
        for (Map<String, Object> hit : search("*")) {
            fileNames.add(((Map<String, Object>) hit.get("_source")).get("fileName"));
        }
        // fileName holds the bare name, so the nested file appears as gamma.txt and not
        // sub/gamma.txt.
        assertEquals(new HashSet<Object>(asList("alpha.txt", "gamma.txt", "delta.txt")), fileNames);
        assertEquals(1, search("okapi").size());

        Map<String, Object> cleared = TestNode.http("DELETE", "/_matchboxClearIndexerStatus/files/doc", null);
        // All three status entries for the key are cleared, and the next status read then shows
        // none.
        assertEquals(3, ((List<Map<String, Object>>) cleared.get("results")).get(0).get("clearedStates"));
        assertTrue(((List<?>) TestNode.http("GET", "/_matchboxIndexerStatus/files/doc", null).get("states")).isEmpty());
    }

    @Test
    public void riverQueuesAJobForItsKeyEverySecondAndAFailedJobShowsItsError() throws Exception {
        // With the seconds field first, "* * * * * ?" fires every second; the index name unset has
        // no folder configured, so each queued job should fail.
        TestNode.http("PUT", "/_river/every_second/_meta",
                "{\"type\": \"matchbox\", \"indexName\": \"unset\", \"indexType\": \"doc\", \"cronTab\": \"* * * * * ?\", \"actionType\": \"FULL_REBUILD\"}");
        try {
            Map<String, Object> state = TestNode.await(() -> {
                List<Map<String, Object>> states = (List<Map<String, Object>>) TestNode.http("GET", "/_matchboxIndexerStatus/unset/doc", null).get("states");
                // Entries still in SCHEDULED are skipped, so the first entry is returned only once
                // its job has run.
                return states.isEmpty() || "SCHEDULED".equals(states.get(0).get("state")) ? null : states.get(0);
            });
            assertEquals("FULL_REBUILD", ((Map<String, Object>) state.get("request")).get("actionType"));
            // No folder is set for this key in lorretra.properties.
            assertEquals("FAILED", state.get("state"));
            assertTrue((String) state.get("error"), ((String) state.get("error")).contains("unset.doc.folder"));
        } finally {
            // Deleting the river in finally stops it queuing a job every second after this test,
            // including when an assertion fails.
            TestNode.http("DELETE", "/_river/every_second", null);
        }
    }

    private static String riverError(String river, String settings) throws Exception {
        // The settings are spliced after the fixed index and type fields, so the caller passes
        // JSON members without braces.
        TestNode.http("PUT", "/_river/" + river + "/_meta", "{\"type\": \"matchbox\", \"indexName\": \"files\", \"indexType\": \"doc\", " + settings + "}");
        return TestNode.await(() -> {
            Map<String, Object> source = (Map<String, Object>) TestNode.http("GET", "/_river/" + river + "/_status", null).get("_source");
            // The status document may not exist yet, so a missing _source counts as not ready.
            return source == null ? null : (String) source.get("error");
        });
    }

    @Test
    public void riversWithBadSettingsReportTheirErrors() throws Exception {
        String error = riverError("no_cron", "\"actionType\": \"FULL_REBUILD\"");
        assertTrue(error, error.contains("River parameter cronTab is missing"));
        // The cron expression here is valid, so the reported error can come only from the REFRESH
        // action type.
        error = riverError("bad_action", "\"cronTab\": \"0 0/5 * * * ?\", \"actionType\": \"REFRESH\"");
        assertTrue(error, error.contains("River parameter actionType is invalid"));
    }
}
