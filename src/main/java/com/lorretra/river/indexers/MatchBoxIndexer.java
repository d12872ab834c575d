/*
 * Runs indexing jobs for one key one at a time on a single background thread, fed through a queue
 * that rejects duplicates. addIndexJob enqueues a job and wakes the thread. The thread peeks at
 * the head job, appends a new IndexFeedback to a bounded log, and dispatches the job to an action
 * from ActionDelegator. Only then does it remove the job, so a job equal to the running one is
 * refused until it ends. start must be called before queued jobs run, and stop sets a flag and
 * wakes the thread so it leaves its loop.
 */
package com.lorretra.river.indexers;

import com.lorretra.river.actions.ActionDelegator;
import com.lorretra.river.actions.IndexFeedback;
import com.lorretra.river.actions.IndexJob;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchBoxIndexer {

    private Logger logger = LoggerFactory.getLogger(MatchBoxIndexer.class);

    /**
     * Holds the pending jobs, with the running job kept at the head; its monitor guards it and is
     * also the wait/notify signal between callers and the processor thread.
     */
    private final UniqueLinkedList<IndexJob> indexJobs = new UniqueLinkedList<IndexJob>();

    private final ProcessorThread processorThread = new ProcessorThread();
    /**
     * Recent feedback entries, oldest first; its monitor guards it because REST calls read and
     * clear it while the processor thread appends and removes entries.
     */
    private final LinkedList<IndexFeedback> feedbackLog = new LinkedList<IndexFeedback>();

    private Client client;
    private int maxIndexLogSize;
    private ActionDelegator actionDelegator;

    public MatchBoxIndexer(Client client, int maxIndexLogSize, ActionDelegator actionDelegator) {
        this.client = client;
        this.maxIndexLogSize = maxIndexLogSize;
        this.actionDelegator = actionDelegator;
    }

    /**
     * Returns false when an equal job is already queued or still running, leaving the queue
     * unchanged; notify wakes the one processor thread that may be waiting on the list.
     */
    public boolean addIndexJob(IndexJob indexJob) {
        synchronized (indexJobs) {
            if (indexJobs.offer(indexJob)) {
                indexJobs.notify();
                return true;
            }
        }
        return false;
    }

    public void start() {
        processorThread.start();
    }

    /**
     * The flag is cleared before the notify, so the woken thread sees it false after wait and
     * exits; a job already executing finishes first.
     */
    public void stop() {
        processorThread.shutDown();
        synchronized (indexJobs) {
            indexJobs.notify();
        }
    }

    /**
     * Entries are copied under the lock, so callers get a snapshot while the processor thread
     * keeps updating the live feedback objects.
     */
    public List<IndexFeedback> getFeedbackLog() {
        List<IndexFeedback> results = new ArrayList<IndexFeedback>();
        synchronized (feedbackLog) {
            for (IndexFeedback status : feedbackLog) {
                results.add(status.copy());
            }
        }
        return results;
    }

    /**
     * Only FINISHED and FAILED entries are removed; others stay. For example, a log of [FINISHED,
     * running, FAILED] returns 2 and keeps the running entry.
     */
    public int clearFeedbackLog() {
        int count = 0;
        synchronized (feedbackLog) {
            Iterator<IndexFeedback> iterator = feedbackLog.iterator();
            while (iterator.hasNext()) {
                IndexFeedback next = iterator.next();
                switch (next.getState()) {
                    case FINISHED:
                    case FAILED: {
                        count++;
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        return count;
    }

    private final class ProcessorThread extends Thread {
        
        /**
         * Read and written only through the synchronized accessors, because stop is called from a
         * different thread than the loop.
         */
        private boolean run = true;

        public synchronized boolean isRun() {
            return run;
        }

        public synchronized void shutDown() {
            run = false;
        }

        public void run() {
            while (isRun()) {
                IndexJob indexJob;
                synchronized (indexJobs) {
                    //Take the next available job from the list; the flag is read under the lock,
                    //so a stop that came before this point is not missed
                    while (indexJobs.isEmpty() && isRun()) {
                        try {
                            indexJobs.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // Peek rather than poll keeps the job in the unique list while it runs, so an
                    // equal job offered meanwhile is rejected.
                    indexJob = indexJobs.peek();
                }
                if (indexJob != null) {

                    try {
                        //Add new feedback for the indexing job
                        final IndexFeedback feedback = new IndexFeedback(indexJob);
                        synchronized (feedbackLog) {
                            // At the cap the oldest entry is dropped before appending; with a cap
                            // of 50 and 50 entries, the 51st job pushes out the first.
                            if (feedbackLog.size() == maxIndexLogSize)
                                feedbackLog.poll();
                            feedbackLog.offer(feedback);
                        }
                        try {
                            //Execute the request
                            executeRequest(indexJob, feedback);
                            // An action can mark its feedback as ignore, and the entry is then
                            // taken out of the log.
                            if (feedback.isIgnore()) {
                                synchronized (feedbackLog) {
                                    feedbackLog.remove(feedback);
                                }
                            }
                        } catch (RuntimeException e) {
                            // The failure shows in the job's status as FAILED, with its message.
                            feedback.setErrorMessage(e.toString());
                            throw e;
                        } finally {
                            //Remove the job from the list
                            synchronized (indexJobs) {
                                indexJobs.poll();
                            }
                        }
                    } catch (Exception anything) {
                        // Logging and continuing keeps one failing job from ending the processor
                        // thread.
                        logger.error(anything.getMessage(), anything);
                    }
                }
            }
        }

        /**
         * The action comes from the delegator by the job's index key and action type; an action
         * type not listed here runs nothing.
         */
        public void executeRequest(IndexJob indexJob, IndexFeedback indexFeedback) {
            switch (indexJob.actionType) {
                case FULL_REBUILD:
                    actionDelegator.getRebuildAction(indexJob.indexKey).execute(client, indexJob, indexFeedback);
                    break;
                case INCREMENTAL_UPDATE:
                    actionDelegator.getUpdateAction(indexJob.indexKey).execute(client, indexJob, indexFeedback);
                    break;
                case INCREMENTAL_DELETE:
                    actionDelegator.getDeleteAction(indexJob.indexKey).execute(client, indexJob, indexFeedback);
            }
        }

    }

}
