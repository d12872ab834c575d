/*
 * Turns an OOXML Word document into a sequence of text pieces: header texts, then one piece per
 * body element, then footer texts, then null. The constructor collects whichever of the
 * first-page, even-page and default headers and footers exist, plus the document's body elements.
 * One index then walks across the three lists in that order. Paragraphs render their runs plus any
 * comment and footnote text, and numbered paragraphs get a " - " prefix. Tables render cells
 * joined by tabs with each row ending in a newline, and content controls give their content text.
 */
package com.lorretra.river.docs.streams;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.model.XWPFCommentsDecorator;
import org.apache.poi.xwpf.model.XWPFHeaderFooterPolicy;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.ICell;
import org.apache.poi.xwpf.usermodel.IRunElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFSDTCell;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

public class WordDocXStream implements TextStream {

    private InputStream parentInputStream;
    private final List<XWPFHeader> headers;
    private final List<XWPFFooter> footers;
    private final List<IBodyElement> bodyElements;
    /**
     * Shared position across headers, body elements and footers. Its upper bound is the sum of the
     * three list sizes.
     */
    private int index = 0;

    public WordDocXStream(InputStream parentInputStream) throws IOException {
        this.parentInputStream = parentInputStream;
        XWPFDocument document = new XWPFDocument(parentInputStream);

        XWPFHeaderFooterPolicy headerFooterPolicy = document.getHeaderFooterPolicy();

        // headers
        headers = new ArrayList<>();
        // When the document has no header/footer policy, both lists stay empty and the stream
        // starts directly with the body.
        if(headerFooterPolicy != null) {
            XWPFHeader header = headerFooterPolicy.getFirstPageHeader();
            if (header != null) {
                headers.add(header);
            }
            header = headerFooterPolicy.getEvenPageHeader();
            if (header != null) {
                headers.add(header);
            }
            header = headerFooterPolicy.getDefaultHeader();
            if (header != null) {
                headers.add(header);
            }
        }

        // footers
        footers = new ArrayList<>();
        if(headerFooterPolicy != null) {
            XWPFFooter footer = headerFooterPolicy.getFirstPageFooter();
            if (footer != null) {
                footers.add(footer);
            }
            footer = headerFooterPolicy.getEvenPageFooter();
            if (footer != null) {
                footers.add(footer);
            }
            footer = headerFooterPolicy.getDefaultFooter();
            if (footer != null) {
                footers.add(footer);
            }
        }

        // body
        bodyElements = document.getBodyElements();

    }

    private String getBodyElementText(IBodyElement e){
        if(e instanceof XWPFParagraph){
            return getParagraphText((XWPFParagraph)e);
        }
        else if(e instanceof XWPFTable){
            return getTableText((XWPFTable)e);
        }
        else if(e instanceof XWPFSDT) {
            return ((XWPFSDT) e).getContent().getText();
        }
        else{
            // Other element kinds give an empty string rather than null, because a null from
            // nextText would end the stream before the remaining elements and footers.
            return "";
        }
    }

    private String getParagraphText(XWPFParagraph paragraph) {
        StringBuilder builder = new StringBuilder();
        String numFmt = paragraph.getNumFmt();
        // A non-null numbering format marks a numbered or list paragraph. It is shown as a " - "
        // bullet instead of its number.
        if (numFmt != null) {
            builder.append(" - ");
        }
        for(IRunElement run : paragraph.getRuns()){
            builder.append(run.toString());
        }
        // Any comment text follows the run text in the same piece, with a trailing newline. An
        // empty comment text adds nothing.
        XWPFCommentsDecorator decorator = new XWPFCommentsDecorator(paragraph, null);
        String commentText = decorator.getCommentText();
        if(commentText.length() > 0){
            builder.append(commentText).append('\n');
        }
        String footnoteText = paragraph.getFootnoteText();
        if(footnoteText != null && footnoteText.length() > 0){
            builder.append(footnoteText).append('\n');
        }
        return builder.toString();
    }

    private String getTableText(XWPFTable table) {
        StringBuilder builder = new StringBuilder();
        for(XWPFTableRow row : table.getRows()){
            List<ICell> cells = row.getTableICells();
            for(int i = 0; i < cells.size(); i++){
                ICell cell = cells.get(i);
                if(cell instanceof XWPFTableCell){
                    builder.append(((XWPFTableCell) cell).getTextRecursively());
                }
                else if(cell instanceof XWPFSDTCell){
                    builder.append(((XWPFSDTCell) cell).getContent().getText());
                }
                // Tabs go only between cells, so a two-cell row reads "a\tb\n". Cells of other
                // kinds add no text but still get their separator.
                if(i < cells.size()-1){
                    builder.append("\t");
                }
            }
            builder.append('\n');
        }
        return builder.toString();
    }

    @Override
    public String nextText() {

        // Each branch subtracts the sizes of earlier sections from the index. For example, with 3
        // headers and 20 body elements, index 3 returns body element 0 and index 23 returns the
        // first footer.
        if (index < headers.size()) {
            return headers.get(index++).getText(); // first headers are returned
        }

        else if (index < headers.size() + bodyElements.size()) {
            // document body (XWPFTable, XWPFParagraph or XWPFSDT object)
            return getBodyElementText(bodyElements.get(index++ - headers.size()));
        }

        else if (index < headers.size() + bodyElements.size() + footers.size()) {
            // last footers are returned
            return footers.get(index++ - headers.size() - bodyElements.size()).getText();
        }
        else {
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        parentInputStream.close();
    }
}
