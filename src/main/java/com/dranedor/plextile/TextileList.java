/*
 * Builds a possibly nested iText List from item ranges of the tag-free text. setStart and setStop
 * bound the whole list, insertElement records each item in order, and addChunk files text chunks
 * under their items. isEvent reports where lists open, items break and the list closes, with
 * getHTML giving the matching markup. getChunk then nests the items by depth.
 */
package com.dranedor.plextile;

import com.lowagie.text.Element;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;

import java.util.ArrayList;

/**
 * A numbered (#) or bulleted (*) list, with deeper markers nested under the item above them. Its
 * items are ranges of the tag-free text, and each chunk goes to the item that holds it.
 */
public class TextileList extends AbstractTextileChunk
{
    private TextileBlock MyTextileBlock;
    private int kind;
    private int depth;
    private int start;
    private int stop;
    /** {depth, start, stop, kind} of each item */
    private ArrayList Items = new ArrayList();
    /** The chunks of each item, in the order of Items */
    private ArrayList ItemChunks = new ArrayList();
    private boolean handled = false;
    /**
     * The markup of the last event that isEvent found; it stays until the next one replaces it.
     */
    private String currentHTML = "";

    /**
     * kind is 0 for '#' and 1 for '*'; depth is the first marker's length less one.
     */
    public TextileList(TextileBlock MyTextileBlock, TextileParser MyTextileParser, int kind, int depth)
    {
        this.MyTextileBlock = MyTextileBlock;
        this.kind = kind;
        this.depth = depth;
    }

    public void setStart(int start)
    {
        this.start = start;
    }

    public void setStop(int stop)
    {
        this.stop = stop;
    }

    public void insertElement(int depth, int start, int stop, int kind)
    {
        int[] item = {depth, start, stop, kind};

        Items.add(item);
        ItemChunks.add(new ArrayList());
    }

    public boolean inList(int position)
    {
        // Both ends count, so the stop itself is inside the list.
        return (position >= start) && (position <= stop);
    }

    /**
     * The chunk goes to the last item that starts at or before position.
     */
    public void addChunk(int position, AbstractTextileChunk TC)
    {
        // Scanning from the last item finds the latest start at or before position; a chunk before
        // the first item's start matches no item and is dropped.
        for (int i = Items.size() - 1; i >= 0; i--)
        {
            if (((int[]) Items.get(i))[1] <= position)
            {
                ((ArrayList) ItemChunks.get(i)).add(TC);

                return;
            }
        }
    }

    public boolean isHandled()
    {
        return handled;
    }

    public void setHandled(boolean handled)
    {
        this.handled = handled;
    }

    /**
     * 0 or 1 opens a numbered or bulleted list, at the list's start or at a deeper item; 4 starts
     * an item at the same or a lower depth; 2 or 3 closes the list at its stop. PdfParser flushes
     * the text before an event into the item that ends just before it (at the stop, two back).
     */
    public int isEvent(int position)
    {
        if (position == start)
        {
            currentHTML = open(kind) + TextileParser.applyTagMeta(MyTextileBlock) + "><li>";
            return kind;
        }

        if (position == stop)
        {
            // At the stop every open list closes: close(last, depth - 1) includes the outermost
            // list, which gets no "</li>" because its level is not deeper than depth.
            currentHTML = "</li>" + close(Items.size() - 1, depth - 1);
            return 2 + kind;
        }

        for (int i = 1; i < Items.size(); i++)
        {
            int[] item = (int[]) Items.get(i);

            if (item[1] == position)
            {
                int last = ((int[]) Items.get(i - 1))[0];

                // An item deeper than the one above opens a nested list of its own kind and
                // returns 0 or 1, as the list start does; otherwise the open item ends, the lists
                // deeper than it close, and a new item begins, which returns 4.
                if (item[0] > last)
                {
                    currentHTML = open(item[3]) + "><li>";
                    return item[3];
                }

                currentHTML = "</li>" + close(i - 1, item[0]) + "<li>";
                return 4;
            }
        }

        return -1;
    }

    private String open(int kind)
    {
        return (kind == 0) ? "<ol" : "<ul";
    }

    /**
     * Closes the open lists of item index, innermost first, down to those deeper than depth.
     */
    private String close(int index, int depth)
    {
        String returnMe = "";
        // For item depths 0, 1, 2 and a next item at depth 0, close(2, 0) starts at level 3,
        // closes the depth-2 and depth-1 lists, each followed by "</li>" for the item that held
        // it, and stops at depth 0.
        int level = ((int[]) Items.get(index))[0] + 1;

        for (int i = index; i >= 0; i--)
        {
            int[] item = (int[]) Items.get(i);

            if ((item[0] < level) && (item[0] > depth))
            {
                level = item[0];
                returnMe += ((item[3] == 0) ? "</ol>" : "</ul>") + ((level > this.depth) ? "</li>" : "");
            }
        }

        return returnMe;
    }

    public String getHTML()
    {
        return currentHTML;
    }

    public Element getChunk()
    {
        ArrayList Lists = new ArrayList();

        for (int i = 0; i < Items.size(); i++)
        {
            int[] item = (int[]) Items.get(i);

            // A deeper item opens a list under the item above it; a shallower one returns to its own.
            while ((Lists.size() == 0) || (item[0] > depth + Lists.size() - 1))
            {
                // 20 is the symbol indent; kind 0 gives a numbered list and any other kind a
                // bullet.
                List L = new List(item[3] == 0, 20);

                if (item[3] != 0)
                {
                    L.setListSymbol("\u2022 ");
                }

                if (Lists.size() > 0)
                {
                    ((List) Lists.get(Lists.size() - 1)).add(L);
                }

                Lists.add(L);
            }

            // For depths 0, 2, 0, item 0 opens one list, and item 1 opens two more, each added to
            // the one above, until depth + size - 1 reaches 2. Item 2 then pops back to one list,
            // which gives #(a|#(#(c))|d).
            while ((Lists.size() > 1) && (item[0] < depth + Lists.size() - 1))
            {
                Lists.remove(Lists.size() - 1);
            }

            ListItem LI = new ListItem();
            ArrayList Chunks = (ArrayList) ItemChunks.get(i);

            for (int ii = 0; ii < Chunks.size(); ii++)
            {
                LI.add(((AbstractTextileChunk) Chunks.get(ii)).getChunk());
            }

            ((List) Lists.get(Lists.size() - 1)).add(LI);
        }

        // The outermost list holds all the others; at least one item is needed, because with none
        // Lists has no element 0.
        return (Element) Lists.get(0);
    }
}
