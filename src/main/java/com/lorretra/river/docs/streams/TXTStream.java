/*
 * Wraps a byte stream as a line reader whose charset is guessed from its first 8192 bytes. The
 * constructor marks the buffered stream, lets the detector read ahead, resets to the start and
 * then builds the reader, so detection consumes no text. nextText returns one line per call and
 * null at end of input.
 */
package com.lorretra.river.docs.streams;

import info.monitorenter.cpdetector.io.CodepageDetectorProxy;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class TXTStream implements TextStream{

    private BufferedReader reader;

    public TXTStream(InputStream inputStream, CodepageDetectorProxy codepageDetectorProxy) throws IOException {
        BufferedInputStream bufInputStream = new BufferedInputStream(inputStream);
        int limit = 8192;
        // The mark has to come before detection. If the detector reads more than limit bytes, the
        // reset that follows fails with an IOException.
        bufInputStream.mark(limit);
        Charset charSet = getCharSet(bufInputStream, limit, codepageDetectorProxy);
        bufInputStream.reset();
        this.reader = new BufferedReader(new InputStreamReader(bufInputStream, charSet));
    }

    @Override
    public String nextText() throws IOException {
        return reader.readLine();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }


    private Charset getCharSet(InputStream inputStream, int length, CodepageDetectorProxy codepageDetectorProxy) throws IOException {
        Charset charset = codepageDetectorProxy.detectCodepage(inputStream, length);

        if (charset == null) {
            throw new IOException("Unable to detect code page for this file.");
        } else {
            // only accepts UTF-8 and Windows-1252
            switch (charset.name()) {
                case "UTF-8":
                case "windows-1252":
                    break;
                // Any detected charset other than UTF-8 or windows-1252, for example ISO-8859-1,
                // is read as windows-1252.
                default:
                    charset = Charset.forName("windows-1252");
            }
        }
        return charset;
    }


}
