/*
 * Parser that pushes extracted text to a handler; it is Closeable so callers can use
 * try-with-resources, as DocumentReaderImpl.read does.
 */
package com.lorretra.river.docs;

import java.io.Closeable;
import java.io.IOException;

import javax.swing.text.BadLocationException;

public interface DocumentParser extends Closeable {
	
	public void parse(TextEventHandler documentHandler) throws IOException, BadLocationException;

}
