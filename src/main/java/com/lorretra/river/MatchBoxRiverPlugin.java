/*
 * Abstract Elasticsearch plugin that registers the river type under a name chosen by the subclass.
 * It also adds four REST actions and contributes the subclass's RiverStatusModule as a node-level
 * module.
 */
package com.lorretra.river;

import com.lorretra.river.rest.RestIndexerStatusAction;
import com.lorretra.river.rest.RestRebuildIndexAction;
import com.lorretra.river.rest.RestResetIndexerStatusAction;
import com.lorretra.river.rest.RestUpdateIndexAction;

import java.util.Collection;
import java.util.Collections;

import org.elasticsearch.common.inject.Module;
import org.elasticsearch.plugins.AbstractPlugin;
import org.elasticsearch.rest.RestModule;
import org.elasticsearch.river.RiversModule;

/**
 *  Custom river plugin for elasticsearch.
 */
public abstract class MatchBoxRiverPlugin extends AbstractPlugin {
	private final String riverName;

	protected MatchBoxRiverPlugin(String riverName) {
		this.riverName = riverName;
	}

	/**
     * Automatically called with the bound module.
     */
	@Override
    public void processModule(Module module) {
        // Elasticsearch offers each module to the plugin in turn. Only the rivers and REST modules
        // are acted on, and any other module is ignored.
        if(module instanceof RiversModule) {
            RiversModule riversModule = RiversModule.class.cast(module);
            riversModule.registerRiver(riverName, MatchBoxRiverModule.class);
        } else if(module instanceof RestModule) {
            RestModule restModule = RestModule.class.cast(module);

            restModule.addRestAction(RestRebuildIndexAction.class);
        	restModule.addRestAction(RestUpdateIndexAction.class);
        	restModule.addRestAction(RestIndexerStatusAction.class);
        	restModule.addRestAction(RestResetIndexerStatusAction.class);
        }
    }

	/**
	 * The module returned here binds the MatchBoxIndexerManager that MatchBoxRiver's constructor
	 * receives by injection.
	 */
	protected abstract Class<? extends RiverStatusModule> getRiverStatusModuleClass();

	/**
     * Automatically called if the plugin implements AbstractPlugin
     */
	@Override
	@SuppressWarnings("rawtypes")
	public Collection<Class<? extends Module>> modules(){
		return Collections.<Class<? extends Module>>singletonList(getRiverStatusModuleClass());
	}
}
