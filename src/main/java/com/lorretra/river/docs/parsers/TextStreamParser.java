/*
 * Sends each piece of text from a TextStream as its own event until the stream returns null, and
 * closes that stream on close.
 */
package com.lorretra.river.docs.parsers;

import com.lorretra.river.docs.DocumentParser;
import com.lorretra.river.docs.TextEventHandler;
import com.lorretra.river.docs.streams.TextStream;

import java.io.IOException;

import javax.swing.text.BadLocationException;

public class TextStreamParser implements DocumentParser
{
    private TextStream textStream;

    public TextStreamParser(TextStream textStream)
    {
        this.textStream = textStream;
    }

    @Override
    public void parse(TextEventHandler textEventHandler) throws IOException, BadLocationException
    {
        String text;
        // A null result ends the loop; every non-null piece is passed on as it stands.
        while ((text = textStream.nextText()) != null)
        {
            textEventHandler.handleEvent(text);
        }
    }

    @Override
    public void close() throws IOException
    {
        textStream.close();
    }
}
