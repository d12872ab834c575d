package com.lorretra.river.docs.streams;

import info.monitorenter.cpdetector.io.CodepageDetectorProxy;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decorator class around TXTStream to allow detection of CSV as a separate doc type.
 * Internally TXTStream is used to do the actual work of course.
 */
public class CSVStream extends TXTStream {

    /**
     * Encoding detection and line splitting come from TXTStream, so each CSV row comes back as one
     * unparsed line.
     */
    public CSVStream(InputStream parentStream, CodepageDetectorProxy codepageDetectorProxy) throws IOException {
        super(parentStream, codepageDetectorProxy);
    }

    /**
     * Delegates unchanged and exists only so CSV keeps its own type.
     */
    @Override
    public String nextText() throws IOException {
        return super.nextText();
    }
}
