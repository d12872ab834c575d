/*
 * Holds the progress of one index job: the total, the success and failure counts, and the start
 * and last-update timestamps, all updated by an action as it works. The methods that change state,
 * and copy, synchronize on the instance, so a copy is a consistent snapshot. State, progress,
 * throughput and ETA are all derived from the counts and the two timestamps.
 */
package com.lorretra.river.actions;

public class IndexFeedback {
    public enum State {SCHEDULED, FINISHED, INDEXING, FAILED};

    private IndexJob indexJob;

    private int successCount;
    private int failCount;
    private int total;
    private long startTime;
    /**
     * Time of the last count change; throughput is measured between startTime and this time.
     */
    private long currentTime;

    private String errorMessage;
    private boolean ignore = false;

    /**
     * The snapshot does not carry ignore, which starts false in the copy.
     */
    public synchronized IndexFeedback copy() {
        return new IndexFeedback(indexJob, successCount, failCount, total, startTime, currentTime, errorMessage);
    }

    /**
     * Restarts the counts and the clock, so time spent fetching ids before this call is left out
     * of throughput.
     */
    public synchronized void init(int total) {
        successCount = 0;
        failCount = 0;
        this.total = total;

        startTime = System.currentTimeMillis();
        currentTime = startTime;
    }

    public IndexFeedback(IndexJob indexJob) {
        this.indexJob = indexJob;

        startTime = System.currentTimeMillis();
        currentTime = startTime;
    }

    public synchronized void incrementSuccessCount(int value) {
        successCount += value;
        currentTime = System.currentTimeMillis();
    }

    public synchronized void incrementFailCount(int value) {
        failCount += value;
        currentTime = System.currentTimeMillis();
    }

    public synchronized void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public IndexJob getIndexJob() {
        return indexJob;
    }

    private IndexFeedback(IndexJob indexJob, int successCount, int failCount, int total, long startTime, long currentTime, String errorMessage) {
        this.indexJob = indexJob;
        this.successCount = successCount;
        this.failCount = failCount;
        this.total = total;
        this.startTime = startTime;
        this.currentTime = currentTime;

        this.errorMessage = errorMessage;
    }

    public synchronized boolean isIgnore() {
        return ignore;
    }

    public synchronized void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * FAILED takes priority over everything else; a total of 0 reads as SCHEDULED even after
     * init(0); otherwise the state is FINISHED once successes plus failures reach the total.
     */
    public State getState() {
        return errorMessage != null ? State.FAILED :
               (total == 0

                       ? State.SCHEDULED
                       : (successCount + failCount >= total ? State.FINISHED : State.INDEXING));
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public int getTotal() {
        return total;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    /**
     * Returns an absolute time in milliseconds, or 0 when no pace is known. Example: 200 successes
     * in 10000 ms give 0.02 per ms, and with 800 items left the ETA is currentTime plus 40000.
     */
    public long getETA() {
        if (getState() == State.FINISHED) {
            return currentTime;
        }
        else {
            double pace = getThroughputPerMillisecond();
            int todo = total - failCount - successCount;
            long eta = 0L;
            if (pace > 0 && todo > 0) {
                eta = currentTime + (long)(todo / pace);
            }

            return eta;
        }
    }

    public double getThroughputPerSecond() {
        return getThroughputPerMillisecond() * 1000;
    }

    public double getThroughputPerMillisecond() {
        long timePassed = currentTime - startTime;
        double pace = 0;

        // Only successes count, so a run with nothing but failures has a pace of 0 and an ETA of
        // 0.
        if (timePassed > 0 && successCount > 0) {
            pace = (double)successCount / timePassed;
        }
        return pace;
    }

    public double getProgress() {
        return total > 0 ? (double)(successCount + failCount) / total : 0;
    }
}
