/*
 * Holds one file's id, path, name, extracted text and document type, as built by the file session
 * delegator. There are no setters, and content may be null when reading the file failed.
 */
package com.lorretra.river.sessions.files;

import com.lorretra.river.data.PersistentObject;
import com.lorretra.river.docs.DocumentType;

public class FileDocument implements PersistentObject<String> {

    private String id;
    private String path;
    private String fileName;
    private String content;
    private DocumentType documentType;

    public FileDocument(String id, String path, String fileName, String content, DocumentType documentType) {
        this.id = id;
        this.path = path;
        this.fileName = fileName;
        this.content = content;
        this.documentType = documentType;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContent() {
        return content;
    }

    /**
     * Both null, which is what a failed read leaves, and an empty string count as having no
     * content.
     */
    public boolean hasContent() {
        return content != null && !content.isEmpty();
    }

    public String getPath() {
        return path;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

}
