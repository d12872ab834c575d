/*
 * Checks which files a FilesSessionDelegator picks up from a folder and what document each one
 * yields. Every test builds a fresh delegator over its own temporary folder, lists every id and
 * then loads the objects for those ids. Results are keyed by bare file name.
 */
package com.lorretra.river.sessions.files;

import com.lorretra.river.TestNode;
import com.lorretra.river.docs.DocumentReaderImpl;
import com.lorretra.river.docs.DocumentType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FilesSessionDelegatorTest {

    /**
     * A new empty folder is created for each test and removed after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The null arguments to getAllIds ask for every id with no filter; keying by bare file name
     * means two files with the same name in different subfolders would leave only one entry.
     */
    private Map<String, FileDocument> documents(boolean recursive) throws Exception {
        FilesSessionDelegator delegator = new FileSessionDelegatorFactory(folder.getRoot(), recursive, new DocumentReaderImpl()).create();
        List<String> ids = delegator.getAllIds(FileDocument.class, null, null);
        Map<String, FileDocument> documents = new HashMap<>();
        for (FileDocument document : delegator.getObjects(FileDocument.class, ids)) {
            documents.put(document.getFileName(), document);
        }
        return documents;
    }

    @Test
    public void onlyKnownExtensionsCountAndSubfoldersOnlyWhenRecursive() throws Exception {
        TestNode.write(folder.getRoot(), "top.txt", "top");
        // The expected sets leave this file out, so a .TXT extension in upper case is not
        // accepted.
        TestNode.write(folder.getRoot(), "upper.TXT", "upper case extension");
        TestNode.write(folder.getRoot(), "image.png", "not a document");
        TestNode.write(folder.getRoot(), "noextension", "no extension");
        TestNode.write(folder.getRoot(), "sub/nested.csv", "nested");
        assertEquals(new HashSet<>(asList("top.txt")), documents(false).keySet());
        // Recursion adds only nested.csv; the png, the extensionless file and upper.TXT are still
        // left out.
        assertEquals(new HashSet<>(asList("top.txt", "nested.csv")), documents(true).keySet());
    }

    @Test
    public void aFileThatFailsToParseStillYieldsItsDocumentWithoutContent() throws Exception {
        TestNode.write(folder.getRoot(), "good.txt", "readable");
        TestNode.write(folder.getRoot(), "broken.pdf", "not a pdf at all");
        Map<String, FileDocument> documents = documents(false);
        // The text comes back with two line breaks appended after it.
        assertEquals("readable\n\n", documents.get("good.txt").getContent());
        FileDocument broken = documents.get("broken.pdf");
        // The broken PDF still gives a document with its type taken from the extension but with no
        // content.
        assertFalse(broken.hasContent());
        assertEquals(DocumentType.PDF, broken.getDocumentType());
    }
}
