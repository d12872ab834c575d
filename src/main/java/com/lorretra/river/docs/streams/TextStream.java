package com.lorretra.river.docs.streams;

import java.io.Closeable;
import java.io.IOException;

/**
 * Each implementation closes the stream it was given in close. Only null ends the stream; empty
 * strings are valid text.
 */
public interface TextStream extends Closeable {
    /**
     * Returns the next line of text or 'null' if there is no more text
     * @return the next line of text or 'null' if there is no more text
     */
    String nextText() throws IOException;


}
