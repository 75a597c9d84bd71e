/*
 * Checks through Render that block signatures set size, alignment, indent, colour, font family and
 * named destinations, that text with an incomplete signature is left alone, and that a signature's
 * attributes may come in any order.
 */
package com.dranedor.plextile;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockTest
{
    /**
     * Ten blocks, one per kind of signature; the bc block holds markup, stars and quotes that must
     * come out unchanged.
     */
    private static final String SAMPLE = "h1. Title\n\nh3>. Right heading\n\np=. Centered text\n\n"
            + "p<>. Justified text that runs long enough to fill more than one line of the page, so that its spacing can be seen on every line but the last one of it.\n\n"
            + "p((. Indented paragraph\n\np(#intro){color:blue}. Paragraph with id\n\nbq. A quotation\n\n"
            + "bc. code *not bold* <b> \"q\"\n\nfn1. The footnote text\n\nPlain paragraph.\n";

    @Test
    public void blockSignaturesLayTheirParagraphsOut() throws Exception
    {
        assertEquals("Title Right heading Centered text Justified text that runs long enough to fill more than one line of the page, "
                + "so that its spacing can be seen on every line but the last one of it. Indented paragraph Paragraph with id "
                + "A quotation code *not bold* <b> \"q\" The footnote text Plain paragraph.", join(Render.lines(SAMPLE)));

        ArrayList P = Render.paragraphs(SAMPLE, true);
        // Index 9 is the plain paragraph, the tenth block, used as the baseline for size and
        // indent.
        Paragraph plain = (Paragraph) P.get(9);

        // The size falls from h1 (24) to h3 (20) to body text (12).
        assertTrue(Render.chunk((Paragraph) P.get(0), "Title").getFont().getSize() > Render.chunk((Paragraph) P.get(1), "Right heading").getFont().getSize());
        assertTrue(Render.chunk((Paragraph) P.get(1), "Right heading").getFont().getSize() > Render.chunk(plain, "Plain paragraph.").getFont().getSize());
        assertEquals(Element.ALIGN_RIGHT, ((Paragraph) P.get(1)).getAlignment());
        assertEquals(Element.ALIGN_CENTER, ((Paragraph) P.get(2)).getAlignment());
        assertEquals(Element.ALIGN_JUSTIFIED, ((Paragraph) P.get(3)).getAlignment());
        // p(( adds 40 points of left indent.
        assertTrue(((Paragraph) P.get(4)).getIndentationLeft() > plain.getIndentationLeft());
        assertEquals(Color.BLUE, Render.chunk((Paragraph) P.get(5), "Paragraph with id").getFont().getColor());
        assertTrue(((Paragraph) P.get(6)).getIndentationLeft() > plain.getIndentationLeft());
        // The bc text is asserted in Courier, and the first assertion already shows its stars and
        // quotes unchanged.
        assertEquals(Font.COURIER, Render.chunk((Paragraph) P.get(7), "code *not bold* <b> \"q\"").getFont().getFamily());

        Set Destinations = Render.pdf(SAMPLE).getNamedDestinationFromStrings().keySet();

        // intro comes from the id in p(#intro), and fn1 from the footnote tag.
        assertTrue(Destinations.contains("intro") && Destinations.contains("fn1"));
    }

    @Test
    public void textWithoutACompleteSignatureStaysAsWritten() throws Exception
    {
        // Each fails SIGNATURE: Hello is no tag, h7 is past h6, p.x has no space after the dot,
        // and p(x opens a bracket followed by a character no attribute allows.
        assertEquals(Arrays.asList("Hello. World", "h7. Seven", "p.x", "p(x. y"), Render.lines("Hello. World\n\nh7. Seven\n\np.x\n\np(x. y"));
    }

    @Test
    public void attributesReadInAnyOrder() throws Exception
    {
        // Style comes first, then class and id, then alignment; #00f expands to #0000ff.
        ArrayList P = Render.paragraphs("p{color:#00f}(cls#x)>. a\n\np(cls). b\n\np)). c\n\np<. d\n\np<>. e", true);

        assertEquals(Element.ALIGN_RIGHT, ((Paragraph) P.get(0)).getAlignment());
        assertEquals(Color.BLUE, Render.chunk((Paragraph) P.get(0), "a").getFont().getColor());
        // (cls) names a class, so unlike (( it adds no indent.
        assertEquals(0f, ((Paragraph) P.get(1)).getIndentationLeft(), 0f);
        // )) pads 40 points on the right.
        assertTrue(((Paragraph) P.get(2)).getIndentationRight() > 0);
        assertEquals(Element.ALIGN_LEFT, ((Paragraph) P.get(3)).getAlignment());
        assertEquals(Element.ALIGN_JUSTIFIED, ((Paragraph) P.get(4)).getAlignment());
        // The id x from (cls#x) becomes a named destination.
        assertTrue(Render.pdf("p{color:#00f}(cls#x)>. a").getNamedDestinationFromStrings().containsKey("x"));
    }

    private static String join(ArrayList Lines)
    {
        String returnMe = "";

        for (int i = 0; i < Lines.size(); i++)
        {
            returnMe += ((i > 0) ? " " : "") + Lines.get(i);
        }

        return returnMe;
    }
}
