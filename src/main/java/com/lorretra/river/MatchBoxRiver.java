/*
 * Reads the river settings for index names, index types, a cron expression and action types, and
 * schedules one Quartz job for every index, type and action combination. Each job's data map
 * carries an IndexJob and the injected MatchBoxIndexerManager, and ScheduledIndexJob hands that
 * IndexJob to the manager each time the cron trigger fires. Jobs are only registered in the
 * constructor. None of them fires until start is called, and close removes them again.
 */
package com.lorretra.river;

import com.lorretra.river.actions.ActionType;
import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.indexers.MatchBoxIndexerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.river.AbstractRiverComponent;
import org.elasticsearch.river.River;
import org.elasticsearch.river.RiverName;
import org.elasticsearch.river.RiverSettings;
import org.quartz.CronScheduleBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchBoxRiver extends AbstractRiverComponent implements River {
	public static final Logger logger = LoggerFactory.getLogger(MatchBoxRiver.class);

	/**
	 * The node's shared default scheduler, obtained and filled with jobs in the constructor, then
	 * started by start. close shuts it down once no river has jobs left in it.
	 */
	private Scheduler scheduler = null;

	private final List<JobKey> jobKeys = new ArrayList<JobKey>();

	/**
	 * Keys looked up in the river settings map. CRON_TAB is also stored in each job's data map,
	 * while JOB and INDEXING_MANAGER are used only as job data map keys.
	 */
	public static final String INDEX_NAME = "indexName";
	public static final String INDEX_TYPE = "indexType";
	public static final String CRON_TAB = "cronTab";
	public static final String ACTION_TYPE = "actionType";
	public static final String JOB = "job";
	public static final String INDEXING_MANAGER = "indexingManager";

	@Inject
	@SuppressWarnings("unchecked")
	public MatchBoxRiver(final RiverName riverName, final RiverSettings settings, final MatchBoxIndexerManager matchBoxIndexerManager) {
		super(riverName, settings);

        Map<String, Object> settingsMap = settings.settings();

        List<String> indices = new ArrayList<String>();
        // A value that is an ArrayList becomes the list itself, and a single String becomes a
        // one-element list. Any other type, or a missing key, leaves the list empty, so the check
        // below throws.
        if (settingsMap.containsKey(INDEX_NAME)) {
        	Object o = settingsMap.get(INDEX_NAME);
        	if (indices.getClass().isInstance(o)) {
        		indices = indices.getClass().cast(o);
        	} else if (o instanceof String) {
        		indices.add(o.toString());
        	}
        }
        if (indices.isEmpty()) {
        	throw new MatchBoxRiverException("River parameter " + INDEX_NAME + " is missing. Add one or more index names.");
        }

        List<String> types = new ArrayList<String>();
        if (settingsMap.containsKey(INDEX_TYPE)) {
        	Object o = settingsMap.get(INDEX_TYPE);
        	if (indices.getClass().isInstance(o)) {
        		types = types.getClass().cast(o);
        	} else if (o instanceof String) {
        		types.add(o.toString());
        	}
        }
        if (types.isEmpty()) {
        	throw new MatchBoxRiverException("River parameter " + INDEX_TYPE + " is missing. Add one or more index types.");
        }

        CronScheduleBuilder cronScheduleBuilder = null;
        String cronTab = null;
        if (settingsMap.containsKey(CRON_TAB)) {
        	Object o = settingsMap.get(CRON_TAB);
        	if (o instanceof String) {
        		cronTab = (String)o;
        		// cronSchedule parses the expression here, so an invalid crontab makes
        		// construction fail with an unchecked Quartz exception.
        		cronScheduleBuilder = CronScheduleBuilder.cronSchedule(cronTab);
        	}
        }
        if (cronScheduleBuilder == null) {
        	throw new MatchBoxRiverException("River parameter " + CRON_TAB + " is missing. Add a valid crontab expression like \"0 0/5 * * * ?\" (every 5 minutes).");
        }

        List<String> actionTypeStrings = new ArrayList<String>();
        List<ActionType> actionTypes = new ArrayList<ActionType>();
        if (settingsMap.containsKey(ACTION_TYPE)) {
        	Object o = settingsMap.get(ACTION_TYPE);
           	// Names in a list go through valueOf without a catch, so an unknown name surfaces as
           	// IllegalArgumentException. Only a single-string value gets the MatchBoxRiverException
           	// that lists the allowed values.
           	if (actionTypeStrings.getClass().isInstance(o)) {
        		actionTypeStrings = actionTypeStrings.getClass().cast(o);
        		for (String actionTypeString: actionTypeStrings) {
        			actionTypes.add(ActionType.valueOf(actionTypeString));
        		}
        	} else if (o instanceof String) {
        		String actionTypeStr = (String)o;
        		try {
        			actionTypes.add(ActionType.valueOf(actionTypeStr));
        		} catch (IllegalArgumentException e) {
        			throw new MatchBoxRiverException("River parameter " + ACTION_TYPE + " is invalid. Choose one of "
        					+ Arrays.toString(ActionType.values()) + ".", e);
        		}
        	}
        }
        if (actionTypes.isEmpty()) {
        	throw new MatchBoxRiverException("River parameter " + ACTION_TYPE + " is missing. Add one or more values of "
        			+ Arrays.toString(ActionType.values()) + ".");
        }

		try {
            scheduler = StdSchedulerFactory.getDefaultScheduler();

            // Every combination gets its own job. For example, indices [a, b], types [t] and two
            // action types give 4 jobs, all on the same cron expression.
            for (String indexName: indices) {
            	for (String indexType: types) {
		            for (ActionType actionType: actionTypes) {
						IndexJob request = new IndexJob(actionType, indexName, indexType);

					    JobDataMap jobDataMap = new JobDataMap();
					    jobDataMap.put(JOB, request);
					    jobDataMap.put(CRON_TAB, cronTab);
					    jobDataMap.put(INDEXING_MANAGER, matchBoxIndexerManager);

					    // In Quartz the identity is (name, group). Here the name is the river name
					    // and the group comes from createJobName, so the combinations are told
					    // apart by their group strings.
					    JobDetail job = JobBuilder.newJob(ScheduledIndexJob.class)
					    		.withIdentity(riverName.name(), createJobName(indexName, indexType, actionType))
					    		.usingJobData(jobDataMap)
					    		.build();

					    // Each job gets its own trigger built from the shared cron builder. With
					    // do-nothing misfire handling, a missed firing is dropped and the trigger
					    // waits for its next scheduled time.
					    Trigger trigger = TriggerBuilder.newTrigger()
					    		.withSchedule(cronScheduleBuilder.withMisfireHandlingInstructionDoNothing())
					    		.build();

					    scheduler.scheduleJob(job, trigger);
					    jobKeys.add(job.getKey());
		            }
            	}
            }
        } catch (SchedulerException e) {
            logger.error(e.getMessage(), e);
        }
	}

	/**
	 * For index books, type doc and an action constant X, this returns books_doc_X.
	 */
	private String createJobName(String indexName, String indexType, ActionType actionType) {
		return indexName + "_" + indexType + "_" + actionType.name();
	}

	@Override
	public void start() {
        try {
			scheduler.start();
		} catch (SchedulerException e) {
			logger.error(e.getMessage(), e);
		}
	}

	@Override
	public void close() {
        try {
			// Other rivers in the node may still have jobs in the shared scheduler.
			scheduler.deleteJobs(jobKeys);
			if (scheduler.getJobKeys(GroupMatcher.anyJobGroup()).isEmpty()) {
				scheduler.shutdown();
			}
		} catch (SchedulerException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Quartz never runs two instances with the same job key at once, so one combination cannot
	 * overlap its own next firing. Different combinations can still run in parallel.
	 */
	@DisallowConcurrentExecution
	public static class ScheduledIndexJob implements Job {
		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			// Both values were put into the job's data map by the river constructor. This method
			// only queues the request with the manager, which does the indexing.
			JobDataMap mergedJobDataMap = context.getMergedJobDataMap();
			IndexJob indexJob = (IndexJob)mergedJobDataMap.get(JOB);
			MatchBoxIndexerManager indexerManager = (MatchBoxIndexerManager)mergedJobDataMap.get(INDEXING_MANAGER);

			indexerManager.addRequest(indexJob);
		}
	}
}
