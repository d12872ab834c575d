/*
 * Builds one Hibernate SessionFactory on first request from the classpath configuration merged
 * with the MatchBoxSettings properties, caches it, and hands the same instance to every caller
 * until resetSessionFactory closes and drops it.
 */
package com.lorretra.river.sessions.hibernate;

import com.lorretra.river.MatchBoxSettings;

import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

public class HibernateHelper {
  
  private MatchBoxSettings matchBoxSettings;
  
  private SessionFactory factory;
  
  public HibernateHelper(MatchBoxSettings matchBoxSettings) {
    this.matchBoxSettings = matchBoxSettings;
  }
  
  /**
   * Synchronized so concurrent first calls cannot build two factories; the settings are added
   * after configure(), so they replace file values that use the same keys.
   */
  public synchronized SessionFactory getSessionFactory() {
    
    if (factory == null) {
      Configuration configuration = new Configuration().configure();
      configuration.addProperties(matchBoxSettings);
      StandardServiceRegistryBuilder builder = new StandardServiceRegistryBuilder().applySettings(configuration.getProperties());
      factory = configuration.buildSessionFactory(builder.build());
    }
    
    return factory;
    
  }
  
  /**
   * Closes the factory, with its connection pool, and drops it; the next getSessionFactory call
   * builds a fresh factory.
   */
  public synchronized void resetSessionFactory() {
    if (factory != null) {
      factory.close();
    }
    factory = null;
  }
  
}
