/*
 * Collects the pieces of one Textile block into an iText paragraph, and finds numbered ('#')
 * lists, bulleted ('*') lists and '|' tables along the way. buildComplexElements is called once
 * per character with that character's index in the block text. It records TextileList and
 * TextileTable objects with their character ranges, and it registers skip ranges with the parser
 * so that markup stays hidden. Later, add sends each chunk by position into the list or table that
 * covers it, or else into the top-level Chunks list, and isEvent reports list and table events to
 * the caller. render then puts every top-level chunk into the paragraph and writes that paragraph
 * to the document.
 */
package com.dranedor.plextile;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;

import java.util.ArrayList;

public class ComplexBlockRenderer extends BlockRenderer
{
    /**
     * Top-level items for render, in arrival order; a list or table appears here once and stands
     * for all the chunks inside it.
     */
    private ArrayList Chunks = new ArrayList();
    /**
     * The paragraph that render fills; only a constructor call with TextRender false creates it,
     * so render relies on that.
     */
    private Paragraph p;
    private TextileBlock MyTextileBlock;
    private TextileParser MyTextileParser;
    /**
     * Event code from the latest isEvent match; it stays -1 until a match is found, and a later
     * call that finds nothing does not clear it.
     */
    private int lastEvent = -1;

    public ComplexBlockRenderer(TextileBlock MyTextileBlock, TextileParser MyTextileParser, boolean TextRender)
    {
        this.MyTextileParser = MyTextileParser;
        this.MyTextileBlock = MyTextileBlock;
        if (!TextRender)
        {
            p = new Paragraph();
            p.setIndentationLeft(MyTextileBlock.getLeftPadding());
            p.setIndentationRight(MyTextileBlock.getRightPadding());

            // A non-empty ID is registered with the parser as a link destination and anchored by a
            // one-space chunk at the start of the paragraph.
            if (MyTextileBlock.getID().length() > 0)
            {
                String[] ts = {MyTextileBlock.getID(), ""};

                MyTextileParser.addDestination(ts);

                p.add(new Chunk(" ").setLocalDestination(MyTextileBlock.getID()));
            }

            // Codes 0 to 3 map to left, right, center and justified; any other value leaves the
            // paragraph's default alignment.
            int alignment = MyTextileBlock.getAlignment();

            if (alignment == 0)
            {
                p.setAlignment(Paragraph.ALIGN_LEFT);
            }

            if (alignment == 1)
            {
                p.setAlignment(Paragraph.ALIGN_RIGHT);
            }

            if (alignment == 2)
            {
                p.setAlignment(Paragraph.ALIGN_CENTER);
            }

            if (alignment == 3)
            {
                p.setAlignment(Paragraph.ALIGN_JUSTIFIED);
            }
        }
    }

    /**
     * List state: whether a list is open, the list being built, and the index where its current
     * item began.
     */
    private boolean inList = false;
    private TextileList TL = null;
    private int start = 0;
    private int type = 0;

    /**
     * Returns only the table result: list detection runs first on the same character but never
     * changes the return value. The list code reads data.charAt(i) while the table code reads c,
     * so both expect c to be that character.
     */
    public synchronized boolean buildComplexElements(char c, int i, String data)
    {
        if (inList)
        {
            // An open list ends at a newline that starts no further item, or at the last
            // character; in "# a\n# b\nend" the newline before "end" closes it, and the last item
            // is cut one character earlier when a newline closed it.
            if (((data.charAt(i) == '\n') && ((EndToken = checkForToken(i, data)) == null)) || (i == (data.length() - 1)))
            {
                ListChunks.add(TL);

                if (data.charAt(i) == '\n')
                {
                    TL.insertElement(StartToken[0], start, i - 2, StartToken[1]);
                } else
                {
                    TL.insertElement(StartToken[0], start, i - 1, StartToken[1]);
                }
                TL.setStop(i);
                inList = false;
            } else if ((EndToken = checkForToken(i, data)) != null)
            {
                // A newline that starts another item: the newline and its markers (depth + 2
                // characters, e.g. 3 for "\n## ") are hidden, the previous item is stored under
                // its own token, and the new token becomes current.
                int[] skip = {i, EndToken[0] + 2};
                MyTextileParser.addSkip(skip);

                TL.insertElement(StartToken[0], start, i - 1, StartToken[1]);
                start = i;
                StartToken = EndToken;
            }
        } else
        {
            // Outside a list, a token at i opens one; its attributes are read just after the
            // markers, which are depth + 1 characters long, plus one for a leading newline unless
            // the list starts at index 0.
            if ((StartToken = checkForToken(i, data)) != null)
            {
                if ((i == 0) && (data.charAt(0) != '\n'))
                {
                    TL = new TextileList(getListAttrib(i, i + StartToken[0] + 1, data), MyTextileParser, StartToken[1], StartToken[0]);
                } else
                {
                    TL = new TextileList(getListAttrib(i, i + StartToken[0] + 2, data), MyTextileParser, StartToken[1], StartToken[0]);
                }

                TL.setStart(i);
                inList = true;
                start = i;
            }
        }

        return parseTable(c, i, data);
    }

    /**
     * Returns {depth, kind}, with kind 0 for '#' and 1 for '*', or null; numbered markers are
     * tested first, and depth is the marker count minus one, so "\n## x" gives {1, 0}.
     */
    public int[] checkForToken(int position, String data)
    {
        int[] returnMe = new int[2];
        int i;

        if ((i = isNumericToken(position, data)) >= 0)
        {
            returnMe[0] = i;
            returnMe[1] = 0;

            return returnMe;
        } else if ((i = isBulletToken(position, data)) >= 0)
        {
            returnMe[0] = i;
            returnMe[1] = 1;

            return returnMe;
        }

        return null;
    }

    private int[] StartToken;
    private int[] EndToken;

    /**
     * Tries one to eight '#' markers, shortest first, each followed by a space, '(', '[' or '{';
     * the token carries a leading newline except at index 0 when data does not start with one. For
     * "## x", "# " fails because a second '#' follows, so the match is at "##" and the result is
     * 1; -1 means none of the eight lengths matched.
     */
    private int isNumericToken(int position, String data)
    {
        char c = data.charAt(position);
        String prefix = "#";
        String check;

        for (int i = 0; i < 8; i++)
        {
            if ((position == 0) && (!(data.charAt(0) == '\n')))
            {
                check = prefix;
            } else
            {
                check = '\n' + prefix;
            }

            if (TextileParser.findString(position, c, data, check + ' ') != null)
            {
                return i;
            } else if (TextileParser.findString(position, c, data, check + '(') != null)
            {
                return i;
            } else if (TextileParser.findString(position, c, data, check + '[') != null)
            {
                return i;
            } else if (TextileParser.findString(position, c, data, check + '{') != null)
            {
                return i;
            }

            prefix = prefix + "#";
        }

        return -1;
    }

    /**
     * Same search as isNumericToken, with '*' markers.
     */
    private int isBulletToken(int position, String data)
    {
        char c = data.charAt(position);
        String prefix = "*";
        String check;

        for (int i = 0; i < 8; i++)
        {
            if ((position == 0) && (!(data.charAt(0) == '\n')))
            {
                check = prefix;
            } else
            {
                check = '\n' + prefix;
            }

            if (TextileParser.findString(position, c, data, check + ' ') != null)
            {
                return i;
            } else if (TextileParser.findString(position, c, data, check + '(') != null)
            {
                return i;
            } else if (TextileParser.findString(position, c, data, check + '[') != null)
            {
                return i;
            } else if (TextileParser.findString(position, c, data, check + '{') != null)
            {
                return i;
            }

            prefix = prefix + "*";
        }

        return -1;
    }

    /**
     * Parses the attributes after a list marker into a fresh block and hides the marker and
     * attributes with a skip from start, sized position - start plus the attribute length minus
     * one. For example, start 0, position 2 and a 5-character attribute string give {0, 6}. An
     * empty or null string adds nothing to the size, and a null one leaves the block's defaults.
     */
    public TextileBlock getListAttrib(int start, int position, String data)
    {
        TextileBlock Block = new TextileBlock();

        String Temp = MyTextileParser.parseAttrib(position, data);

        int[] skip = {start, 0};

        if ((Temp != null) && (Temp.length() != 0))
        {
            skip[1] += Temp.length() - 1;
        }

        skip[1] += (position - start);

        MyTextileParser.addSkip(skip);

        if (Temp != null)
        {
            Block.parseAttrib(Temp);
        }

        return Block;
    }

    //table parsing
    private boolean inTable = false;
    /**
     * Table state: tableParse holds the current cell's text from its '|', parseRowStyle holds the
     * text before a row's (or the table's) first '|', and cstart and rstart are where the current
     * cell and row began.
     */
    private String tableParse = "";
    private String parseRowStyle = "";
    private TextileTable TT = null;
    private TextileBlock CellStyle = null;
    private int cstart = 0;
    private int rstart = 0;
    private int cellcount = 0;
    private int rowcount = 0;
    /**
     * A '|' can only open a table while no space has appeared on the line outside a bracket pair.
     * inBracket and bracketStart track that pair.
     */
    private boolean validTableStart = true;
    private boolean inBracket = false;
    private char bracketStart = ' ';

    /**
     * Returns true for every character a table uses, including the '|' that opens one, and false
     * otherwise. Each call follows one of three paths: inside a table, opening a table, or
     * outside, where bracket and space tracking decide whether a later '|' may open one.
     */
    private boolean parseTable(char c, int i, String data)
    {
        if (inTable)
        {
            if ((c != '\n') && (i != data.length() - 1))
            {
                // A '|' after the first one on a row closes the cell whose text is in tableParse.
                if ((c == '|') && (cellcount != 0))
                {
                    CellStyle = new TextileBlock();

                    String Temp = null;

                    // Cell attributes are read after the leading '|', one character further when
                    // tableParse starts with a newline.
                    if (tableParse.charAt(0) != '\n')
                    {
                        Temp = MyTextileParser.parseAttribComplex(1, tableParse);
                    } else
                    {
                        Temp = MyTextileParser.parseAttribComplex(2, tableParse);
                    }

                    // The skip hides the cell's attribute text; on the first cell of the table it
                    // also reaches back over a row style kept from before the table. Example:
                    // cstart 5, a 3-character attribute string, no row style, first row and first
                    // cell turn {5, 3} into {4, 4}.
                    int[] skip = {cstart, 0};

                    if ((Temp != null) && (Temp.length() > 0))
                    {
                        skip[1] = Temp.length();
                    }

                    // A row style longer than one character goes to the table; a lone character,
                    // such as the newline a later row's style begins with, does not.
                    if (parseRowStyle.length() > 1)
                    {
                        TT.setRowStyle(parseRowStyle);
                    }

                    if ((parseRowStyle.length() > 0) && ((cellcount != 1) || (rowcount != 0)))
                    {
                        skip[1] += parseRowStyle.length() - 1;
                    } else if ((cellcount == 1) && (rowcount == 0) && (parseRowStyle.length() > 0))
                    {
                        skip[0] -= parseRowStyle.length() - 1;
                        skip[1] += parseRowStyle.length() - 1;
                    }

                    if (skip[0] > 0)
                    {
                        skip[0]--;
                    }

                    skip[1]++;

                    if ((cellcount == 1) && ((rowcount != 0) || (parseRowStyle.length() > 0)))
                    {
                        skip[1]++;
                    }

                    MyTextileParser.addSkip(skip);

                    if (Temp != null)
                    {
                        // The attribute string's last character is replaced by a space before
                        // parsing.
                        Temp = Temp.substring(0, Temp.length() - 1) + " ";

                        CellStyle.parseAttrib(Temp);
                    }

                    // The next cell starts after this '|', and the row style is cleared so later
                    // cells on the row carry none.
                    TT.addCell(cstart, i, CellStyle);
                    tableParse = "";
                    cstart = i + 1;
                    cellcount++;
                    parseRowStyle = "";
                } else if ((cellcount == 0) && (c == '|'))
                {
                    // The first '|' of a row only opens its first cell; nothing is recorded until
                    // the next '|'.
                    cellcount++;
                }
            } else
            {
                // At a newline or the last character, a following '|' means another row; anything
                // else ends the row and possibly the table.
                if ((i == (data.length() - 1)) || (!(data.charAt(i + 1) == '|')))
                {
                    // A row closed by '|' ends the table at i, and the table goes on only when the
                    // next line is a row with a row style, such as "{color:red}. |g|h|". Otherwise,
                    // on a line that opened a cell, the table stops where the unclosed trailing cell
                    // begins. A line that opened no cell leaves the table as it was.
                    if (data.charAt(i - 1) == '|')
                    {
                        TT.setStop(i);
                        TT.addRow(rstart, i);

                        // The next line is tested for a row style followed by '|'; a null from
                        // parseAttribComplex means it has no style, and the table ends.
                        String next = data.substring(i + 1).split("\n")[0];
                        String Temp = MyTextileParser.parseAttribComplex(0, next);

                        inTable = (Temp != null) && next.substring(Temp.length()).trim().startsWith("|");
                    } else if (cellcount > 0)
                    {
                        inTable = false;
                        TT.setStop(cstart);
                        TT.addRow(rstart, cstart);
                    }

                    TableChunks.add(TT);
                } else
                {
                    // The next line begins with '|', so a new row starts at this newline.
                    TT.addRow(rstart, i);
                    rstart = i;
                }

                tableParse = "";
                cstart = i + 1;
                cellcount = 0;
                parseRowStyle = "";
                rowcount++;
            }

            // Between a row's end and its first '|', characters, starting with the newline, build
            // that row's style.
            if ((cellcount == 0) && (rowcount != 0))
            {
                parseRowStyle += c;
            }

            if (cellcount > 0)
            {
                tableParse += c;
            }

            return true;
        } else if ((c == '|') && (validTableStart))
        {
            // Only a line that starts with "table" is the table's attribute line. The lines of
            // other text before the row stay text, so a line such as "Results:" is not hidden.
            if (!parseRowStyle.trim().startsWith("table"))
            {
                // Keeps the text from the last newline on, so "Results:\n{color:red}. " becomes
                // "\n{color:red}. "; with no newline the whole string stays.
                parseRowStyle = parseRowStyle.substring(Math.max(0, parseRowStyle.lastIndexOf('\n')));
            }

            // The opening '|' marks where the first cell starts and counts as that cell's opener,
            // so the next '|' closes cell one.
            TT = new TextileTable(MyTextileParser);

            TT.setStart(i);
            cstart = i;
            rstart = i;
            rowcount = 0;
            cellcount = 1;
            inTable = true;
            tableParse = "|";

            return true;
        } else
        {
            // Tracks one bracket pair at a time: while one is open, other opening brackets are
            // ignored and only its own closer ends it.
            if (c == '{' && !inBracket)
            {
                inBracket = true;
                bracketStart = '{';
            } else if (c == '(' && !inBracket)
            {
                inBracket = true;
                bracketStart = '(';
            } else if (c == '[' && !inBracket)
            {
                inBracket = true;
                bracketStart = '[';
            } else if (c == '}' && bracketStart == '{')
            {
                inBracket = false;
            } else if (c == ')' && bracketStart == '(')
            {
                inBracket = false;
            } else if (c == ']' && bracketStart == '[')
            {
                inBracket = false;
            }

            // A space outside brackets stops a table from opening until the next newline and drops
            // the row style gathered so far; "p. |a|" opens no table, while "{color: red}|a|"
            // still can.
            if ((c == ' ') && !inBracket)
            {
                parseRowStyle = "";
                validTableStart = false;
            } else if (c == '\n')
            {
                validTableStart = true;
            }

            // While a table may still open, characters gather as a candidate row style, which
            // keeps growing across lines until a table opens or a space clears it.
            if (validTableStart)
            {
                parseRowStyle += c;
            }
        }

        return false;
    }

    //render stuff
    private ArrayList ListChunks = new ArrayList();
    private ArrayList TableChunks = new ArrayList();

    /**
     * A chunk inside a list goes into that list, and the list then stands in for the chunk when
     * tables are checked. Each container is added to Chunks only once, through its handled flag,
     * at the point where its first chunk arrives. LC is null only when a table took the chunk, so
     * only then is TT that table.
     */
    @Override
    public void add(AbstractTextileChunk TC, int position)
    {
        TextileList LC = null;
        boolean added = false;

        for (int i = 0; i < ListChunks.size(); i++)
        {
            LC = (TextileList) ListChunks.get(i);

            if (LC.inList(position))
            {
                LC.addChunk(position, TC);

                added = true;
            }

            if (added)
            {
                TC = LC;

                break;
            }
        }

        TextileTable TT = null;

        for (int i = 0; i < TableChunks.size(); i++)
        {
            TT = (TextileTable) TableChunks.get(i);

            if (TT.inTable(position))
            {
                TT.addChunk(position, TC);
                LC = null;
                added = true;
            }

            if (added)
            {
                break;
            }
        }

        if (!added)
        {
            Chunks.add(TC);
        } else if ((LC != null) && (!LC.isHandled()))
        {
            LC.setHandled(true);
            Chunks.add(LC);
        } else if ((LC == null) && (TT != null) && (!TT.isHandled()))
        {
            TT.setHandled(true);
            Chunks.add(TT);
        }
    }

    /**
     * HTML of the container matched by the latest successful isEvent.
     */
    private String currentHTML = "";

    /**
     * Asks each list, then each table, for an event code at position; the first code of 0 or more
     * wins, and that container's HTML and code are kept for getHTML and lastEvent.
     */
    @Override
    public boolean isEvent(int position)
    {
        for (int i = 0; i < ListChunks.size(); i++)
        {
            TextileList LC = (TextileList) ListChunks.get(i);
            int event = -1;

            if ((event = LC.isEvent(position)) >= 0)
            {
                currentHTML = LC.getHTML();
                lastEvent = event;
                return true;
            }
        }

        for (int i = 0; i < TableChunks.size(); i++)
        {
            TextileTable TT = (TextileTable) TableChunks.get(i);
            int event = -1;

            if ((event = TT.isEvent(position)) >= 0)
            {
                currentHTML = TT.getHTML();
                lastEvent = event;
                return true;
            }
        }

        return false;
    }

    /**
     * Ignores position and returns the HTML kept by the last successful isEvent, so isEvent must
     * run first.
     */
    @Override
    public String getHTML(int position)
    {
        return currentHTML;
    }

    /**
     * Adds the top-level entries to the paragraph in order, so chunks held by a list or table are
     * not added one by one here, and entries that are not AbstractTextileChunk are passed over.
     * Any exception is printed and stops the rest of the write.
     */
    @Override
    public void render(Document doc)
    {
        try
        {
            for (int i = 0; i < Chunks.size(); i++)
            {
                Object o = Chunks.get(i);

                if (o instanceof AbstractTextileChunk)
                {
                    AbstractTextileChunk temp = (AbstractTextileChunk) o;

                    p.add(temp.getChunk());
                }
            }

            doc.add(p);
            doc.add(Chunk.NEWLINE);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int lastEvent()
    {
        return lastEvent;
    }
}
