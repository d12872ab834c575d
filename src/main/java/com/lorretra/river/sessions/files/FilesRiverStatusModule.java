/*
 * Binds the files source's settings and action delegator.
 */
package com.lorretra.river.sessions.files;

import com.lorretra.river.MatchBoxSettings;
import com.lorretra.river.RiverStatusModule;
import com.lorretra.river.actions.ActionDelegator;

/**
 * The base module asks for these two classes: changing the first changes which delegator builds
 * the indexing actions, and changing the second changes which settings file is read.
 */
public class FilesRiverStatusModule extends RiverStatusModule {

    @Override
    protected Class<? extends ActionDelegator> getActionDelegatorClass() {
        return FilesActionDelegator.class;
    }

    @Override
    protected Class<? extends MatchBoxSettings> getMatchBoxSettingsClass() {
        return FilesSettings.class;
    }
}
