/*
 * Turns a run of escaped text into an iText Chunk. The parser's unescaping steps restore the
 * characters, the counts in tagon choose bold, italic, strike-through, underline, Courier and a
 * raised or lowered baseline, and the owning block supplies the font size and colour.
 */
package com.dranedor.plextile;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One run of text in the style of the tags open around it.
 */
public class TextileChunk extends AbstractTextileChunk
{
    /**
     * Matches decimal references such as "&#10;", the form that HTMLFilter.convertString gives to
     * line breaks.
     */
    private static final Pattern REFERENCE = Pattern.compile("&#(\\d+);");

    private int[] tagon;
    private String text;
    private TextileBlock MyTextileBlock;
    private TextileParser MyTextileParser;

    /**
     * tagon counts the open tags in the order of PdfParser's tags array (strong, em, del, ins, sup,
     * sub, code, span, b, i, cite). The caller changes it afterwards, so a copy is kept.
     */
    public TextileChunk(int[] tagon, String text, TextileBlock MyTextileBlock, TextileParser MyTextileParser)
    {
        this.tagon = tagon.clone();
        this.text = text;
        this.MyTextileBlock = MyTextileBlock;
        this.MyTextileParser = MyTextileParser;
    }

    /**
     * Turns the parser's forms back into the text as written (quotes are curled outside bc blocks),
     * then numeric character references into their characters.
     */
    public Element getChunk()
    {
        String data = MyTextileParser.initialEscape(text);

        if (!MyTextileBlock.getTag().equals("bc"))
        {
            data = MyTextileParser.quoteConversion(data);
        }

        data = MyTextileParser.finalReplacement(data);

        StringBuffer SB = new StringBuffer(data.length());
        Matcher m = REFERENCE.matcher(data);

        while (m.find())
        {
            // quoteReplacement stops a decoded '$' or '\' from being read as a group reference by
            // appendReplacement.
            m.appendReplacement(SB, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
        }

        m.appendTail(SB);

        int style = Font.NORMAL;

        if ((tagon[0] > 0) || (tagon[8] > 0))
        {
            style |= Font.BOLD;
        }

        if ((tagon[1] > 0) || (tagon[9] > 0) || (tagon[10] > 0))
        {
            style |= Font.ITALIC;
        }

        if (tagon[2] > 0)
        {
            style |= Font.STRIKETHRU;
        }

        if (tagon[3] > 0)
        {
            style |= Font.UNDERLINE;
        }

        int family = Font.HELVETICA;

        // A bc block is always monospaced, like the code tag, and it also skipped quote curling
        // above, so its text keeps its straight quotes.
        if ((tagon[6] > 0) || MyTextileBlock.getTag().equals("bc"))
        {
            family = Font.COURIER;
        }

        // The colour comes from the block alone, so every run in a block shares it; it stays null
        // when the block has no colour.
        Color C = null;

        if (MyTextileBlock.isColorSet())
        {
            int[] color = MyTextileBlock.getColor();

            C = new Color(color[0], color[1], color[2]);
        }

        int size = MyTextileBlock.getFontSize();
        Chunk chunk = new Chunk(SB.toString(), new Font(family, size, style, C));

        // The rise is a third of the size, 4 points up for sup at size 12 and 4 down for sub; when
        // both are open, sub is set last and wins.
        if (tagon[4] > 0)
        {
            chunk.setTextRise(size / 3f);
        }

        if (tagon[5] > 0)
        {
            chunk.setTextRise(-size / 3f);
        }

        return chunk;
    }
}
