package com.dranedor.plextile;

import com.lowagie.text.Element;

/**
 * One renderable piece of a block: a run of text, a link, a list or a table.
 */
public abstract class AbstractTextileChunk
{
    /**
     * The iText element that shows this piece, or null when it shows nothing.
     */
    public abstract Element getChunk();
}
