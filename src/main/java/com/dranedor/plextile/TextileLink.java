/*
 * Renders what the parser's link machines matched as an iText Chunk. It also works out, from the
 * index where the match ended, where the Textile source began and how long it is, so that the
 * source can be left out of the text. Links resolve their url through a parser's destinations,
 * images load through Image.getInstance, footnote references jump to their fn block, and acronyms
 * print as written with a space added.
 */
package com.dranedor.plextile;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;

/**
 * A match of TextileParser's link machines: type 0 a link "label":url, 1 an image !src! or
 * !src!:url, 2 a footnote reference [N], 3 an acronym ABC(words).
 */
public class TextileLink extends AbstractTextileChunk
{
    /** The parser whose destinations a link looks up */
    private TextileParser ExternalParser = null;
    private TextileParser MyTextileParser = null;
    private int type;
    private String content;
    private int size;
    private int position;
    private int skip;

    public TextileLink()
    {

    }

    public TextileLink(int type, int i, String content, int size, TextileParser MyTextileParser)
    {
        process(type, i, content, size, MyTextileParser);
    }

    public void setExternalParser(TextileParser ExternalParser)
    {
        this.ExternalParser = ExternalParser;
    }

    /**
     * i is where the match completed and content what the machine collected. A link's content
     * runs from the ';' of its opening &quot; to the space or newline after the url, at i; an
     * image's ends with its closing '!', one before i, or with the space after its url, at i; a
     * footnote's holds the digits between the '[' and the ']' at i; an acronym's ends with the ')'
     * at i. The source's first character is at getPosition, and getSkip characters follow it.
     */
    public void process(int type, int i, String content, int size, TextileParser MyTextileParser)
    {
        this.type = type;
        this.content = content;
        this.size = size;
        this.MyTextileParser = MyTextileParser;

        int end = i;
        int length = content.length();

        if (type == 0)
        {
            end = i - 1;
            length += 4;
        } else if (type == 1)
        {
            // When the content ends with the closing '!', its length is the source's length; when
            // it ends with the space after ":url", that space is dropped, and either way the
            // source ends at i - 1.
            end = i - 1;

            if (!content.endsWith("!"))
            {
                length--;
            }
        } else if (type == 2)
        {
            // The digits plus '[' and ']': "[12]" with its ']' at i = 4 gives length 4, position 1
            // and skip 3.
            length += 2;
        }

        position = end - length + 1;
        skip = length - 1;
    }

    public int getPosition()
    {
        return position;
    }

    public int getSkip()
    {
        return skip;
    }

    public Element getChunk()
    {
        Font font = new Font(Font.HELVETICA, size);

        if (type == 0)
        {
            // label is where the closing quote and colon begin; the shown text skips the content's
            // leading ';', and trim drops the space that ended the match.
            int label = content.indexOf("&quot;:");
            String url = content.substring(label + 7).trim();
            Chunk chunk = new Chunk(content.substring(1, label), font);
            // An external parser, when one is set, is used instead of the one that matched.
            TextileParser Parser = (ExternalParser != null) ? ExternalParser : MyTextileParser;

            if (Parser.destinationExists(url))
            {
                String destination = Parser.getDestination(url);

                // A destination with no url is a block id inside this document.
                return (destination.length() == 0) ? chunk.setLocalGoto(url) : chunk.setAnchor(destination);
            }

            return chunk.setAnchor(url);
        } else if (type == 1)
        {
            int close = content.indexOf('!', 1);

            try
            {
                Chunk chunk = new Chunk(Image.getInstance(content.substring(1, close)), 0, 0, true);

                // Anything after the closing '!' is ":url ", so the url starts two characters past
                // it.
                if (close + 1 < content.length())
                {
                    chunk.setAnchor(content.substring(close + 2).trim());
                }

                return chunk;
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            // A failed image load is printed and yields null, which AbstractTextileChunk defines
            // as showing nothing.
            return null;
        } else if (type == 2)
        {
            // The number is raised a third of the size and jumps to "fn" plus the digits, the id
            // that TextileBlock gives a footnote block.
            return new Chunk(content, font).setTextRise(size / 3f).setLocalGoto("fn" + content);
        }

        // The words follow the letters, so that they stay readable on the page.
        int open = content.indexOf('(');

        return new Chunk(content.substring(0, open) + " " + content.substring(open), font);
    }
}
