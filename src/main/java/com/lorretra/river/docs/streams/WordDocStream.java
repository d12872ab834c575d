/*
 * Turns a legacy binary Word document into a sequence of text pieces: the distinct header texts,
 * then the body paragraphs, then the distinct footer texts, then null. All three sections share
 * one index. In the body section, index minus the header count selects a paragraph of the
 * whole-document range. A table is returned as one piece, with cells joined by tabs and rows by
 * newlines, and the index then jumps past all its paragraphs. List paragraphs get a " - " prefix,
 * and nextText strips carriage returns from every piece.
 */
package com.lorretra.river.docs.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.HeaderStories;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;

public class WordDocStream implements TextStream {

    private InputStream parentStream;
    private final List<String> headers;
    private final List<String> footers;
    private final Range range;
    private final int nrOfParagraphs;
    /**
     * Runs from 0 to headers.size() + nrOfParagraphs + footers.size(). Past that bound, nextText
     * returns null.
     */
    private int index = 0;

    public WordDocStream(InputStream parentStream) throws IOException {
        this.parentStream = parentStream;

        HWPFDocument hwpfDocument = new HWPFDocument(this.parentStream);
        HeaderStories headerStories = new HeaderStories(hwpfDocument);

        // filter out duplicate or null headers/footers
        this.headers = getTextFromHeaderStories(headerStories.getFirstHeaderSubrange(), headerStories.getEvenHeaderSubrange());
        this.footers = getTextFromHeaderStories(headerStories.getFirstFooterSubrange(), headerStories.getEvenFooterSubrange());

        range = hwpfDocument.getRange(); //get range of whole text of document
        nrOfParagraphs = range.numParagraphs();
    }

    /**
     * Null ranges are skipped, and a text equal to one already kept is dropped. Identical first
     * and even headers therefore yield one entry, with order of first appearance preserved.
     */
    private List<String> getTextFromHeaderStories(Range ... ranges) {
        // here we filter out duplicate or null headers/footers
        Set<String> headerTextSet = new HashSet<>();
        List<String> headerTexts = new ArrayList<>();
        for (Range range : ranges){
            if (range != null) {
                String text = range.text();
                if (!headerTextSet.contains(text)){
                    headerTextSet.add(text);
                    headerTexts.add(text);
                }
            }
        }
        return headerTexts;
    }


    @Override
    public String nextText() {
        String nextStringInternal = nextStringInternal();
        // Null is passed through unchanged so callers still see the end of the stream.
        return nextStringInternal != null ? nextStringInternal.replace("\r", "") : null;
    }

    private String nextStringInternal() {
        if (index < headers.size()) { // first headers
            return headers.get(index++);
        } else if (index < headers.size() + nrOfParagraphs) { // document body
            Paragraph paragraph = range.getParagraph(index - headers.size());
            if (paragraph.isInTable()) {
                StringBuilder builder = new StringBuilder();
                // the paragraph belongs to a table, so get it in one piece
                Table table = range.getTable(paragraph);
                int numParagraphs = table.numParagraphs();
                for (int i = 0; i < table.numRows(); i++) {
                    TableRow row = table.getRow(i);
                    for (int j = 0; j < row.numCells(); j++) {
                        TableCell cell = row.getCell(j);
                        String text = cell.text();
                        builder.append(text);
                        if (j < row.numCells() - 1) {
                            builder.append('\t');
                        }
                    }
                    if (i < table.numRows() - 1) {
                        builder.append('\n');
                    }
                }
                // For example, a table of six paragraphs reached at index 5 moves the index to 11,
                // the first position after it. Its cells are therefore not returned again as
                // separate paragraphs.
                index += numParagraphs; // jump over table paragraphs
                return builder.toString();
            } else if (paragraph.isInList()) {
                index++;
                return " - " + paragraph.text();
            } else {
                index++;
                return paragraph.text();
            }
        } else if (index < headers.size() + nrOfParagraphs + footers.size()) {   // last footer
            // Subtracting both earlier section sizes gives the footer's position. For example,
            // with 2 headers and 10 paragraphs, index 12 returns footers[0].
            return footers.get(index++ - headers.size() - nrOfParagraphs);
        } else {
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        parentStream.close();
    }
}
