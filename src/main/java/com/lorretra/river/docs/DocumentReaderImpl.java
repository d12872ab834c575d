/*
 * Turns an input stream of a known document type into plain text. getDocumentParser picks a parser
 * per type: the Excel types and PDF have their own parsers, the rest wrap a format-specific stream
 * in a text stream parser, and only plain text and CSV get the charset detector. read drives that
 * parser with a handler that joins every text event into one string.
 */
package com.lorretra.river.docs;

import com.lorretra.river.docs.parsers.ExcelParser;
import com.lorretra.river.docs.parsers.ExcelXParser;
import com.lorretra.river.docs.parsers.PDFParser;
import com.lorretra.river.docs.parsers.TextStreamParser;
import com.lorretra.river.docs.streams.CSVStream;
import com.lorretra.river.docs.streams.PowerPointStream;
import com.lorretra.river.docs.streams.PowerPointXStream;
import com.lorretra.river.docs.streams.RTFStream;
import com.lorretra.river.docs.streams.TXTStream;
import com.lorretra.river.docs.streams.WordDocStream;
import com.lorretra.river.docs.streams.WordDocXStream;

import info.monitorenter.cpdetector.io.ASCIIDetector;
import info.monitorenter.cpdetector.io.ByteOrderMarkDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.BadLocationException;

public class DocumentReaderImpl implements DocumentReader {
	
	/**
	 * Built once per reader and shared by every TXT and CSV stream it creates.
	 */
	private final CodepageDetectorProxy detector;
	
	public DocumentReaderImpl() {
		this.detector = CodepageDetectorProxy.getInstance();
        // Detectors are added in this order: byte order mark first, then statistical guessing,
        // then ASCII.
        detector.add(new ByteOrderMarkDetector());
        detector.add(JChardetFacade.getInstance());
        detector.add(ASCIIDetector.getInstance());
	}
	
	@Override
	public DocumentParser getDocumentParser(InputStream in, DocumentType docType) throws IOException, BadLocationException {
		DocumentParser documentParser = null;
		// A null docType makes this switch throw a NullPointerException; a constant with no case
		// here leaves the parser null.
		switch (docType) {
		case DOC:
			documentParser = new TextStreamParser(new WordDocStream(in));
			break;
		case DOCX:
			documentParser = new TextStreamParser(new WordDocXStream(in));
			break;
		case PPT:
			documentParser = new TextStreamParser(new PowerPointStream(in));
			break;
		case PPTX:
			documentParser = new TextStreamParser(new PowerPointXStream(in));
			break;
		case XLS:
			documentParser = new ExcelParser(in);
			break;
		case XLSX:
			documentParser = new ExcelXParser(in);
			break;
		case RTF:
			documentParser = new TextStreamParser(new RTFStream(in));
			break;
		case TXT:
			documentParser = new TextStreamParser(new TXTStream(in, detector));
			break;
		case CSV:
			documentParser = new TextStreamParser(new CSVStream(in, detector));
			break;
		case PDF:
			documentParser = new PDFParser(in);
			break;
		}
		return documentParser;
	}
	
	@Override
	public String read(InputStream in, DocumentType docType) throws IOException, BadLocationException {
		
		// The parser, and with it the stream, is closed whether parsing succeeds or throws.
		try (DocumentParser documentParser = getDocumentParser(in, docType)) {
	        final StringBuilder builder = new StringBuilder();

	        // A null parser from getDocumentParser is skipped by the try's close but makes this
	        // call throw a NullPointerException.
	        documentParser.parse(new TextEventHandler() {
	            @Override
	            public void handleEvent(String value) {
	            	// Each piece is followed by a blank line, so events "a" and "b" give
	            	// "a\n\nb\n\n", trailing separator included.
	            	builder.append(value).append("\n\n");
	            }
	        });
	        return builder.toString();
		}
	}
	
}
