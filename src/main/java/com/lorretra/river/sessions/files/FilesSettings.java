/*
 * The settings file lorretra.properties, found under the Elasticsearch home path. For each index
 * and type it names a folder and whether subfolders count, for example
 * documents.doc.folder=/data/documents and documents.doc.recursive=true.
 */
package com.lorretra.river.sessions.files;

import com.lorretra.river.MatchBoxSettings;

import org.elasticsearch.common.inject.Inject;
import org.elasticsearch.common.settings.Settings;

public class FilesSettings extends MatchBoxSettings {

    @Inject
    public FilesSettings(Settings settings) {
        super(settings);
    }

    @Override
    protected String getConfigFileName() {
        return "lorretra.properties";
    }
}
