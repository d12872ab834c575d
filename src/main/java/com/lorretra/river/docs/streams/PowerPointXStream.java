/*
 * Reads an OOXML slide deck from the given stream into memory and returns one slide's drawing text
 * per nextText call, in slide order, then null. Each paragraph of each text body becomes one line
 * ending in a newline. close closes the caller's stream.
 */
package com.lorretra.river.docs.streams;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.xslf.usermodel.DrawingParagraph;
import org.apache.poi.xslf.usermodel.DrawingTextBody;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFSlide;

public class PowerPointXStream implements TextStream {

    private InputStream inputStream;
    private final XSLFSlide[] slides;
    private int index = 0;

    public PowerPointXStream(InputStream inputStream) throws IOException {
        this.inputStream = inputStream;
        XMLSlideShow xmlSlideShow = new XMLSlideShow(inputStream);
        slides = xmlSlideShow.getSlides();
    }

    @Override
    public String nextText() {
        // The index moves past the slide before its text is built, so no slide is returned twice.
        return index < slides.length ? getSlideText(slides[index++]) : null;
    }

    private String getSlideText(XSLFSlide slide) {
        StringBuilder builder = new StringBuilder();
        for (DrawingTextBody textBody : slide.getCommonSlideData().getDrawingText()) {
            for (DrawingParagraph p : textBody.getParagraphs()) {
                builder.append(p.getText());
                builder.append("\n");
            }
        }
        return builder.toString();
    }


    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
