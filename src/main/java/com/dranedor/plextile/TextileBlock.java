/*
 * Parses the leading signature of a Textile block, or an attribute string alone, into a tag, the
 * remaining text and presentation settings: alignment code, padding in points, class, id, style,
 * language, header flag, spans and an RGB colour. The String constructor runs SIGNATURE and passes
 * its attribute group to parseAttrib. Other callers start from the empty or copy constructor and
 * call parseAttrib directly, which only overwrites or adds to the fields its input names.
 * TextileChunk reads the font size and colour from here.
 */
package com.dranedor.plextile;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A block's signature and attributes: "h1. Title", "p(#intro){color:blue}. Text", or the
 * attributes of a list, a table cell or an inline tag. The signature's &lt; and &gt; arrive
 * escaped, as the filtered text holds them.
 */
public class TextileBlock
{
    /**
     * A tag, then any number of (class#id), {style}, [lang], alignments and padding brackets, then
     * ". ".
     */
    private static final Pattern SIGNATURE = Pattern.compile("^(h[1-6]|p|bq|bc|fn\\d+)((?:\\([^()]*\\)|\\{[^}]*\\}|\\[[^\\]]*\\]|&lt;|&gt;|=|\\(|\\))*)\\. ");

    /** The indent of one padding bracket, and of a bq block, in points */
    private static final int PADDING = 20;

    /**
     * The defaults describe a plain paragraph: tag p, alignment -1 (none), no padding, spans 0 and
     * no colour.
     */
    private String tag = "p";
    private String data = "";
    private String style = "";
    private String language = "";
    private String blockClass = "";
    private String id = "";
    private int alignment = -1;
    private int leftPadding = 0;
    private int rightPadding = 0;
    private int colspan = 0;
    private int rowspan = 0;
    private boolean header = false;
    private int[] color = null;

    public TextileBlock()
    {

    }

    /**
     * Reads the signature at the start of data. Without one, the block is a plain paragraph and
     * data stays as it is.
     */
    public TextileBlock(String data)
    {
        // data is set to the whole input first, so when SIGNATURE does not match, as for "h7.
        // Seven" or "p.x", the text stays exactly as written.
        this.data = data;

        Matcher m = SIGNATURE.matcher(data);

        if (m.find())
        {
            tag = m.group(1);
            // The text after ". " becomes data: for "h1. Title" the tag is h1 and data is "Title".
            this.data = data.substring(m.end());
            parseAttrib(m.group(2));

            // A footnote block takes its tag as its id, so "fn1. ..." is named fn1, the name that
            // TextileLink's [1] reference jumps to.
            if (tag.startsWith("fn"))
            {
                id = tag;
            }

            // The bq indent is added after parseAttrib, so padding brackets stack on it: "bq((. x"
            // gives 20 + 20 + 20 = 60 points.
            if (tag.equals("bq"))
            {
                leftPadding += PADDING;
            }
        }
    }

    /**
     * Copies every field; color is assigned by reference, so the copy and Block share one array
     * until setColor or a colour declaration replaces it.
     */
    public TextileBlock(TextileBlock Block)
    {
        tag = Block.tag;
        data = Block.data;
        style = Block.style;
        language = Block.language;
        blockClass = Block.blockClass;
        id = Block.id;
        alignment = Block.alignment;
        leftPadding = Block.leftPadding;
        rightPadding = Block.rightPadding;
        colspan = Block.colspan;
        rowspan = Block.rowspan;
        header = Block.header;
        color = Block.color;
    }

    /**
     * Reads attributes such as "(class#id){style}[lang]&lt;&gt;((." or a cell's "_\2/3 ". A '(' that
     * closes with no '(' inside holds a class and an id, any other '(' or ')' pads the block.
     */
    public void parseAttrib(String attrib)
    {
        // Each branch consumes its token by moving i onto the token's last character, and the
        // loop's i++ then steps past it.
        for (int i = 0; i < attrib.length(); i++)
        {
            char c = attrib.charAt(i);
            // close is worked out for every character but only the '{', '[' and '(' branches use
            // it; it is -1 when no closer follows, and those branches reject that.
            int close = attrib.indexOf((c == '(') ? ')' : ((c == '{') ? '}' : ']'), i);

            // &lt;&gt; is tested before &lt; so that justified is not read as left followed by
            // right; i += 7 plus the loop's increment skips all eight characters.
            if (attrib.startsWith("&lt;&gt;", i))
            {
                alignment = 3;
                i += 7;
            } else if (attrib.startsWith("&lt;", i))
            {
                alignment = 0;
                i += 3;
            } else if (attrib.startsWith("&gt;", i))
            {
                alignment = 1;
                i += 3;
            } else if (c == '=')
            {
                alignment = 2;
            } else if (c == '_')
            {
                header = true;
            } else if ((c == '\\') || (c == '/'))
            {
                // \N is a colspan and /N a rowspan.
                int number = i + 1;

                // number scans past the digits: for "\2" it stops one past the 2 and colspan
                // becomes 2; a '\' or '/' with no digits after it sets nothing.
                while ((number < attrib.length()) && Character.isDigit(attrib.charAt(number)))
                {
                    number++;
                }

                if ((number > i + 1) && (c == '\\'))
                {
                    colspan = Integer.parseInt(attrib.substring(i + 1, number));
                } else if (number > i + 1)
                {
                    rowspan = Integer.parseInt(attrib.substring(i + 1, number));
                }

                // i lands on the last digit, or stays on the sign when there are none, so the
                // character after the span is read next.
                i = number - 1;
            } else if ((c == '{') && (close > i))
            {
                style = attrib.substring(i + 1, close);
                i = close;
            } else if ((c == '[') && (close > i))
            {
                language = attrib.substring(i + 1, close);
                i = close;
            } else if ((c == '(') && (close > i + 1) && (attrib.substring(i + 1, close).indexOf('(') < 0))
            {
                // Only a bracket pair with something inside and no inner '(' names a class: in
                // "((cls)" the first '(' spans "(cls", so it pads 20 and the second reads class
                // cls. "(cls#x)" splits at the first '#' into class cls and id x, while "()" pads
                // 20 on each side.
                String[] classID = attrib.substring(i + 1, close).split("#", 2);

                blockClass = classID[0];

                if (classID.length > 1)
                {
                    id = classID[1];
                }

                i = close;
            } else if (c == '(')
            {
                // Each stray '(' adds 20 points of left indent and each ')' 20 of right indent, so
                // "))" gives 40 on the right.
                leftPadding += PADDING;
            } else if (c == ')')
            {
                rightPadding += PADDING;
            }
        }

        // A "color:" declaration of the style colours the text; an unknown colour is left out.
        String[] declarations = style.split(";");

        // The whole style is scanned again on each call, and color changes only when a color
        // declaration is present, so a later call without one keeps the earlier colour; with
        // several declarations the last one wins.
        for (int i = 0; i < declarations.length; i++)
        {
            String[] pair = declarations[i].split(":", 2);

            if ((pair.length == 2) && pair[0].trim().equalsIgnoreCase("color"))
            {
                color = parseColor(pair[1].trim());
            }
        }
    }

    /**
     * "#rgb", "#rrggbb" or a name that java.awt.Color holds, such as red or blue. null when unknown.
     */
    private static int[] parseColor(String value)
    {
        // Any failure, such as a bad hex digit, a name with no matching Color field or an empty
        // value, is caught and yields null, which leaves the text uncoloured.
        try
        {
            Color C;

            if (value.startsWith("#") && (value.length() == 4))
            {
                // The three-digit form doubles each digit: "#00f" becomes "#0000ff", which is red
                // 0, green 0, blue 255.
                C = Color.decode("#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3));
            } else if (value.startsWith("#"))
            {
                C = Color.decode(value);
            } else
            {
                // A name is upper-cased and read by reflection as a static field of
                // java.awt.Color, so "blue" finds Color.BLUE; get(null) works because the field is
                // static.
                C = (Color) Color.class.getField(value.toUpperCase()).get(null);
            }

            // Only the red, green and blue channels are kept; alpha is dropped.
            return new int[]{C.getRed(), C.getGreen(), C.getBlue()};
        } catch (Exception e)
        {
            return null;
        }
    }

    public String getTag()
    {
        return tag;
    }

    /**
     * The text after the signature.
     */
    public String getData()
    {
        return data;
    }

    /**
     * h1 is 24, each heading level below it 2 less, and body text 12.
     */
    public int getFontSize()
    {
        // Only a two-character tag that starts with h counts as a heading, and SIGNATURE limits
        // those to h1 to h6: h3 gives 12 + 2 * 4 = 20 and h6 gives 14. Tags such as p, bq or fn1
        // fall through to 12.
        if ((tag.length() == 2) && (tag.charAt(0) == 'h'))
        {
            return 12 + 2 * ('7' - tag.charAt(1));
        }

        return 12;
    }

    /**
     * 0 left, 1 right, 2 centre, 3 justified, -1 none.
     */
    public int getAlignment()
    {
        return alignment;
    }

    public int getLeftPadding()
    {
        return leftPadding;
    }

    public int getRightPadding()
    {
        return rightPadding;
    }

    public String getID()
    {
        return id;
    }

    public String getStyle()
    {
        return style;
    }

    public String getLanguage()
    {
        return language;
    }

    public String getBlockClass()
    {
        return blockClass;
    }

    public boolean isHeader()
    {
        return header;
    }

    public int getColspan()
    {
        return colspan;
    }

    public int getRowspan()
    {
        return rowspan;
    }

    public boolean isColorSet()
    {
        return color != null;
    }

    /**
     * {red, green, blue}, each 0 to 255.
     */
    public int[] getColor()
    {
        return color;
    }

    public void setColor(int[] color)
    {
        this.color = color;
    }
}
