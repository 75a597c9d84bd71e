/*
 * Checks how PdfParser turns Textile tables into iText Tables held inside Paragraphs, using
 * Render.paragraphs for the Paragraph list and Render.lines for the rendered text. table finds the
 * first Table among a Paragraph's elements, and cell reads one Cell by row and column. cells
 * gathers the text of each occupied cell row by row, skipping positions left null, such as the one
 * covered by a colspan.
 */
package com.dranedor.plextile;

import com.lowagie.text.Cell;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Table;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TableTest
{
    @Test
    public void tablesComeOutWithTheirRowsAndCells() throws Exception
    {
        // The sample has a header row marked by '_.', a bold cell padded with spaces, a row whose
        // only cell spans two columns ('\2.'), and a table whose first line carries the table
        // style '{background:#ddd}.'. That style text must appear in no cell.
        String sample = "|_. Name|_. Age|\n|Alice|30|\n|Bob| *25* |\n\n|\\2. Wide|\n|a|b|\n\n{background:#ddd}.|x|y|\n|z|w|\n\nAfter the tables.\n";
        ArrayList P = Render.paragraphs(sample, true);

        assertEquals(Arrays.asList("Name", "Age", "Alice", "30", "Bob", "25"), cells(table((Paragraph) P.get(0))));
        // Row 2, column 1 is Bob's age, and the spaces in " *25* " do no harm because chunk trims.
        assertTrue(Render.chunk(cell(table((Paragraph) P.get(0)), 2, 1), "25").getFont().isBold());

        Table wide = table((Paragraph) P.get(1));

        assertEquals(2, wide.getColumns());
        // The spanning cell sits at column 0, leaving column 1 of row 0 null, which is why cells
        // yields only "Wide" for that row.
        assertEquals(2, cell(wide, 0, 0).getColspan());
        assertEquals(Arrays.asList("Wide", "a", "b"), cells(wide));
        assertEquals(Arrays.asList("x", "y", "z", "w"), cells(table((Paragraph) P.get(2))));
        assertEquals("After the tables.", ((Paragraph) P.get(3)).getContent().trim());
        // Each table row renders as one line, with its cells joined by a single space after
        // folding.
        assertEquals(Arrays.asList("Name Age", "Alice 30", "Bob 25", "Wide", "a b", "x y", "z w", "After the tables."), Render.lines(sample));

        // A row closed by '|' ends the table at its newline, whether text, text with a '|' or
        // the file's end follows. A row with a row style goes on with the table, and a line of
        // text just above a table stays text.
        String tail = "Intro.\n\n|a|b|\n|c|d|\nText after the rows.\n\n|e|f|\n{color:red}. |g|h|\n\nResults:\n|i|j|\nSee x|y and z|w.\n";

        // Index 0 is left unchecked, and the three tables are expected in Paragraphs 1 to 3; table
        // skips any other elements each of them holds.
        P = Render.paragraphs(tail, true);
        assertEquals(Arrays.asList("a", "b", "c", "d"), cells(table((Paragraph) P.get(1))));
        assertEquals(Arrays.asList("e", "f", "g", "h"), cells(table((Paragraph) P.get(2))));
        assertEquals(Arrays.asList("i", "j"), cells(table((Paragraph) P.get(3))));
        // The last line keeps its '|' characters because it neither starts nor ends with one, so
        // it is not read as a row.
        assertEquals(Arrays.asList("Intro.", "a b", "c d", "Text after the rows.", "e f", "g h", "Results:", "i j", "See x|y and z|w."), Render.lines(tail));
    }

    @Test
    public void cellAttributesAreReadAndHidden()
    {
        // Attribute prefixes before '.' are '_' for a header, '>' for alignment, '\3' for a span,
        // '{...}' for a style, '(cls)' for a class and '[en]' for a language. The second row's
        // four cells set the column count to 4, and none of the prefixes may show in cell text.
        Table T = table((Paragraph) Render.paragraphs("|_>. h|\\3. c|\n|{color:red}. a|(cls). b|[en]. c|x|", true).get(0));

        assertEquals(4, T.getColumns());
        assertEquals(3, cell(T, 0, 1).getColspan());
        assertEquals(Arrays.asList("h", "c", "a", "b", "c", "x"), cells(T));
    }

    private static Table table(Paragraph p)
    {
        // A Paragraph is itself a list of elements, so size and get walk its contents directly.
        for (int i = 0; i < p.size(); i++)
        {
            if (p.get(i) instanceof Table)
            {
                return (Table) p.get(i);
            }
        }

        throw new AssertionError("no table in " + p);
    }

    private static Cell cell(Table T, int row, int column)
    {
        // The cast assumes the element found at that position is a Cell and not a nested table.
        return (Cell) T.getElement(row, column);
    }

    /**
     * The text of each cell, row by row.
     */
    private static ArrayList cells(Table T)
    {
        ArrayList Texts = new ArrayList();

        for (int row = 0; row < T.size(); row++)
        {
            // Every column index is visited and null positions are skipped, so a spanned cell is
            // counted once at its starting column.
            for (int column = 0; column < T.getColumns(); column++)
            {
                if (cell(T, row, column) != null)
                {
                    String text = "";
                    ArrayList Chunks = cell(T, row, column).getChunks();

                    for (int i = 0; i < Chunks.size(); i++)
                    {
                        // Chunks are joined without separators, so a styled word such as "*25*"
                        // runs into its neighbours, and the trim then removes the cell's outer
                        // spaces.
                        text += ((com.lowagie.text.Chunk) Chunks.get(i)).getContent();
                    }

                    Texts.add(text.trim());
                }
            }
        }

        return Texts;
    }
}
