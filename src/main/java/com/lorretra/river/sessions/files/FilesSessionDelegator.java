/*
 * Treats the files under a folder as indexable documents, each identified by the id
 * FileHelper.getUUID gives it. Every id-listing method (getAllIds, getIdsToUpdate, getIdsToDelete)
 * rebuilds uuidToFileMap by walking the folder. getObjects reads only from that map, so one of
 * those methods must run first. getIdsToUpdate compares file modification times with the stored
 * update time and asks the index for missing ids. getIdsToDelete scrolls through every id in the
 * index and keeps those no file backs any more. The session lifecycle methods do nothing.
 */
package com.lorretra.river.sessions.files;

import com.google.common.base.Preconditions;
import com.lorretra.river.actions.IndexJob;
import com.lorretra.river.docs.DocumentReader;
import com.lorretra.river.docs.DocumentType;
import com.lorretra.river.sessions.SessionDelegator;
import com.lorretra.river.sessions.SessionException;
import com.lorretra.river.sessions.tools.FileHelper;
import com.lorretra.river.sessions.tools.UpdateTimeHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesSessionDelegator implements SessionDelegator<String, FileDocument> {
    public static final Logger logger = LoggerFactory.getLogger(FilesSessionDelegator.class);

    private File folder;
    private boolean recursive;
    /**
     * Accepts every directory, so that recursion can descend into it, and any file whose suffix
     * from the last dot matches one of the DocumentType extensions.
     */
    private FileFilter fileFilter = null;
    private Set<String> fileExtensions;
    /**
     * Null until the first listing call, then replaced wholesale by each call to buildUuidMap.
     */
    private Map<String, File> uuidToFileMap;
    private DocumentReader documentReader;

    public FilesSessionDelegator(File folder, DocumentReader documentReader, boolean recursive) {
        this.documentReader = documentReader;
        this.recursive = recursive;
        // A missing folder only causes a warning; listing it later yields no files.
        if (!folder.exists()) {
            logger.warn("Folder " + folder.getPath() + " does not exist.");
        }
        this.folder = folder;
        fileExtensions = new HashSet<String>();
        for (DocumentType documentType : DocumentType.values()) {
            fileExtensions.add(documentType.extension);
        }
        this.fileFilter = new FileFilter() {
            @Override
            public boolean accept(final File pathname) {
                if (pathname.isDirectory()) {
                    return true;
                }
                final String name = pathname.getName();
                final int index = name.lastIndexOf(".");
                // The suffix includes the dot and is compared exactly, so case matters; for
                // "notes.v2.txt" the tested string is ".txt", and a name with no dot is rejected.
                return index != -1 && fileExtensions.contains(name.substring(index));
            }
        };
    }


    /**
     * Walks the tree depth-first and collects files in listFiles order, which is not guaranteed to
     * be sorted.
     */
    protected List<File> getFiles(File folder) {
        List<File> files = new ArrayList<File>();
        getFiles(folder, files);
        return files;
    }

    private void getFiles(File folder, List<File> fileList) {
        File[] files = folder.listFiles(fileFilter);
        // listFiles yields null for a missing or unreadable folder
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                fileList.add(file);
            } else if (recursive) {
                getFiles(file, fileList);
            }
        }
    }

    @Override
    public void openSession() throws SessionException {
    }

    @Override
    public void closeSession() throws SessionException {
    }

    @Override
    public void reset() {
    }

    @Override
    public List<FileDocument> getObjects(Class<FileDocument> clazz, List<String> primaryKeys) throws SessionException {
        Preconditions.checkArgument(uuidToFileMap != null, "No id to file mapping available. getAllIds must be called first.");

        List<FileDocument> fileDocuments = new ArrayList<FileDocument>();
        for (String id : primaryKeys) {
            // An id that did not come from the latest map build throws IllegalArgumentException
            // and aborts the whole batch.
            Preconditions.checkArgument(uuidToFileMap.containsKey(id), "Invalid id to file mapping: no file found for id {}.", id);
            File file = uuidToFileMap.get(id);
            DocumentType docType = DocumentType.getDocType(file.getName());

            long start = System.currentTimeMillis();
            // Try-with-resources closes the stream. Any read or parse failure still adds a
            // document, with null content, so every requested id appears in the result; callers
            // can tell the difference with hasContent.
            try (InputStream inputStream = new FileInputStream(file)) {
                String content = documentReader.read(inputStream, docType);
                fileDocuments.add(new FileDocument(id, file.getPath(), file.getName(), content, docType));
            } catch (Exception e) {
                logger.error("Failed to parse document " + file.getPath(), e);
                fileDocuments.add(new FileDocument(id, file.getPath(), file.getName(), null, docType));
            }
            long end = System.currentTimeMillis();
            // The timing covers opening and parsing, and only parses longer than five seconds are
            // logged.
            if (end - start > 5000) {
                logger.debug("Parsing of document " + file.getPath() + " took " + (end - start) + " milliseconds.");
            }
        }
        return fileDocuments;
    }

    @Override
    public List<String> getAllIds(Class<FileDocument> clazz, Client client, IndexJob indexJob) throws SessionException {
        try {
            // A duplicate id found while rebuilding escapes as IllegalStateException, not as
            // SessionException.
            buildUuidMap();
            if (client != null && indexJob != null) {
                // Stores the current time as the last update, so the next getIdsToUpdate counts
                // modifications from this full listing. The step is skipped when there is no
                // client or job.
                UpdateTimeHelper.setUpdateTime(new Date(), client, indexJob);
            }
            if (uuidToFileMap.isEmpty()) {
                logger.warn("Folder " + folder.getPath() + " is empty.");
            } else if (indexJob != null && logger.isDebugEnabled()) {
                logger.debug("Index {}, type {}: {} items to index.", indexJob.indexKey.indexName, indexJob.indexKey.indexType, uuidToFileMap.size());
            }
            // Returns a copy, so callers cannot change the map's key set.
            return new ArrayList<String>(uuidToFileMap.keySet());
        } catch (IOException e) {
            throw new SessionException(e);
        }
    }

    private void buildUuidMap() {
        // A fresh map on every call means files deleted since the last call drop out of it.
        uuidToFileMap = new HashMap<String, File>();
        List<File> files = getFiles(folder);
        for (File file : files) {
            String uuid = FileHelper.getUUID(file);
            // Two files giving the same id abort the build and leave the map partly filled.
            if (uuidToFileMap.containsKey(uuid)) {
                throw new IllegalStateException("Duplicate file ids for files " + file.getPath() + " and " + uuidToFileMap.get(uuid).getPath());
            }
            uuidToFileMap.put(uuid, file);
        }
    }

    public List<String> getIdsToUpdate(Client client, IndexJob indexJob) throws IOException {
        buildUuidMap();
        // The previous time must be read before it is overwritten with now; in the other order,
        // every file would be compared with the current time.
        Date updateTime = UpdateTimeHelper.getUpdateTime(client, indexJob);
        UpdateTimeHelper.setUpdateTime(new Date(), client, indexJob);
        // With no stored time, as on the first run, every id is returned.
        if (updateTime != null) {
            List<String> ids = new ArrayList<String>();
            for (String uuid : uuidToFileMap.keySet()) {
                File file = uuidToFileMap.get(uuid);
                if (logger.isTraceEnabled()) {
                    logger.trace("Checking for update uid {} for file {}", uuid, file.getPath());
                }

                // Example: with a stored time of 1000 ms, a file modified at 1500 ms is included
                // without asking the index. One modified at 900 ms is included only if the index
                // has no document with its id.
                if (file.lastModified() > updateTime.getTime()) {
                    // Check last modified
                    ids.add(uuid);
                    if (logger.isDebugEnabled()) {
                        logger.debug("File is modified: uid {} for file {}", uuid, file.getPath());
                    }
                } else {
                    // One blocking get per unmodified file, against the job's index and type.
                    GetResponse getResponse = client.prepareGet(indexJob.indexKey.indexName, indexJob.indexKey.indexType, uuid)
                            .execute().actionGet();
                    if (!getResponse.isExists()) {
                        ids.add(uuid);
                        if (logger.isDebugEnabled()) {
                            logger.debug("File is new: uid {} for file {}", uuid, file.getPath());
                        }
                    }
                }
            }
            if (!ids.isEmpty()) {
                logger.debug("Index {}, type {}: {} items to update.", indexJob.indexKey.indexName, indexJob.indexKey.indexType, ids.size());
            } else if (logger.isTraceEnabled()) {
                logger.debug("Index {}, type {}: 0 items to update.", indexJob.indexKey.indexName, indexJob.indexKey.indexType);
            }
            return ids;
        }
        // This is the first-run case: every file counts as needing an update.
        return new ArrayList<String>(uuidToFileMap.keySet());
    }

    public List<String> getIdsToDelete(Client client, IndexJob indexJob) throws ExecutionException, InterruptedException {
        // delete files which no longer exist
        buildUuidMap();

        List<String> idsToDelete = new ArrayList<String>();
        // Keeps the scroll context alive for 60 seconds between requests.
        TimeValue keepAlive = new TimeValue(60, TimeUnit.SECONDS);
        // A SCAN search returns no hits in its first response, only the scroll id and the total,
        // so every hit arrives through the scroll loop below; setNoFields limits each hit to its
        // id.
        SearchResponse searchResponse = client.prepareSearch(indexJob.indexKey.indexName)
                .setTypes(indexJob.indexKey.indexType)
                .setSearchType(SearchType.SCAN)
                .setSize(100)
                .setScroll(keepAlive)
                .setQuery(QueryBuilders.matchAllQuery())
                .setNoFields()
                .execute().actionGet();
        String scrollId = searchResponse.getScrollId();
        long total = searchResponse.getHits().getTotalHits();
        logger.debug("Index {}, type {}: {} items to check for delete, scrollId {}.",
                indexJob.indexKey.indexName, indexJob.indexKey.indexType, total, scrollId);
        long count = 0;
        // Counts the hits received until they reach the initial total. The scroll id is refreshed
        // each round because a response may return a new one.
        while (count < total) {
            searchResponse = client.prepareSearchScroll(scrollId).setScroll(keepAlive).execute().actionGet();
            SearchHit[] hits = searchResponse.getHits().hits();
            scrollId = searchResponse.getScrollId();
            count += hits.length;
            logger.trace("Index {}, type {}: {} items retrieved to check for delete.",
                    indexJob.indexKey.indexName, indexJob.indexKey.indexType, count);
            for (SearchHit hit : hits) {
                String id = hit.getId();
                // An indexed id with no matching file in the freshly built map is a candidate for
                // deletion.
                if (!uuidToFileMap.containsKey(id)) {
                    idsToDelete.add(id);
                    if (logger.isDebugEnabled()) {
                        logger.debug("File is deleted: uid {}", id);
                    }
                } else {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Checking for delete uid {} for file {}, scrollId {}", id, uuidToFileMap.get(id).getPath(), scrollId);
                    }
                }
            }
        }
        // Releases the scroll context using the latest scroll id and blocks until the release
        // completes.
        client.prepareClearScroll().addScrollId(scrollId).execute().get();

        if (!idsToDelete.isEmpty()) {
            logger.debug("Index {}, type {}: {} items to delete.", indexJob.indexKey.indexName, indexJob.indexKey.indexType, idsToDelete.size());
        } else {
            logger.debug("Index {}, type {}: No items to delete.", indexJob.indexKey.indexName, indexJob.indexKey.indexType);
        }
        return idsToDelete;
    }
}
