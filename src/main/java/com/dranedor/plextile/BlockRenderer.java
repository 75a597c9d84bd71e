/*
 * Declares a renderer that takes a block's pieces together with their positions in the tag-free
 * text, answers at each position whether a list or table event stands there, and writes everything
 * into a Document through render.
 */
package com.dranedor.plextile;

import com.lowagie.text.Document;

/**
 * Collects the rendered pieces of one Textile block and adds them to a Document. PdfParser asks it
 * at each position whether a list or table event stands there.
 */
public abstract class BlockRenderer
{
    /**
     * Takes a piece of the block, found at position in the tag-free text.
     */
    public abstract void add(AbstractTextileChunk TC, int position);

    /**
     * True when a list or table event stands at position. Its code is then read with lastEvent.
     */
    public abstract boolean isEvent(int position);

    public abstract String getHTML(int position);

    public abstract void render(Document doc);

    public abstract int lastEvent();
}
