package com.lorretra.river.sessions.files;

import com.lorretra.river.docs.DocumentReaderImpl;
import com.lorretra.river.docs.DocumentType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void write(String path, String text) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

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
        write("top.txt", "top");
        write("upper.TXT", "upper case extension");
        write("image.png", "not a document");
        write("noextension", "no extension");
        write("sub/nested.csv", "nested");
        assertEquals(new HashSet<>(asList("top.txt")), documents(false).keySet());
        assertEquals(new HashSet<>(asList("top.txt", "nested.csv")), documents(true).keySet());
    }

    @Test
    public void aFileThatFailsToParseStillYieldsItsDocumentWithoutContent() throws Exception {
        write("good.txt", "readable");
        write("broken.pdf", "not a pdf at all");
        Map<String, FileDocument> documents = documents(false);
        assertEquals("readable\n\n", documents.get("good.txt").getContent());
        FileDocument broken = documents.get("broken.pdf");
        assertFalse(broken.hasContent());
        assertEquals(DocumentType.PDF, broken.getDocumentType());
    }
}
