/*
 * Reads a stream of a given document type either into one string or into a parser the caller
 * drives and closes.
 */
package com.lorretra.river.docs;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.BadLocationException;

public interface DocumentReader {
	
	public String read(InputStream in, DocumentType docType) throws IOException, BadLocationException;
	public DocumentParser getDocumentParser(InputStream in, DocumentType docType) throws IOException, BadLocationException;
	
}
