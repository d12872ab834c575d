/*
 * Runs Hibernate reads for one entity type through a single session held in a field: openSession
 * must come first, then getObjects and getAllIds query through it, and closeSession ends it. The
 * factory comes from the HibernateHelper, so reset affects every delegator that shares that
 * helper.
 */
package com.lorretra.river.sessions.hibernate;

import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.data.PersistentObject;
import com.lorretra.river.sessions.SessionDelegator;
import com.lorretra.river.sessions.SessionException;

import java.util.List;

import org.elasticsearch.client.Client;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class HibernateSessionDelegator<S extends Comparable<S>, T extends PersistentObject<S>>  implements SessionDelegator<S, T> {
  
  protected HibernateHelper hibernateHelper;
  
  protected Session session = null;
  
  protected String idField;
  
  public HibernateSessionDelegator(HibernateHelper hibernateHelper, String idField) {
    this.hibernateHelper = hibernateHelper;
    this.idField = idField;
  }
  
  @Override
  public void openSession() throws SessionException {
    
    try {
      SessionFactory sessionFactory = hibernateHelper.getSessionFactory();
      session = sessionFactory.openSession();
      // A transaction is begun right after opening; closeSession closes the session without
      // committing it.
      session.beginTransaction();
    }
    catch (HibernateException e) {
      throw new SessionException(e);
    }
  }
  
  @Override
  public void closeSession() throws SessionException {
    
    try {
      if (session != null && session.isOpen()) {
        session.close(); 
      }
      // Cleared even when the session was already closed, so a query made without a new
      // openSession fails on the null field instead of reusing the old session.
      session = null;
    }
    catch (HibernateException e) {
      throw new SessionException(e);
    }
  }
  
  @Override
  public void reset() {
    hibernateHelper.resetSessionFactory();
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public List <T> getObjects(Class<T> clazz, List <S> ids) throws SessionException {
    // Loads the entities whose idField value is in ids, read-only so Hibernate does not track them
    // for changes; for example, ids [3, 7] yields at most two objects, in no guaranteed order.
    return session.createCriteria(clazz).add(Restrictions.in(idField, ids)).setReadOnly(true).list();
  }

  @Override
  public List<S> getAllIds(Class<T> clazz, Client client, IndexJob indexJob) throws SessionException {
    // The client and indexJob arguments are not used; the projection returns the identifier of
    // each stored entity of this class.
    return session.createCriteria(clazz)
        .setProjection(Projections.id()).list();
  }
  
}
