/*
 * Turns a binary Excel workbook into text events, one per spreadsheet row, with the cells of a row
 * joined by tabs and each worksheet's name sent before its rows. The constructor loads the whole
 * file system, and parse streams its workbook records through a format tracker into TextListener.
 * TextListener decides what each record contributes and buffers the current row in a StringBuilder
 * that it shares with parse. A row is sent when a cell from another row arrives, when the next
 * worksheet starts, or, for the last row, by parse after all records are read.
 */
package com.lorretra.river.docs.parsers;

import com.lorretra.river.docs.DocumentParser;
import com.lorretra.river.docs.TextEventHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;

import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelParser implements DocumentParser
{

    public static final Logger logger = LoggerFactory.getLogger(ExcelParser.class);

    private POIFSFileSystem poifsFileSystem;

    /**
     * The workbook is fully read into a POIFS file system here, so parse works from that and not
     * from the stream.
     */
    public ExcelParser(InputStream inputStream) throws IOException
    {
        this.poifsFileSystem = new POIFSFileSystem(inputStream);
    }

    @Override
    public void parse(TextEventHandler textEventHandler) throws IOException, BadLocationException
    {
        // TextListener needs the tracker to format number cells, and the tracker needs
        // TextListener as its delegate, so the tracker is handed back after both exist and before
        // any record is processed; a NumberRecord arriving earlier would fail on a null tracker.
        TextListener textListener = new TextListener(textEventHandler);
        FormatTrackingHSSFListener formatTrackingHSSFListener = new FormatTrackingHSSFListener(textListener);
        textListener.setFormatTrackingHSSFListener(formatTrackingHSSFListener);
        HSSFEventFactory factory = new HSSFEventFactory();
        HSSFRequest request = new HSSFRequest();
        // Each record reaches the format tracker first, which notes format and style data and then
        // passes the record on to TextListener.processRecord.
        request.addListenerForAllRecords(formatTrackingHSSFListener);
        // Runs synchronously: all records are delivered in file order before this returns, and
        // most row events are already sent by then.
        factory.processWorkbookEvents(request, poifsFileSystem.getRoot());
        // The final row of the last worksheet is still buffered, because no later cell or sheet
        // start flushed it; it is empty only when nothing was appended after the last flush.
        StringBuilder stringBuilder = textListener.getStringBuilder();
        if (stringBuilder.length() > 0)
        {
            textEventHandler.handleEvent(stringBuilder.toString());
        }

    }

    /**
     * Nothing is released here, and the input stream given to the constructor is not closed by
     * this class.
     */
    @Override
    public void close() throws IOException
    {
    }

    /**
     * Receives every workbook record in file order, keeps the shared string table and sheet names
     * from the workbook globals, and turns cell records into tab-joined row text.
     */
    private static class TextListener implements HSSFListener
    {
        private TextEventHandler textEventHandler;
        private FormatTrackingHSSFListener formatTrackingHSSFListener;
        /**
         * Shared string table from the workbook globals; LabelSST cells hold only an index into
         * it.
         */
        private SSTRecord sstRecord;
        /**
         * Names in the order of the BoundSheet records, indexed by sheetNum as each top-level
         * sheet starts.
         */
        private final List<String> sheetNames;
        /**
         * Text of the current row, not yet sent; parse reads it after processing to send the last
         * row.
         */
        private final StringBuilder stringBuilder = new StringBuilder();
        /**
         * Starts at -1 so the first sheet start record moves it to index 0 in sheetNames.
         */
        private int sheetNum = -1;
        /**
         * How many substreams are open; a sheet's substream starts at depth 0, a chart embedded in
         * a worksheet inside it.
         */
        private int substreamDepth = 0;
        /**
         * Row of the last cell appended; reset to -1 at each worksheet start so that sheet's first
         * cell always opens a new line.
         */
        private int rowNum;
        /**
         * Never set to true, so string records following formulas are skipped.
         */
        private boolean outputNextStringValue = false;
        private int nextRow = -1;


        public TextListener(TextEventHandler textEventHandler)
        {
            this.textEventHandler = textEventHandler;
            sheetNames = new ArrayList<>();
        }


        public void setFormatTrackingHSSFListener(FormatTrackingHSSFListener formatTrackingHSSFListener)
        {
            this.formatTrackingHSSFListener = formatTrackingHSSFListener;
        }

        public StringBuilder getStringBuilder()
        {
            return stringBuilder;
        }

        /**
         * Each record yields at most one piece of text and its row; a record that leaves thisText
         * null adds nothing to the output.
         */
        public void processRecord(Record record)
        {
            String thisText = null;
            int thisRow = -1;
            switch (record.getSid())
            {
                case BoundSheetRecord.sid:
                    BoundSheetRecord sr = (BoundSheetRecord) record;
                    // BoundSheet records sit in the workbook globals ahead of the sheet
                    // substreams, so all names are known before any sheet starts.
                    sheetNames.add(sr.getSheetname());
                    break;
                case BOFRecord.sid:
                    BOFRecord bof = (BOFRecord) record;
                    // Every sheet starts at the top level and has its name in sheetNames, chart
                    // and macro sheets too; workbook globals and embedded charts do not advance
                    // sheetNum, or names would go out of step. Only worksheets give output.
                    if (substreamDepth++ == 0 && bof.getType() != BOFRecord.TYPE_WORKBOOK)
                    {
                        sheetNum++;
                    }
                    // The previous worksheet's last row is still in the builder, so it goes out in
                    // the same event as this sheet's name; for example "1\t2" followed by sheet
                    // "Data" is sent as "1\t2\nData\n".
                    if (bof.getType() == BOFRecord.TYPE_WORKSHEET)
                    {
                        rowNum = -1;
                        stringBuilder.append("\n").append(sheetNames.get(sheetNum)).append("\n");
                        textEventHandler.handleEvent(stringBuilder.toString());
                        stringBuilder.setLength(0);
                    }
                    break;
                case EOFRecord.sid:
                    // Closing a substream lets the next top-level BOF be counted as a new sheet
                    // again.
                    substreamDepth--;
                    break;
                case SSTRecord.sid:
                    sstRecord = (SSTRecord) record;
                    break;
                case NoteRecord.sid:
                    NoteRecord noteRecord = (NoteRecord) record;
                    // A note supplies only a row, so with thisText null it adds no output.
                    thisRow = noteRecord.getRow();
                    break;
                case FormulaRecord.sid:
                    FormulaRecord formulaRecord = (FormulaRecord) record;
                    thisRow = formulaRecord.getRow();
                    try
                    {
                        // The cell contributes its formula expression text, rebuilt from the
                        // parsed tokens without a workbook, not its computed result.
                        thisText = HSSFFormulaParser.toFormulaString(null, formulaRecord.getParsedExpression());
                    }
                    catch (RuntimeException e)
                    {
                        // On failure thisText stays null, so this cell is skipped and processing
                        // goes on.
                        logger.debug(e.getMessage());
                    }
                    break;
                case StringRecord.sid://make sure you have the previous cell ref
                    if (outputNextStringValue)
                    {
                        StringRecord stringRecord = (StringRecord) record;
                        thisText = stringRecord.getString();
                        thisRow = nextRow;
                        outputNextStringValue = false;
                    }
                    break;
                case LabelRecord.sid:
                    LabelRecord labelRecord = (LabelRecord) record;
                    thisRow = labelRecord.getRow();
                    thisText = labelRecord.getValue();
                    break;
                case LabelSSTRecord.sid:
                    LabelSSTRecord labelSSTRecord = (LabelSSTRecord) record;
                    thisRow = labelSSTRecord.getRow();
                    // Without the table the index cannot be resolved, and the exception leaves
                    // processRecord.
                    if (sstRecord == null)
                    {
                        throw new IllegalStateException("No SST record found");
                    }
                    thisText = sstRecord.getString(labelSSTRecord.getSSTIndex()).toString();
                    break;
                case NumberRecord.sid:
                    NumberRecord numberRecord = (NumberRecord) record;
                    thisRow = numberRecord.getRow();
                    // The tracker applies the cell's number or date format, so the text matches
                    // what the format shows rather than the raw double.
                    thisText = formatTrackingHSSFListener.formatNumberDateCell(numberRecord);
                    break;

                default:
                    break;
            }

            // Example: cells row 0 "a", row 0 "b", row 1 "c" after a sheet start: "a" opens row 0
            // into an empty builder, "b" gets a tab to make "a\tb", and "c" sends "a\tb" and
            // starts a new buffer with "c".
            if (thisText != null)
            {
                if (thisRow != this.rowNum) // new line
                {
                    this.rowNum = thisRow;
                    if (stringBuilder.length() > 0)
                    {
                        textEventHandler.handleEvent(stringBuilder.toString());
                        stringBuilder.setLength(0);
                    }
                }
                else // append tab
                {
                    stringBuilder.append("\t");
                }
                stringBuilder.append(thisText);
            }
        }


    }
}
