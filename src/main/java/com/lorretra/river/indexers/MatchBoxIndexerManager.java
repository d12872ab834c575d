/*
 * Keeps one MatchBoxIndexer per IndexKey, created and started on the first request for that key.
 * Jobs for the same key therefore run in sequence, while different keys run on separate threads.
 * The map is guarded by its own monitor; each call copies the indexer reference out under the lock
 * and then calls it unlocked. Indexers are never removed or stopped here, so a key stays known
 * once used.
 */
package com.lorretra.river.indexers;

import com.lorretra.river.actions.ActionDelegator;
import com.lorretra.river.actions.IndexFeedback;
import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.actions.IndexKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;

public class MatchBoxIndexerManager {

    private Client client;
    private int maxIndexLogSize;

    private final Map<IndexKey, MatchBoxIndexer> riverIndexerMap = new HashMap<IndexKey, MatchBoxIndexer>();
    private ActionDelegator actionDelegator;

    @Inject
    public MatchBoxIndexerManager(Client client, Settings settings, ActionDelegator actionDelegator) {
        this.client = client;
        // Every indexer created here shares this feedback log cap, read from
        // matchboxRiver.statusList.max with a default of 50.
        this.maxIndexLogSize = settings.getAsInt("matchboxRiver.statusList.max", 50);
        this.actionDelegator = actionDelegator;
    }

    /**
     * Returns whether the job was queued; false means the key's indexer already holds an equal
     * job.
     */
    public boolean addRequest(IndexJob indexJob) {
        MatchBoxIndexer riverIndexer;
        synchronized (riverIndexerMap) {
            if (!riverIndexerMap.containsKey(indexJob.indexKey)) {
                riverIndexer = new MatchBoxIndexer(client, maxIndexLogSize, actionDelegator);
                riverIndexerMap.put(indexJob.indexKey, riverIndexer);

                // Starting while the map lock is held means each indexer's thread is started
                // exactly once, at creation.
                riverIndexer.start();
            } else {
                riverIndexer = riverIndexerMap.get(indexJob.indexKey);
            }
        }
        return riverIndexer.addIndexJob(indexJob);
    }

    public List<IndexFeedback> getStatus(IndexKey indexKey) {
        MatchBoxIndexer riverIndexer;
        synchronized (riverIndexerMap) {
            riverIndexer = riverIndexerMap.get(indexKey);
        }
        // An unknown key yields an empty list, not null.
        return riverIndexer == null ?
                Collections.<IndexFeedback>emptyList() : riverIndexer.getFeedbackLog();
    }

    public int clearStatus(IndexKey indexKey) {
        MatchBoxIndexer riverIndexer;
        synchronized (riverIndexerMap) {
            riverIndexer = riverIndexerMap.get(indexKey);
        }
        // Unknown keys report zero cleared entries.
        return riverIndexer != null ? riverIndexer.clearFeedbackLog() : 0;
    }

    /**
     * With both name and type, returns that key only if registered; with just a name or just a
     * type, returns all known keys matching it; with neither, all keys. For example, name "shop"
     * with no type gives shop/order and shop/product, sorted.
     */
    public List<IndexKey> getMatchingKeys(String name, String type) {

        if (name == null || type == null) {
            // Selection by name, by type or over all keys
            List<IndexKey> keys;
            synchronized (riverIndexerMap) {
                // The key set is copied under the lock so the filtering below runs without holding
                // it.
                keys = new ArrayList<IndexKey>(riverIndexerMap.keySet());
            }
            List<IndexKey> results = new ArrayList<IndexKey>();
            if (name != null) {
                for (IndexKey key : keys) {
                    if (key.indexName.equals(name)) {
                        results.add(key);
                    }
                }
            } else if (type != null) {
                for (IndexKey key : keys) {
                    if (key.indexType.equals(type)) {
                        results.add(key);
                    }
                }
            } else {
                results.addAll(keys);
            }
            Collections.sort(results);
            return results;
        } else {
            // A freshly built key finds the map entry through IndexKey's equals and hashCode.
            IndexKey key = new IndexKey(name, type);
            synchronized (riverIndexerMap) {
                return riverIndexerMap.containsKey(key) ? Collections.singletonList(key) : Collections.<IndexKey>emptyList();
            }

        }
    }

}
