/*
 * Extracts text from a PDF and sends it in chunks that end at each paragraph end and page break.
 * parse loads the document with PDFBox and runs a text stripper that writes into TextEventWriter,
 * which buffers characters until an overridden hook or the end of extraction sends them. close
 * closes the input stream given to the constructor.
 */
package com.lorretra.river.docs.parsers;

import com.lorretra.river.docs.DocumentParser;
import com.lorretra.river.docs.TextEventHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.swing.text.BadLocationException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.jetbrains.annotations.NotNull;

public class PDFParser implements DocumentParser
{

    private InputStream inputStream;

    public PDFParser(InputStream inputStream)
    {
        this.inputStream = inputStream;
    }

    @Override
    public void parse(TextEventHandler textEventHandler) throws IOException, BadLocationException
    {
        // The whole stream is parsed into a document before any text is extracted.
        org.apache.pdfbox.pdfparser.PDFParser pdfParser = new org.apache.pdfbox.pdfparser.PDFParser(inputStream);
        pdfParser.parse();

        // The document is closed once extraction ends; the input stream stays open until close.
        try (PDDocument pdDocument = pdfParser.getPDDocument())
        {
            TextEventWriter textEventWriter = new TextEventWriter();
            PDFTextStripper textStripper = new PDFTextStripper()
            {
                @Override
                protected void writePageSeperator() throws IOException
                {
                    // The separator text is written first, so it ends the chunk sent right after.
                    super.writePageSeperator();
                    textEventWriter.fireTextEvent(textEventHandler);
                }


                @Override
                protected void writeParagraphEnd() throws IOException
                {
                    super.writeParagraphEnd();
                    textEventWriter.fireTextEvent(textEventHandler);
                }
            };
            textStripper.writeText(pdDocument, textEventWriter);
            // Sends text after the last paragraph end or page break, which no hook flushed.
            textEventWriter.fireTextEvent(textEventHandler);
        }
    }

    @Override
    public void close() throws IOException
    {
        inputStream.close();
    }

    private static class TextEventWriter extends Writer
    {

        /**
         * Text written since the last event was sent.
         */
        private StringBuilder builder = new StringBuilder();

        @Override
        public void write(@NotNull char[] chars, int off, int len) throws IOException
        {
            builder.append(chars, off, len);
        }

        @Override
        public void flush() throws IOException
        { }

        @Override
        public void close() throws IOException
        { }

        public void fireTextEvent(TextEventHandler handler)
        {
            // Empty buffers are skipped, so back-to-back boundaries never send an empty event.
            if (builder.length() > 0)
            {
                handler.handleEvent(builder.toString());
                builder.setLength(0);
            }
        }
    }
}
