/*
 * Binds River to MatchBoxRiver eagerly, so its validating and scheduling constructor runs when the
 * module is set up.
 */
package com.lorretra.river;

import org.elasticsearch.common.inject.AbstractModule;
import org.elasticsearch.river.River;

public class MatchBoxRiverModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(River.class).to(MatchBoxRiver.class).asEagerSingleton();
    }
}
