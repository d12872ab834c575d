/*
 * Stores the helper and id field once, and the no-argument create passes them to the subclass's
 * create, so every delegator made by one factory shares the same helper and its SessionFactory.
 * Subclasses also name the target index.
 */
package com.lorretra.river.sessions.hibernate;

import com.lorretra.river.data.PersistentObject;
import com.lorretra.river.sessions.SessionDelegatorFactory;

public abstract class HibernateSessionDelegatorFactory<S extends Comparable<S>, T extends PersistentObject<S>, D extends HibernateSessionDelegator<S, T>> implements SessionDelegatorFactory<S, T, D> {

  private HibernateHelper hibernateHelper;
  
  private String idField;
  
  public HibernateSessionDelegatorFactory(HibernateHelper hibernateHelper, String idField) {
    this.hibernateHelper = hibernateHelper;
    this.idField = idField;
  }
  
  protected abstract D create(HibernateHelper hibernateHelper, String idField);
  
  @Override
  public D create() {
    return create(hibernateHelper, idField);
  }
  
  public abstract String getIndexName();

}
