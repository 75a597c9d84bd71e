/*
 * Immutable holder that pairs an inline tag's parsed attributes with the first character after its
 * opening token and the number of attribute characters that stand there.
 */
package com.dranedor.plextile;

/**
 * The attributes of an inline tag, such as the {color:red} of %{color:red}text%. position is the
 * first character after the opening token, and skip how many characters the attributes take there.
 */
public class TagMetaData
{
    private TextileBlock Block;
    private int position;
    private int skip;

    public TagMetaData(TextileBlock Block, int position, int skip)
    {
        this.Block = Block;
        this.position = position;
        this.skip = skip;
    }

    public TextileBlock getBlock()
    {
        return Block;
    }

    public int getPosition()
    {
        return position;
    }

    public int getSkip()
    {
        return skip;
    }
}
