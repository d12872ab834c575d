/*
 * Reads the sample resources under /docs, one per DocumentType named "sample" plus that type's
 * extension. It checks the extracted text, checks that read closes the stream it is given, and
 * checks that accented plain text decodes from both UTF-8 and Windows-1252 files.
 */
package com.lorretra.river.docs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class DocumentReaderImplTest {

    private final DocumentReader reader = new DocumentReaderImpl();

    private String read(String name) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/docs/" + name)) {
            return reader.read(in, DocumentType.getDocType(name));
        }
    }

    @Test
    public void readsTheTextOfEachDocumentType() throws Exception {
        for (DocumentType type : DocumentType.values()) {
            // Every sample must contain the word zebra. A new DocumentType needs its own sample
            // resource, or getResourceAsStream returns null.
            String text = read("sample" + type.extension);
            assertTrue(type + ": " + text, text.contains("zebra"));
        }
    }

    @Test
    public void readClosesTheStreamItParsed() throws Exception {
        for (DocumentType type : DocumentType.values()) {
            // A one-element array, so the anonymous stream can record the close.
            final boolean[] closed = {false};
            InputStream in = new FilterInputStream(getClass().getResourceAsStream("/docs/sample" + type.extension)) {
                @Override
                public void close() throws IOException {
                    closed[0] = true;
                    super.close();
                }
            };
            // The test never closes this stream itself, so closed is true only if read closed it.
            reader.read(in, type);
            assertTrue(type.toString(), closed[0]);
        }
    }

    @Test
    public void readsAccentedTextInUtf8AndWindows1252() throws Exception {
        for (String name : new String[] {"sample.txt", "cp1252.txt"}) {
            String text = read(name);
            // Both files have the .txt extension and take the same reader path, so the reader has
            // to handle both encodings to find the accented text.
            assertTrue(name + ": " + text, text.contains("café, naïve and façade"));
        }
    }
}
