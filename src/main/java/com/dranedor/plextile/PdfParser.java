/*
 * Turns Textile markup into iText content: it splits the text into blocks at blank lines, builds a
 * ComplexBlockRenderer for each block, then renders the blocks into the Document in order.
 * parseTextile first passes the text through HTMLFilter and parseTextileNoFilter does not; both
 * then restore entities, run makeCodeSafe and resolve link aliases. All blocks share one
 * TextileParser, so its link and skip state is reset before each block. Within a block, the
 * tag-free text is walked one character at a time and cut into TextileChunks at inline tag starts
 * and ends, list and table events, and links.
 */
package com.dranedor.plextile;

import com.lowagie.text.Document;
import com.dranedor.plextile.util.HTMLFilter;

import java.util.ArrayList;

public class PdfParser
{
    private TextileParser MyTextileParser = new TextileParser();

    public PdfParser()
    {


    }

    /**
     * All blocks are parsed before any is rendered; splitting on "\n\n" means three newlines leave
     * a leading newline on the next block, e.g. "a\n\n\nb" gives "a" and "\nb".
     */
    public void parseTextile(String data, Document doc)
    {
        data = HTMLFilter.convertString(data);

        data = HTMLFilter.filter(data);

        data = data.replaceAll("&amp;", "&");

        // Turning &#10; into a newline and dropping &#13; makes CRLF into LF, so the blank-line
        // split below finds block breaks.
        data = data.replaceAll("&#10;", "\n");
        data = data.replaceAll("&#13;", "");

        data = MyTextileParser.makeCodeSafe(data);

        data = MyTextileParser.findLinkAliases(data + ' ');

        String[] chunks = data.split("\n\n");

        ArrayList Chunks = new ArrayList();

        for (int i = 0; i < chunks.length; i++)
        {
            Chunks.add(parseTextileBlock(chunks[i]));
        }

        for (int i = 0; i < Chunks.size(); i++)
        {
            BlockRenderer BR = (BlockRenderer) Chunks.get(i);

            BR.render(doc);
        }
    }

    /**
     * Same pipeline as parseTextile without the two HTMLFilter steps.
     */
    public void parseTextileNoFilter(String data, Document doc)
    {
        data = data.replaceAll("&amp;", "&");

        data = data.replaceAll("&#10;", "\n");
        data = data.replaceAll("&#13;", "");

        data = MyTextileParser.makeCodeSafe(data);

        data = MyTextileParser.findLinkAliases(data + ' ');

        String[] chunks = data.split("\n\n");

        ArrayList Chunks = new ArrayList();

        for (int i = 0; i < chunks.length; i++)
        {
            Chunks.add(parseTextileBlock(chunks[i]));
        }

        for (int i = 0; i < Chunks.size(); i++)
        {
            BlockRenderer BR = (BlockRenderer) Chunks.get(i);

            BR.render(doc);
        }
    }

    /**
     * Builds the renderer for one block; a "bc" block becomes one unparsed chunk, and any other
     * block is parsed into rules, links and chunks.
     */
    private BlockRenderer parseTextileBlock(String data)
    {
        // The parser is shared across blocks, so links and skips from the previous block are
        // cleared first.
        MyTextileParser.resetLinks();
        MyTextileParser.resetSkip();
        TextileBlock Block = new TextileBlock(data + ' ');
        String parseMe = Block.getData();
        // Created with TextRender false so that its render has a paragraph to fill.
        ComplexBlockRenderer MyBlockRenderer = new ComplexBlockRenderer(Block, MyTextileParser, false);

        // tagon holds a nesting count per tag index, raised where a rule opens and lowered where
        // it closes, and every TextileChunk is built with it; its length matches tags.
        int[] tagon = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        String[] tags = {"strong", "em", "del", "ins", "sup", "sub", "code", "span", "b", "i", "cite"};

        if (Block.getTag().equals("bc"))
        {
            MyBlockRenderer.add(new TextileChunk(tagon, parseMe, Block, MyTextileParser), 0);
        } else
        {
            // Each rule is an int[][]: ranges[0] holds its open and close indexes in the tag-free
            // text, and ranges[1][0] its tagon index.
            ArrayList Rules = MyTextileParser.ParseTextile(parseMe, MyBlockRenderer);
            String freedata = MyTextileParser.getTagFreeData();
            String returnMe = "";
            ArrayList Links = MyTextileParser.parseLinks(freedata, Block.getFontSize());
            // skip counts the characters still to be left out of returnMe, and returnMe is pending
            // text not yet put into a chunk.
            int skip = 0;
            boolean colorSet = false;
            boolean inTable = false;
            int[] color = null;

            try
            {
                for (int i = 0; i < freedata.length(); i++)
                {
                    // Inside a table, an event 8 or 10 at the next index hides one more character.
                    if (inTable)
                    {
                        if (MyBlockRenderer.isEvent(i + 1))
                        {
                            int check = MyBlockRenderer.lastEvent();

                            if ((check == 10) || (check == 8))
                            {
                                skip++;
                            }
                        }
                    }

                    // Events at position 0 are ignored, but for a table start. Codes 0 to 4
                    // flush the pending text together with this character; codes 2 and 3
                    // register it at i - 2.
                    if (MyBlockRenderer.isEvent(i) && ((i != 0) || (MyBlockRenderer.lastEvent() == 9)))
                    {
                        int check = MyBlockRenderer.lastEvent();

                        if ((check == 1) || (check == 0) || (check == 2) || (check == 3) || (check == 4))
                        {
                            if ((check == 3) || (check == 2))
                            {
                                MyBlockRenderer.add(new TextileChunk(tagon, returnMe + freedata.charAt(i), Block, MyTextileParser), i - 2);
                            } else
                            {
                                MyBlockRenderer.add(new TextileChunk(tagon, returnMe + freedata.charAt(i), Block, MyTextileParser), i - 1);
                            }

                            returnMe = "";
                        }

                        if (check == 9)
                        {
                            inTable = true;
                            MyBlockRenderer.add(new TextileChunk(tagon, returnMe, Block, MyTextileParser), i - 1);
                            returnMe = "";
                        } else if ((check == 8) || (check == 10) || (check == 7))
                        {
                            MyBlockRenderer.add(new TextileChunk(tagon, returnMe, Block, MyTextileParser), i - 1);

                            returnMe = "";
                        }
                    }

                    // Skip ranges registered for this index add to the count.
                    if (MyTextileParser.getSkip(i) > 0)
                    {
                        skip += MyTextileParser.getSkip(i);
                    }

                    // Rules ending here close last-first: pending text is emitted with the tag
                    // still counted, then its count drops, and a colour from the opening tag's
                    // attributes applies to that chunk only.
                    for (int ii = Rules.size() - 1; ii >= 0; ii--)
                    {
                        int[][] ranges = (int[][]) Rules.get(ii);

                        if (ranges[0][1] == i)
                        {
                            TextileBlock TB = new TextileBlock(Block);

                            if (colorSet)
                            {
                                TB.setColor(color);
                            }

                            MyBlockRenderer.add(new TextileChunk(tagon, returnMe, TB, MyTextileParser), i);

                            returnMe = "";

                            if (tagon[ranges[1][0]] > 0)
                            {
                                tagon[ranges[1][0]]--;
                            }

                            // Once the tag is no longer open, skip 1 leaves out just the current
                            // character, replacing any larger count.
                            if (tagon[ranges[1][0]] == 0)
                            {
                                skip = 1;
                            }

                            colorSet = false;
                        }
                    }

                    // A rule opening here drops the last pending character and emits the rest
                    // untagged, then raises the tag's count so that the text after it is tagged.
                    // Attributes on the tag set skip to hide them and may carry a colour to the
                    // closing chunk.
                    for (int ii = 0; ii < Rules.size(); ii++)
                    {
                        int[][] ranges = (int[][]) Rules.get(ii);

                        if (ranges[0][0] == i)
                        {
                            if ((returnMe.length() - 1) >= 0)
                            {
                                returnMe = returnMe.substring(0, returnMe.length() - 1);
                            }

                            TagMetaData TMD = null;

                            if ((TMD = MyTextileParser.hasAttrib(i)) != null)
                            {
                                skip = TMD.getSkip();

                                if (TMD.getBlock().isColorSet())
                                {
                                    color = TMD.getBlock().getColor();
                                    colorSet = true;
                                }
                            }

                            MyBlockRenderer.add(new TextileChunk(tagon, returnMe, Block, MyTextileParser), i);

                            returnMe = "";
                            tagon[ranges[1][0]]++;
                        }
                    }

                    // A character is kept only at skip 0; e.g. skip 2 at i drops i and i + 1 and
                    // keeps i + 2.
                    if (skip == 0)
                    {
                        returnMe += freedata.charAt(i);
                    }

                    if (skip > 0)
                    {
                        skip--;
                    }

                    for (int ii = 0; ii < Links.size(); ii++)
                    {
                        TextileLink LI = (TextileLink) Links.get(ii);

                        // At a link position the pending text, minus its last character, is
                        // emitted, then the link itself, and skip takes the link's own count.
                        if (LI.getPosition() == i)
                        {
                            skip = LI.getSkip();

                            if (returnMe.length() > 0)
                            {

                                MyBlockRenderer.add(new TextileChunk(tagon, returnMe.substring(0, returnMe.length() - 1), Block, MyTextileParser), i - 1);
                            } else
                            {
                                MyBlockRenderer.add(new TextileChunk(tagon, returnMe, Block, MyTextileParser), i - 1);
                            }

                            MyBlockRenderer.add(LI, i);

                            returnMe = "";
                        }
                    }
                }
            } catch (Exception e)
            {
                // An exception stops the walk and is printed, and pending text is still emitted
                // below.
                e.printStackTrace();
            }

            // Text left after the last boundary becomes a final chunk at the block's end.
            if (returnMe.length() > 0)
            {
                MyBlockRenderer.add(new TextileChunk(tagon, returnMe, Block, MyTextileParser), freedata.length());
            }
        }

        return MyBlockRenderer;
    }
}
