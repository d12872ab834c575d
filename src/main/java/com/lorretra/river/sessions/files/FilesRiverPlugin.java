/*
 * The plug-in that Elasticsearch loads (named in es-plugin.properties): it registers the river type
 * "matchbox", whose jobs index the folders of office documents that lorretra.properties names.
 */
package com.lorretra.river.sessions.files;

import com.lorretra.river.MatchBoxRiverPlugin;
import com.lorretra.river.RiverStatusModule;

public class FilesRiverPlugin extends MatchBoxRiverPlugin {

    public FilesRiverPlugin() {
        super("matchbox");
    }

    @Override
    public String name() {
        return "matchbox-river";
    }

    @Override
    public String description() {
        return "MatchBox river: cron-scheduled indexing of folders of office documents";
    }

    @Override
    protected Class<? extends RiverStatusModule> getRiverStatusModuleClass() {
        return FilesRiverStatusModule.class;
    }
}
