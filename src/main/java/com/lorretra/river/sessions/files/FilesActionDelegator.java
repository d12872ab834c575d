/*
 * Builds the files source's actions for an index key from the folder and recursive flag that the
 * settings file gives that index and type: a rebuild of every file, an update of the files changed
 * or added since the last run, and a delete of the documents whose file is gone.
 */
package com.lorretra.river.sessions.files;

import com.lorretra.river.MatchBoxRiverException;
import com.lorretra.river.MatchBoxSettings;
import com.lorretra.river.actions.ActionDelegator;
import com.lorretra.river.actions.DeleteItemsAction;
import com.lorretra.river.actions.IndexAction;
import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.actions.IndexKey;
import com.lorretra.river.actions.RebuildIndexAction;
import com.lorretra.river.actions.UpdateIndexAction;
import com.lorretra.river.data.DocumentContentDelegator;
import com.lorretra.river.docs.DocumentReader;
import com.lorretra.river.sessions.SessionException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.inject.Inject;

/**
 * Each getter builds its action around a new factory from createFactory, so the settings are read
 * again every time an action is requested, and a key with no folder throws before any action is
 * made.
 */
public class FilesActionDelegator implements ActionDelegator {

    /**
     * Passed as the first constructor argument of all three actions, so rebuild, update and delete
     * all work in chunks of the same size.
     */
    private static final int BATCH_SIZE = 100;

    /**
     * Read only inside createFactory.
     */
    private MatchBoxSettings settings;
    /**
     * Handed to every factory this delegator builds, so all files actions share one reader.
     */
    private DocumentReader documentReader;

    @Inject
    public FilesActionDelegator(MatchBoxSettings settings, DocumentReader documentReader) {
        this.settings = settings;
        this.documentReader = documentReader;
    }

    /**
     * Reads <indexName>.<indexType>.folder and .recursive; a key without a folder fails.
     */
    private FileSessionDelegatorFactory createFactory(IndexKey indexKey) {
        // For the key ("documents", "doc") this gives "documents.doc.", so the lookups are
        // documents.doc.folder and documents.doc.recursive.
        String prefix = indexKey.indexName + "." + indexKey.indexType + ".";
        String folder = settings.getProperty(prefix + "folder");
        if (folder == null) {
            throw new MatchBoxRiverException("No folder for index " + indexKey.indexName + ", type " + indexKey.indexType
                    + ": add " + prefix + "folder to the settings file.");
        }
        // Boolean.parseBoolean gives true only for "true" in any case, so a missing or misspelled
        // recursive setting means false.
        boolean recursive = Boolean.parseBoolean(settings.getProperty(prefix + "recursive"));
        return new FileSessionDelegatorFactory(new File(folder), recursive, documentReader);
    }

    @Override
    public IndexAction getRebuildAction(IndexKey indexKey) throws MatchBoxRiverException {
        // The rebuild needs no override: the base action does all the work, with
        // DocumentContentDelegator turning each FileDocument into the indexed document.
        return new RebuildIndexAction<String, FileDocument, FilesSessionDelegator, FileSessionDelegatorFactory>(
                BATCH_SIZE, FileDocument.class, new DocumentContentDelegator(), createFactory(indexKey)) {
        };
    }

    @Override
    public IndexAction getUpdateAction(IndexKey indexKey) throws MatchBoxRiverException {
        return new UpdateIndexAction<String, FileDocument, FilesSessionDelegator, FileSessionDelegatorFactory>(
                BATCH_SIZE, FileDocument.class, new DocumentContentDelegator(), createFactory(indexKey)) {
            @Override
            protected List<String> getIdsToReindex(Client client, IndexJob indexJob, FilesSessionDelegator sessionDelegator) throws SessionException {
                try {
                    // The session delegator compares the files with what the client finds for this
                    // job. Its IOException is wrapped because this method may throw only
                    // SessionException.
                    return sessionDelegator.getIdsToUpdate(client, indexJob);
                } catch (IOException e) {
                    throw new SessionException(e);
                }
            }
        };
    }

    @Override
    public IndexAction getDeleteAction(IndexKey indexKey) throws MatchBoxRiverException {
        return new DeleteItemsAction<String, FileDocument, FilesSessionDelegator, FileSessionDelegatorFactory>(
                BATCH_SIZE, createFactory(indexKey)) {
            @Override
            protected List<String> getIdsToDelete(Client client, IndexJob indexJob, FilesSessionDelegator sessionDelegator) throws SessionException {
                try {
                    // The documents whose file is gone are found through the client as well; both
                    // checked failures of that lookup are wrapped in SessionException.
                    return sessionDelegator.getIdsToDelete(client, indexJob);
                } catch (ExecutionException | InterruptedException e) {
                    throw new SessionException(e);
                }
            }
        };
    }
}
