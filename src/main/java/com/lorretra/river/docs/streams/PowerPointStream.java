/*
 * Reads a legacy binary PowerPoint deck from the given stream and returns it one slide at a time
 * as plain text. The constructor parses the whole file into a slide array. Each nextText call
 * renders the slide at index, advances the index, and returns null once every slide has been
 * returned. A slide's text is its visible header, then its text runs one per line, then its
 * tables, then its visible footer. close closes the stream the caller passed in.
 */
package com.lorretra.river.docs.streams;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hslf.HSLFSlideShow;
import org.apache.poi.hslf.model.HeadersFooters;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.Table;
import org.apache.poi.hslf.model.TableCell;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class PowerPointStream implements TextStream {
    private InputStream inputStream;
    private final Slide[] slides;
    /**
     * Position of the next slide to render. Only nextText advances it, so each slide is returned
     * once.
     */
    private int index = 0;


    public PowerPointStream(InputStream inputStream) throws IOException {
        this.inputStream = inputStream;
        POIFSFileSystem fileSystem = new POIFSFileSystem(this.inputStream);
        SlideShow slideShow = new SlideShow(new HSLFSlideShow(fileSystem.getRoot()));
        slides = slideShow.getSlides();
    }

    @Override
    public String nextText() {
        // The post-increment renders slide i and then moves on. With an empty deck the first call
        // already returns null.
        return index < slides.length ? getSlideText(index++) : null;
    }

    private String getSlideText(int i) {
        StringBuilder builder = new StringBuilder();
        Slide slide = slides[i];
        HeadersFooters hf = slide.getHeadersFooters();
        if (hf != null && hf.isHeaderVisible() && hf.getHeaderText() != null) {
            builder.append(hf.getHeaderText()).append("\n");
        }
        textRunsToText(builder, slide.getTextRuns());
        // table text
        for (Shape shape : slide.getShapes()) {
            if (shape instanceof Table) {
                extractTableText(builder, (Table)shape);
            }
        }
        if (hf != null && hf.isFooterVisible() && hf.getFooterText() != null) {
            builder.append(hf.getFooterText()).append("\n");
        }
        return builder.toString();
    }

    private void textRunsToText(StringBuilder builder, TextRun[] runs) {
        if (runs == null) {
            return;
        }
        for(TextRun run : runs){
            if(run != null){
                String text = run.getText();
                builder.append(text);
                // A newline is added only to runs that do not already end in one, so each run ends
                // in exactly one newline.
                if(!text.endsWith("\n")){
                    builder.append("\n");
                }
            }
        }
    }

    private void extractTableText(StringBuilder builder, Table table) {
        for (int row = 0; row < table.getNumberOfRows(); row++) {
            for (int col = 0; col < table.getNumberOfColumns(); col++) {
                TableCell cell = table.getCell(row, col);
                if (cell != null) {
                    String txt = cell.getText();
                    txt = (txt == null ? "" : txt);
                    builder.append(txt);
                    // Tabs go only between columns, so a three-cell row reads "a\tb\tc" followed
                    // by the row's newline.
                    if (col  < table.getNumberOfColumns()-1) {
                        builder.append("\t");
                    }
                }
            }
            builder.append('\n');
        }
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
