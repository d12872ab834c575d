/*
 * Turns an OOXML workbook into text events by streaming each sheet's XML with SAX, sending one
 * tab-joined line per row plus header and footer text. The constructor opens the package, parse
 * reads the shared strings and styles once and feeds every sheet stream through a fresh
 * ExcelSheetHandler, and close releases the package.
 */
package com.lorretra.river.docs.parsers;

import com.lorretra.river.docs.DocumentParser;
import com.lorretra.river.docs.TextEventHandler;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.text.BadLocationException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.extractor.XSSFEventBasedExcelExtractor;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.xmlbeans.XmlException;
import org.xml.sax.SAXException;

public class ExcelXParser implements DocumentParser
{

    private final OPCPackage opcPackage;


    public ExcelXParser(InputStream inputStream) throws IOException
    {
        try
        {
            // Format errors are rethrown as IOException so callers deal with one exception type.
            opcPackage = OPCPackage.open(inputStream);
        } catch (InvalidFormatException e)
        {
            throw new IOException(e);
        }
    }

    @Override
    public void parse(TextEventHandler textEventHandler) throws IOException, BadLocationException
    {
        try
        {
            // The extractor is used here only for processSheet, which parses one sheet's XML and
            // calls the handler for each row and cell.
            XSSFEventBasedExcelExtractor eventBasedExcelExtractor = new XSSFEventBasedExcelExtractor(opcPackage);
            // Shared strings and styles are loaded once and reused for every sheet.
            ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(opcPackage);
            XSSFReader xssfReader = new XSSFReader(opcPackage);
            StylesTable styles = xssfReader.getStylesTable();
            XSSFReader.SheetIterator sheetIterator = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
             while (sheetIterator.hasNext())
            {
                // Each sheet stream is closed once its sheet is done, even if processing throws.
                try (InputStream sheetInputStream = sheetIterator.next())
                {
                    // A new handler per sheet starts with an empty builder; the comments argument
                    // is null.
                    eventBasedExcelExtractor.processSheet(new ExcelSheetHandler(textEventHandler), styles, null, strings, sheetInputStream);
                }
            }
        }
        catch (SAXException | XmlException | OpenXML4JException e)
        {
            // Parse and package errors are rethrown as IOException.
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException
    {
        opcPackage.close();
    }

    /**
     * Collects one row's formatted cell values and sends them as one event when the row ends.
     */
    protected class ExcelSheetHandler implements XSSFSheetXMLHandler.SheetContentsHandler
    {
        private StringBuilder builder = new StringBuilder();
        private TextEventHandler textEventHandler;

        public ExcelSheetHandler(TextEventHandler textEventHandler)
        {
            this.textEventHandler = textEventHandler;
        }

        @Override
        public void startRow(int rowNum)
        {
            builder.setLength(0);
        }

        @Override
        public void endRow(int rowNum)
        {
            // Sent for each row the parser reports, so a row with no cells gives an empty string.
            textEventHandler.handleEvent(builder.toString());
        }

        @Override
        public void cell(String cellReference, String formattedValue, XSSFComment comment)
        {
            // A tab goes in only once the builder has text, so "a" then "b" gives "a\tb", and an
            // empty first value is followed by no tab.
            if (this.builder.length() > 0)
            {
                this.builder.append("\t");
            }
            this.builder.append(formattedValue);
        }

        @Override
        public void headerFooter(String text, boolean isHeader, String tagName)
        {
            // Header and footer text is sent as an event of its own, apart from the row lines.
            textEventHandler.handleEvent(text);
        }
    }
}
