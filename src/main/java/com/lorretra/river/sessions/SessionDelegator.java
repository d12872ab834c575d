/*
 * Contract for a source of persistent objects keyed by comparable ids: getAllIds lists the keys to
 * index, and getObjects then loads the objects for those keys, between openSession and
 * closeSession.
 */
package com.lorretra.river.sessions;

import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.data.PersistentObject;

import java.util.List;

import org.elasticsearch.client.Client;

public interface SessionDelegator<S extends Comparable<S>, T extends PersistentObject<S>>
        {

    public void openSession() throws SessionException;

    public void closeSession() throws SessionException;

    public void reset();

    public List<T> getObjects(Class<T> clazz, List<S> primaryKeys) throws SessionException;

    public List<S> getAllIds(Class<T> clazz, Client client, IndexJob indexJob) throws SessionException;

}
