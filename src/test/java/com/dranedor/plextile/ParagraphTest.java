/*
 * Checks that PdfParser turns Textile paragraphs into styled iText content, and it does so in two
 * ways. Render.lines extracts the rendered page's text, while Render.paragraphs catches the
 * Paragraph elements a Document receives and Render.chunk finds a styled piece in one of them by
 * its trimmed text. SAMPLE holds four blocks separated by blank lines, so list index n from
 * paragraphs matches block n. contents trims each Paragraph's text so that whole blocks can be
 * compared as plain strings.
 */
package com.dranedor.plextile;

import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParagraphTest
{
    /**
     * Each block tests one concern: inline markers, then typographic replacements and escapes,
     * then doubled markers at a line's start, then a code block followed by more markup. The blank
     * lines between blocks must stay for the indexes used below to hold.
     */
    private static final String SAMPLE = "Plain *strong* _em_ -del- +ins+ a ^sup^ and ~sub~ @code@ %{color:red}red% **b** __i__ ??cite??\n\n"
            + "Wait... 3 -- 4, 2 x 3, A - B, (tm) (r) (c), \"quoted\" and don't, \\*not bold\\*, a < b & c > d.\n\n"
            + "**b** at the start and __i__ after.\n\n"
            + "Some code: <code>a--b...</code> *bold* -- after.\n";

    @Test
    public void paragraphsComeOutInTheirStylesWithTypography() throws Exception
    {
        // The expected lines show every marker removed. They also show '--' between spaces
        // becoming an em dash, ' - ' an en dash, ' x ' between digits a multiplication sign and
        // '...' an ellipsis. Backslash-escaped asterisks stay literal, and text inside <code>
        // keeps its dashes and dots.
        assertEquals(Arrays.asList("Plain strong em del ins a sup and sub code red b i cite",
                "Wait\u2026 3 \u2014 4, 2 \u00d7 3, A \u2013 B, \u2122 \u00ae \u00a9, \u201cquoted\u201d and don\u2019t, *not bold*, a < b & c > d.",
                "b at the start and i after.", "Some code: <code>a--b...</code> bold \u2014 after."), Render.lines(SAMPLE));

        ArrayList Paragraphs = Render.paragraphs(SAMPLE, true);
        Paragraph p = (Paragraph) Paragraphs.get(0);

        assertTrue(Render.chunk(p, "strong").getFont().isBold());
        assertTrue(Render.chunk(p, "em").getFont().isItalic());
        assertTrue(Render.chunk(p, "del").getFont().isStrikethru());
        assertTrue(Render.chunk(p, "ins").getFont().isUnderlined());
        // Only the sign of the rise is checked, positive raising the chunk and negative lowering
        // it, so the exact offset can change without breaking the test.
        assertTrue(Render.chunk(p, "sup").getTextRise() > 0);
        assertTrue(Render.chunk(p, "sub").getTextRise() < 0);
        assertEquals(Font.COURIER, Render.chunk(p, "code").getFont().getFamily());
        assertEquals(Color.RED, Render.chunk(p, "red").getFont().getColor());
        assertTrue(Render.chunk(p, "b").getFont().isBold());
        assertTrue(Render.chunk(p, "i").getFont().isItalic());
        assertTrue(Render.chunk(p, "cite").getFont().isItalic());

        // Block 2 starts with '**', which checks that doubled markers are still read as markup at
        // the very start of a line.
        p = (Paragraph) Paragraphs.get(2);
        assertTrue(Render.chunk(p, "b").getFont().isBold());
        assertTrue(Render.chunk(p, "i").getFont().isItalic());

        // A code block keeps its text, and markup after it is still read.
        assertTrue(Render.chunk((Paragraph) Paragraphs.get(3), "bold").getFont().isBold());
    }

    @Test
    public void unfilteredTextInItsEscapedFormGivesTheSameText()
    {
        // Only <, > and the double quote are escaped, and & stays raw in both inputs. The
        // unfiltered parse of the escaped text must give the same trimmed paragraph text as the
        // filtered parse of the raw sample.
        String escaped = SAMPLE.replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");

        assertEquals(contents(Render.paragraphs(SAMPLE, true)), contents(Render.paragraphs(escaped, false)));
    }

    @Test
    public void markersInsideWordsStayText() throws Exception
    {
        // Underscores and asterisks with word characters on both sides are not taken as emphasis
        // markers.
        assertEquals(Arrays.asList("file_name_here and 2*3*4"), Render.lines("file_name_here and 2*3*4"));
    }

    @Test
    public void nestedTagsCombineAndAColourEndsWithItsSpan()
    {
        Paragraph p = (Paragraph) Render.paragraphs("*bold _both_ bold* %{color:#0000ff}blue% plain", true).get(0);
        Font both = Render.chunk(p, "both").getFont();

        assertTrue(both.isBold() && both.isItalic());
        assertEquals(Color.BLUE, Render.chunk(p, "blue").getFont().getColor());
        // A null colour shows that the blue set inside the span did not carry past its closing
        // '%'.
        assertNull(Render.chunk(p, "plain").getFont().getColor());
    }

    @Test
    public void windowsLineBreaksSeparateBlocks()
    {
        // "\r\n\r\n" must count as a blank line just like "\n\n", giving two paragraphs.
        assertEquals(Arrays.asList("one", "two"), contents(Render.paragraphs("one\r\n\r\ntwo", true)));
    }

    private static ArrayList contents(ArrayList Paragraphs)
    {
        ArrayList Contents = new ArrayList();

        for (int i = 0; i < Paragraphs.size(); i++)
        {
            Contents.add(((Paragraph) Paragraphs.get(i)).getContent().trim());
        }

        return Contents;
    }
}
