/*
 * Checks through Render that # and * markers become numbered and bulleted iText Lists nested by
 * depth, that item text keeps its inline styling and stays in order beside the surrounding text
 * and tables, and that a star without a space is read as bold.
 */
package com.dranedor.plextile;

import com.lowagie.text.Chunk;
import com.lowagie.text.ListItem;
import com.lowagie.text.Paragraph;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ListTest
{
    @Test
    public void listsComeOutNumberedBulletedAndNested() throws Exception
    {
        // Three blocks: a numbered list with a nested pair, a bulleted list, and a paragraph whose
        // list sits between two lines of text.
        String sample = "# first\n# second with *bold*\n## nested one\n## nested two\n# third\n\n* apple\n* banana\n\nShopping:\n* milk\n* bread\nThanks\n";
        ArrayList P = Render.paragraphs(sample, true);

        assertEquals(Arrays.asList("#(first|second with bold|#(nested one|nested two)|third)"), describe((Paragraph) P.get(0)));
        assertTrue(Render.chunk((Paragraph) P.get(0), "bold").getFont().isBold());
        assertEquals(Arrays.asList("*(apple|banana)"), describe((Paragraph) P.get(1)));
        // The text before and after the list stays as separate pieces around it.
        assertEquals(Arrays.asList("Shopping:", "*(milk|bread)", "Thanks"), describe((Paragraph) P.get(2)));

        // The PDF shows each item's text once, and its markers only as numbers and bullets.
        ArrayList Lines = Render.lines(sample);
        ArrayList Texts = new ArrayList();

        for (int i = 0; i < Lines.size(); i++)
        {
            // Drops lines that hold only a number label such as 1. or a bullet.
            if (!((String) Lines.get(i)).matches("\\d+\\.|\u2022"))
            {
                Texts.add(Lines.get(i));
            }
        }

        assertEquals(Arrays.asList("first", "second with bold", "nested one", "nested two", "third", "apple", "banana", "Shopping:", "milk", "bread", "Thanks"), Texts);

        // Text between a list and a table stays between them.
        assertEquals(Arrays.asList("\u2022", "\u2022", "a", "b", "See the table:", "x y"), Render.lines("* a\n* b\nSee the table:\n|x|y|"));
    }

    @Test
    public void itemRangesHoldTheirText()
    {
        // A tag that closes on the last item's last character, attributes on the first marker, and
        // a marker two levels deeper than the one above it.
        Paragraph p = (Paragraph) Render.paragraphs("* a *b*\nThanks", true).get(0);

        assertEquals(Arrays.asList("*(a b)", "Thanks"), describe(p));
        assertTrue(Render.chunk(p, "b").getFont().isBold());
        assertEquals(Arrays.asList("#(one|two)"), describe((Paragraph) Render.paragraphs("#(cls) one\n# two", true).get(0)));
        // The depth-2 item under a depth-0 one opens two lists, one per skipped level, and d
        // returns to the outer list.
        assertEquals(Arrays.asList("#(a|#(#(c))|d)"), describe((Paragraph) Render.paragraphs("# a\n### c\n# d", true).get(0)));
    }

    @Test
    public void aMarkerWithoutASpaceIsNoList()
    {
        // Without a space after it, the leading * opens a bold tag, not a list.
        assertEquals(Arrays.asList("bold and more"), describe((Paragraph) Render.paragraphs("*bold* and more", true).get(0)));
    }

    /**
     * The paragraph's pieces: text as it reads, a list as # or * with its items in brackets.
     */
    private static ArrayList describe(Paragraph p)
    {
        ArrayList Pieces = new ArrayList();
        String text = "";

        for (int i = 0; i < p.size(); i++)
        {
            if (p.get(i) instanceof com.lowagie.text.List)
            {
                // Text gathered before a list is flushed as one trimmed piece, and blank runs are
                // dropped.
                if (text.trim().length() > 0)
                {
                    Pieces.add(text.trim());
                }

                Pieces.add(describe((com.lowagie.text.List) p.get(i)));
                text = "";
            } else
            {
                // Every element that is not a List is taken as a Chunk.
                text += ((Chunk) p.get(i)).getContent();
            }
        }

        if (text.trim().length() > 0)
        {
            Pieces.add(text.trim());
        }

        return Pieces;
    }

    private static String describe(com.lowagie.text.List L)
    {
        String returnMe = L.isNumbered() ? "#(" : "*(";

        for (int i = 0; i < L.getItems().size(); i++)
        {
            Object item = L.getItems().get(i);

            // An entry that is not a ListItem is taken as a nested List and described recursively.
            returnMe += ((i > 0) ? "|" : "") + ((item instanceof ListItem) ? ((ListItem) item).getContent().trim() : describe((com.lowagie.text.List) item));
        }

        return returnMe + ")";
    }
}
