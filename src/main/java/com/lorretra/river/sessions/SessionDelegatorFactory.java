/*
 * Produces a session delegator for objects keyed by comparable ids.
 */
package com.lorretra.river.sessions;

import com.lorretra.river.data.PersistentObject;

public interface SessionDelegatorFactory<S extends Comparable<S>, T extends PersistentObject<S>, D extends SessionDelegator<S,T>> {

    public D create();
}
