/*
 * Parses an entire RTF stream into a Swing styled document when constructed and splits its plain
 * text on newline characters. nextText then returns those lines one per call, and null when none
 * remain.
 */
package com.lorretra.river.docs.streams;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

// RTF parser is not streaming so all text is parsed then stored in this stream
public class RTFStream implements TextStream{

    private InputStream inputStream;
    private final String[] lines;
    private int index = 0;

    public RTFStream(InputStream inputStream) throws IOException, BadLocationException {
        this.inputStream = inputStream;
        RTFEditorKit rtfParser = new RTFEditorKit();
        DefaultStyledDocument document = new DefaultStyledDocument();
        rtfParser.read(this.inputStream, document, 0);
        String text = document.getText(0, document.getLength());
        // String.split drops trailing empty strings, so blank lines at the end are never returned.
        // An empty document still yields one empty line.
        lines = text.split("\n");
    }

    @Override
    public String nextText() {
        return index < lines.length ? lines[index++] : null;
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
