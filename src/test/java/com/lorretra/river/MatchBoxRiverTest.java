/*
 * Builds MatchBoxRiver instances from map settings and checks two things. First, a river with
 * missing or invalid settings fails when it is constructed. Second, each combination of index
 * name, type and action becomes one job in Quartz's default scheduler, named after the river and
 * grouped as name_type_action. All rivers in a test share one manager. Each test closes its rivers
 * in a finally block, so their jobs leave the scheduler that the whole JVM shares.
 */
package com.lorretra.river;

import com.lorretra.river.indexers.MatchBoxIndexerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.river.RiverName;
import org.elasticsearch.river.RiverSettings;
import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MatchBoxRiverTest {

    /**
     * Built with nulls for its first and third arguments, so these tests exercise only validation
     * and scheduling.
     */
    private final MatchBoxIndexerManager manager = new MatchBoxIndexerManager(null, ImmutableSettings.EMPTY, null);

    /**
     * Lists come from the river's JSON settings as ArrayLists.
     */
    private static ArrayList<String> list(String... values) {
        return new ArrayList<>(asList(values));
    }

    /**
     * Arguments alternate key and value: ("indexName", "a", "indexType", "t") gives {indexName=a,
     * indexType=t}. The river name becomes the Quartz job name.
     */
    private MatchBoxRiver river(String name, Object... keysAndValues) {
        Map<String, Object> settings = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            settings.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new MatchBoxRiver(new RiverName("matchbox", name), new RiverSettings(ImmutableSettings.EMPTY, settings), manager);
    }

    private String failure(Class<? extends RuntimeException> type, Object... keysAndValues) {
        // assertThrows accepts the given type or a subtype and returns the thrown exception, whose
        // message is then checked.
        return assertThrows(type, () -> river("failing", keysAndValues)).getMessage();
    }

    @Test
    public void settingsThatAreMissingOrInvalidFail() {
        String cron = "0 0/5 * * * ?";
        assertTrue(failure(MatchBoxRiverException.class, "indexType", "t", "cronTab", cron, "actionType", "FULL_REBUILD")
                .contains("indexName is missing"));
        assertTrue(failure(MatchBoxRiverException.class, "indexName", "i", "cronTab", cron, "actionType", "FULL_REBUILD")
                .contains("indexType is missing"));
        // A malformed cron expression may surface as any RuntimeException, as long as its message
        // quotes the expression.
        assertTrue(failure(RuntimeException.class, "indexName", "i", "indexType", "t", "cronTab", "every minute", "actionType", "FULL_REBUILD")
                .contains("every minute"));
        assertTrue(failure(MatchBoxRiverException.class, "indexName", "i", "indexType", "t", "cronTab", cron, "actionType", "REFRESH")
                .contains("actionType is invalid"));
        // An unknown value inside a list fails with IllegalArgumentException naming that value,
        // unlike a single invalid value, which gives MatchBoxRiverException.
        assertTrue(failure(IllegalArgumentException.class, "indexName", "i", "indexType", "t", "cronTab", cron, "actionType", list("FULL_REBUILD", "REFRESH"))
                .contains("REFRESH"));
    }

    @Test
    public void schedulesOneJobForEachIndexTypeAndAction() throws Exception {
        // Two names times one type times two actions should give four jobs.
        MatchBoxRiver river = river("combinations", "indexName", list("a", "b"), "indexType", "t", "cronTab", "0 0/5 * * * ?",
                "actionType", list("FULL_REBUILD", "INCREMENTAL_UPDATE"));
        try {
            Set<String> groups = new HashSet<>();
            // The default scheduler may hold jobs of other rivers, so only jobs named after this
            // river are counted.
            for (JobKey jobKey : StdSchedulerFactory.getDefaultScheduler().getJobKeys(GroupMatcher.anyJobGroup())) {
                if (jobKey.getName().equals("combinations")) {
                    groups.add(jobKey.getGroup());
                }
            }
            assertEquals(new HashSet<>(asList("a_t_FULL_REBUILD", "a_t_INCREMENTAL_UPDATE", "b_t_FULL_REBUILD", "b_t_INCREMENTAL_UPDATE")), groups);
        } finally {
            // Closing in finally removes this river's jobs even when the assertion fails.
            river.close();
        }
    }

    @Test
    public void closingOneRiverLeavesTheOtherRiversJobsScheduled() throws Exception {
        MatchBoxRiver first = river("first", "indexName", "a", "indexType", "t", "cronTab", "0 0/5 * * * ?", "actionType", "FULL_REBUILD");
        MatchBoxRiver second = river("second", "indexName", "b", "indexType", "t", "cronTab", "0 0/5 * * * ?", "actionType", "FULL_REBUILD");
        Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
        try {
            first.close();
            // Closing one river must leave the shared scheduler running and remove only that
            // river's own job.
            assertFalse(scheduler.isShutdown());
            assertFalse(scheduler.checkExists(new JobKey("first", "a_t_FULL_REBUILD")));
            assertTrue(scheduler.checkExists(new JobKey("second", "b_t_FULL_REBUILD")));
        } finally {
            second.close();
        }
    }
}
