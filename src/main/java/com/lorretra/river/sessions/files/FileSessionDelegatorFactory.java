/*
 * Keeps a folder, a recursion flag and a document reader and passes them to each
 * FilesSessionDelegator it creates; note that the delegator's constructor takes the reader before
 * the flag.
 */
package com.lorretra.river.sessions.files;

import com.lorretra.river.docs.DocumentReader;
import com.lorretra.river.sessions.SessionDelegatorFactory;

import java.io.File;

public class FileSessionDelegatorFactory implements SessionDelegatorFactory<String, FileDocument, FilesSessionDelegator> {

    private File folder;
    private boolean recursive;
    private DocumentReader documentReader;

    public FileSessionDelegatorFactory(File folder, boolean recursive, DocumentReader documentReader) {
        this.folder = folder;
        this.recursive = recursive;
        this.documentReader = documentReader;
    }

    @Override
    public FilesSessionDelegator create() {
        return new FilesSessionDelegator(folder, documentReader, recursive);
    }
}
