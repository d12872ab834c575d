/*
 * Binds the shared services as eager singletons, so they are created when the injector is built.
 * Subclasses choose the MatchBoxSettings and ActionDelegator implementations, while the
 * MatchBoxIndexerManager and document reader are fixed. The indexer manager is the one
 * MatchBoxRiver receives.
 */
package com.lorretra.river;

import com.lorretra.river.actions.ActionDelegator;
import com.lorretra.river.docs.DocumentReader;
import com.lorretra.river.docs.DocumentReaderImpl;
import com.lorretra.river.indexers.MatchBoxIndexerManager;

import org.elasticsearch.common.inject.AbstractModule;

public abstract class RiverStatusModule extends AbstractModule {
	protected abstract Class<? extends ActionDelegator> getActionDelegatorClass();
	protected abstract Class<? extends MatchBoxSettings> getMatchBoxSettingsClass();

	@Override
	protected void configure() {
		bind(MatchBoxSettings.class).to(getMatchBoxSettingsClass()).asEagerSingleton();
		bind(ActionDelegator.class).to(getActionDelegatorClass()).asEagerSingleton();
		bind(MatchBoxIndexerManager.class).asEagerSingleton();
		bind(DocumentReader.class).to(DocumentReaderImpl.class).asEagerSingleton();
	}
}
