/*
 * Renders sample Textile through Render and checks the visible text, the page-1 link annotations,
 * the named destinations, the image chunks and the raised footnote numbers. Together they show
 * that link, alias, image, footnote and acronym sources are left out of the text and resolve to
 * the right targets.
 */
package com.dranedor.plextile;

import com.lowagie.text.Chunk;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LinkTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void linksAliasesImagesFootnotesAndAcronymsComeOut() throws Exception
    {
        File logo = folder.newFile("logo.png");

        // A real 16 by 16 PNG is written so that Image.getInstance can load it for both image
        // forms.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", logo);

        String sample = "[home]http://example.com/\n\nSee \"the site\":http://example.org/ and \"home\":home today.\n\n"
                + "p(#target). Target paragraph.\n\nJump to \"the target\":target please.\n\n"
                + "Logo: !" + logo + "! and linked !" + logo + "!:http://example.com/ here.\n\n"
                + "A claim[1] and NASA(National Aeronautics and Space Administration) too.\n\nfn1. The footnote.\n";

        // The alias line yields no text, each link source is replaced by its label, images leave
        // only the text around them, and the acronym gains a space before its words.
        assertEquals(Arrays.asList("See the site and home today.", "Target paragraph.", "Jump to the target please.", "Logo: and linked here.",
                "A claim1 and NASA (National Aeronautics and Space Administration) too.", "The footnote."), Render.lines(sample));

        PdfReader reader = Render.pdf(sample);
        HashMap Destinations = reader.getNamedDestinationFromStrings();

        // Annotations come in page order: the plain link, the alias resolved to its url, the local
        // jump to target, the linked image and the footnote reference to fn1; the unlinked image
        // adds none.
        assertEquals(Arrays.asList("http://example.org/", "http://example.com/", show((PdfObject) Destinations.get("target")),
                "http://example.com/", show((PdfObject) Destinations.get("fn1"))), links(reader));

        ArrayList P = Render.paragraphs(sample, true);

        // Index 4 is the Logo block, the fifth counting the alias line.
        assertEquals("Logo: [image] and linked [image] here.", withImages((Paragraph) P.get(4)).trim());
        assertTrue(Render.chunk((Paragraph) P.get(5), "1").getTextRise() > 0);
    }

    @Test
    public void sourcesAreHiddenWhereverTheyStand() throws Exception
    {
        PdfReader reader = Render.pdf("\"a\":http://x.org/ mid \"b\":http://y.org/");

        assertEquals(Arrays.asList("a mid b"), Render.lines("\"a\":http://x.org/ mid \"b\":http://y.org/"));
        assertEquals(Arrays.asList("http://x.org/", "http://y.org/"), links(reader));
        // The footnote digits stay as text and the acronym gains its space, even mid-line after a
        // comma.
        assertEquals(Arrays.asList("x12 y, ABC (d e)"), Render.lines("x[12] y, ABC(d e)"));

        // An alias whose url ends where a code block begins keeps the url whole.
        String alias = "[c]http://z.org/<code>q</code> and \"c\":c here";

        assertEquals(Arrays.asList("<code>q</code> and c here"), Render.lines(alias));
        assertEquals(Arrays.asList("http://z.org/"), links(Render.pdf(alias)));
    }

    @Test
    public void textThatOnlyLooksLikeASourceStays() throws Exception
    {
        // None of these completes a machine's pattern, so the line keeps every character.
        assertEquals(Arrays.asList("[a] A(b) x!a.png! [note]text more"), Render.lines("[a] A(b) x!a.png! [note]text more"));
    }

    /**
     * The URI of each link on page 1, or the destination that it jumps to.
     */
    private static ArrayList links(PdfReader reader)
    {
        // Each annotation's action is resolved from its reference: a URI action gives its string
        // and a GoTo action gives its D destination printed by show, so both compare with what
        // getNamedDestinationFromStrings holds.
        ArrayList Links = new ArrayList();
        PdfArray Annotations = reader.getPageN(1).getAsArray(PdfName.ANNOTS);

        for (int i = 0; i < Annotations.size(); i++)
        {
            PdfDictionary action = (PdfDictionary) PdfReader.getPdfObject(Annotations.getAsDict(i).get(PdfName.A));

            Links.add((action.get(PdfName.URI) != null) ? action.getAsString(PdfName.URI).toString() : show(action.get(PdfName.D)));
        }

        return Links;
    }

    private static String show(PdfObject destination)
    {
        // Resolving first makes an indirect reference print the same as the object it points to.
        return PdfReader.getPdfObject(destination).toString();
    }

    /**
     * The paragraph's text, with [image] for each image.
     */
    private static String withImages(Paragraph p)
    {
        String text = "";

        for (int i = 0; i < p.size(); i++)
        {
            // Every element is taken as a Chunk, and an image chunk prints as [image].
            Chunk C = (Chunk) p.get(i);

            text += (C.getImage() != null) ? "[image]" : C.getContent();
        }

        return text;
    }
}
