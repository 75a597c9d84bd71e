/*
 * Converts the Textile file named in args[0], read as UTF-8, into a PDF at args[1]: a PdfWriter is
 * bound to the Document before open, PdfParser fills it, and close finishes the file.
 */
package com.dranedor.plextile;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Turns a Textile file (UTF-8) into a PDF: Example in.textile out.pdf
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Document doc = new Document();

        PdfWriter.getInstance(doc, new FileOutputStream(args[1]));
        doc.open();
        new PdfParser().parseTextile(text, doc);
        doc.close();
    }
}
