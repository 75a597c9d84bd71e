/*
 * Test helper that runs PdfParser against a Document and exposes what it produced, either as
 * rendered PDF text or as the Paragraph elements it added. pdf writes a real PDF into memory, and
 * lines reads page 1 of it back as normalized strings. paragraphs instead uses a Document subclass
 * that only records Paragraphs and lays nothing out, and chunk then finds a styled piece inside
 * one of them.
 */
package com.dranedor.plextile;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Runs PdfParser as a user does and reads what it made back.
 */
public class Render
{
    /**
     * A PDF made with parseTextile.
     */
    public static PdfReader pdf(String textile) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document doc = new Document();

        // The writer must be attached before open, and close flushes the PDF into out, so
        // toByteArray only holds a complete file after close.
        PdfWriter.getInstance(doc, out);
        doc.open();
        new PdfParser().parseTextile(textile, doc);
        doc.close();

        return new PdfReader(out.toByteArray());
    }

    /**
     * The text of the PDF's first page, each line trimmed with its spaces folded, and blank lines left out.
     */
    public static ArrayList lines(String textile) throws Exception
    {
        // Only page 1 is read, so any output that runs past one page is not seen by lines.
        String[] text = new PdfTextExtractor(pdf(textile)).getTextFromPage(1).split("\n");
        ArrayList Lines = new ArrayList();

        for (int i = 0; i < text.length; i++)
        {
            if (text[i].trim().length() > 0)
            {
                // Folding whitespace runs makes lines comparable whatever gaps the extractor
                // leaves between chunks; for example, "  Name   Age " becomes "Name Age".
                Lines.add(text[i].trim().replaceAll("\\s+", " "));
            }
        }

        return Lines;
    }

    /**
     * The paragraphs that a Document receives from parseTextile, or from parseTextileNoFilter.
     */
    public static ArrayList paragraphs(String textile, boolean filter)
    {
        final ArrayList Paragraphs = new ArrayList();
        // Overriding add keeps each Paragraph and drops every other element, always returning
        // true, so nothing is laid out or written.
        Document doc = new Document()
        {
            public boolean add(Element element)
            {
                if (element instanceof Paragraph)
                {
                    Paragraphs.add(element);
                }

                return true;
            }
        };

        // The document is opened just as in pdf, so the parser receives it in the same state.
        doc.open();

        if (filter)
        {
            new PdfParser().parseTextile(textile, doc);
        } else
        {
            new PdfParser().parseTextileNoFilter(textile, doc);
        }

        return Paragraphs;
    }

    /**
     * The first chunk of element whose text, trimmed, is content.
     */
    public static Chunk chunk(Element element, String content)
    {
        ArrayList Chunks = element.getChunks();

        for (int i = 0; i < Chunks.size(); i++)
        {
            Chunk C = (Chunk) Chunks.get(i);

            // Matching is on trimmed text, so a chunk " 25 " matches "25". When several chunks
            // match, the earliest wins, and when none does, an AssertionError listing all chunks
            // fails the test.
            if (C.getContent().trim().equals(content))
            {
                return C;
            }
        }

        throw new AssertionError("no chunk \"" + content + "\" in " + Chunks);
    }
}
