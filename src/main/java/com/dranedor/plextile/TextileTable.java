package com.dranedor.plextile;

import com.lowagie.text.Element;
import com.lowagie.text.Table;

import java.util.ArrayList;

public class TextileTable extends AbstractTextileChunk{
	/** The TextileParser that created this chunk */
	private TextileParser MyTextileParser = null;
	/** The Rows of the table */
	private ArrayList Rows = new ArrayList();
	/** The height of the table */
	private int height;
	/** The width of the table */
	private int width;
	/** The start of the table */
	private int start;
	/** The end of the table */
	private int stop;
	/** The current row being parsed */
	private Row CurrentRow = new Row();
	/** The attributes of block (surronds everything) */
	private TextileBlock MetaBlock = null;
	/** The current column count */
	private int ccount;
	/** What type of a tag is next {th,td} */
	private ArrayList Tokens = new ArrayList();
	/** If this chunk has been handled or not */
	private boolean handled = false;

	/**
	 * Table Row
	 * */
	private class Row{
		/** The start of the row */
		private int start;
		/** The stop of the row */
		private int stop;
		/** The Cell chunks */
		private ArrayList Cells = new ArrayList();
		/** The attributes of block (surronds everything) */
		private TextileBlock MetaBlock = null;
		
		
		/** Constructor */
		public Row() {
			
		}
		
		/**
		 * Get the width of the row
		 * */
		public int getWidth() {
			int width = 0;

			for(int i=0; i<Cells.size(); i++) {
				Cell MyCell = (Cell)Cells.get(i);
				width += MyCell.getWidth();
			}
			
			
			return width;
		}
		
		/** Get the chunks */
		public ArrayList getChunks() {
			ArrayList Chunk = new ArrayList();
			for(int i=0; i<Cells.size(); i++) {
				Cell MyCell = (Cell)Cells.get(i);
				Chunk.add(MyCell);
			}
			return Chunk;
		}
		
		/** Adds a Cell */
		public void add(Cell C) {
			Cells.add(C);
		}
		
		/**
		 * Add a Chunk
		 * */
		public void addChunk(int position, AbstractTextileChunk NewChunk) {
			for(int i=0; i<Cells.size(); i++) {
				Cell MyCell = (Cell)Cells.get(i);
			
				if(position >= MyCell.getStart() && position <= MyCell.getStop()) {
					MyCell.addChunk(NewChunk);
				}	
			}
		}
		
		/** Set's the start **/
		public void setStart(int start) {
			this.start = start;
		}
		
		/** Sets the stop **/
		public void setStop(int stop) {
			this.stop = stop;
		}
		
		/**
		 * Returns if there is a tag event (-1, no, !=-1 yes)
		 * */
		public int isEvent(int position) {

			// Note: The last position is considered a NewLine Event
			//  (tricky)
			if((position+1 != stop)) {
				for(int i=0; i<Cells.size(); i++) {
					Cell MyCell = (Cell)Cells.get(i);
					// A cell ending here is a cell boundary. The row's last position is excluded
					// by the check above.
					if(MyCell.getStop() == position) {
						return 7;
					}
				}
			}
			
			return -1;
			
		}
		
		/**
		 * Get The HTML
		 * */
		public String getHTML(int position) {
			// Note: The last position is considered a NewLine Event
			//  (tricky)
			if((position+1 != stop)) {
				for(int i=0; i<Cells.size(); i++) {
					Cell MyCell = (Cell)Cells.get(i);
					if(MyCell.getStart() == position) {
						String returnMe = "";
						
						if(MyCell.getMeta().isHeader()) {
							// Each opened cell records "h" or "d" in the table's Tokens list. The
							// closing tag later takes the last entry, so a cell must be opened
							// through this method before its end is processed.
							Tokens.add("h");
							returnMe += "h"+TextileParser.applyTagMeta(MyCell.getMeta());
						}
						else {
							Tokens.add("d");
							returnMe += "d"+TextileParser.applyTagMeta(MyCell.getMeta());
						}
						
						if(MyCell.getMeta().getColspan() > 0) {
							returnMe += " colspan=\""+MyCell.getMeta().getColspan()+"\"";
						}
						
						if(MyCell.getMeta().getRowspan() > 0) {
							returnMe += " rowspan=\""+MyCell.getMeta().getRowspan()+"\"";
						}
						
						
						
						return returnMe;
					}
				}
			}
			
			// When no cell starts here, this falls back to a plain "d", giving an attribute-less
			// td.
			return "d";
		}
		
		/** Get The HTML */
		public String getHTML() {
			if(MetaBlock != null) {
				return TextileParser.applyTagMeta(MetaBlock);
			}
			else return "";
		}
		
		/** Get's the start */
		public int getStart() {
			return start;
		}
		
		/** Get's the stop */
		public int getStop() {
			return stop;
		}
		
		/** Sets the TMeta Block */
		public void setMetaBlock(TextileBlock MetaBlock) {
			this.MetaBlock = MetaBlock;
		}
		
		/** In This Row? **/
		public boolean inTable(int position) {
		
			for(int i=0; i<Cells.size(); i++) {
					Cell MyCell = (Cell)Cells.get(i);
				
					if(position >= MyCell.getStart() && position <= MyCell.getStop()) {
						return true;
					}	
				}
			
			
			return false;
		}

		/** Get's the meta info */
		public TextileBlock getMeta() {
			return MetaBlock;
		}
	
	}
	
	private class Cell{	
		/** The start of the Cell */
		private int start;
		/** The stop of the Cell */
		private int stop;
		/** The attributes of block (surronds everything) */
		private TextileBlock MetaBlock = null;
		/** The Cell Chunks */
		private ArrayList Chunks = new ArrayList();

		/** 
		 * Constructor 
		 * */
		public Cell(int start, int stop, TextileBlock MetaBlock) {
			this.start = start;
			this.stop = stop;
			this.MetaBlock = MetaBlock;
		}
		
		/** Gets The number of rows spanned */
		public int getRowspan() {
			if(MetaBlock != null) {
				return MetaBlock.getRowspan();
			}
			else return 0;
		}
		
		/** Gets the number of col's spanned */
		public int getColspan() {
			if(MetaBlock != null) {
				return MetaBlock.getColspan();
			}
			else return 0;
		}
		
		/** Gets the Cell Width */
		public int getWidth() {
			// A cell counts as its colspan; colspan 2 gives a width of 2. An unset colspan of 0
			// gives 1.
			int width = 1;
			
			if(MetaBlock != null && MetaBlock.getColspan() > 0) {
				width = MetaBlock.getColspan();
			}
			
			return width;
		}
		
		/** Gets the chunks */
		public ArrayList getChunks() {
			return Chunks;
		}
		
		/** Adds a chunks */
		public void addChunk(AbstractTextileChunk Chunk) {
			Chunks.add(Chunk);
		}
		
		/** Gets the start */
		public int getStart() {
			return start;
		}
		
		/** Gets the stop */
		public int getStop() {
			return stop;
		}

		public TextileBlock getMeta() {
			return MetaBlock;
		}
	}
	
	/** Main Constructor, takes in the parser that created it */
	public TextileTable(TextileParser MyTextileParser) {
			this.MyTextileParser = MyTextileParser;
	}
	
	/** 
	 * Set's the attributes of the block
	 *    regardless of what follows
	 * */
	public void setMeta(TextileBlock MetaBlock) {
		this.MetaBlock = MetaBlock;
	}
	
	/**
	 * Adds a TextileChunk to the object, if it is believed
	 *   that the chunk is part of the object, then it will
	 *   be added
	 * */
	public void addChunk(int position, AbstractTextileChunk NewChunk) {
		// A chunk goes to every row, and then every cell, whose inclusive start..stop range
		// contains the position. Overlapping ranges therefore receive it more than once.
		for(int i=0; i<Rows.size(); i++) {
			Row MyRow = (Row)Rows.get(i);
			if(MyRow.inTable(position)) {
				MyRow.addChunk(position, NewChunk);
			}		
		}
	}
	
	/** Returns the Chunk */
	public Element getChunk() {
		try {
			if(Rows.size() == 0) {
				return null;
			}

			Row FirstRow = (Row)Rows.get(0);
			
			// The column count comes only from the first row's width, so later rows are expected
			// to match it.
			Table table = new Table( FirstRow.getWidth() );
			// iText treats this width as a percentage of the page.
			table.setWidth( 98 );
			table.setPadding( 2 );
			
			for(int i=0; i < Rows.size(); i++) {
				Row MyRow = (Row)Rows.get(i);

				for(int iii=0; iii < MyRow.getChunks().size(); iii++) {
					Cell MyCell = (Cell)MyRow.getChunks().get(iii);
					
					com.lowagie.text.Cell tempc = new com.lowagie.text.Cell();
					// A colspan of 0 means none was set, so the iText default is left in place.
					if(MyCell.getColspan() > 0) {
						tempc.setColspan(MyCell.getColspan());
					}
				
					for(int ii=0; ii<MyCell.getChunks().size(); ii++) {
						AbstractTextileChunk temp = (AbstractTextileChunk)MyCell.getChunks().get(ii);
	
						// Null chunks, and chunks that render to nothing, are skipped rather than
						// added as empty elements.
						if(temp != null && temp.getChunk() != null) {
							tempc.addElement(temp.getChunk());
						}
					}
					table.addCell(tempc);
				}
			}

			return table;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/** Sets The Start */
	public void setStart(int start) {
		this.start = start;
	}
	
	/** Sets the stop */
	public void setStop(int stop) {
		this.stop = stop;
	}
	
	/** Gets the start */
	public int getStart() {
		return start;
	}
	
	/** Gets the stop position */
	public int getStop() {
		return stop;
	}
	
	/** The current xml HTML */
	public String currentHTML = "";
	
	/**
	 * Returns the HTML at current position
	 * */
	public String getHTML() {
		return currentHTML;
	}

	/** Add's a column */
	public void addCell(int start, int stop, TextileBlock MetaBlock) {
		// width counts cells across all rows, not per row.
		width++;
		CurrentRow.add(new Cell(start,stop,MetaBlock));
	}
	
	/** Sets a row style */
	public void setRowStyle(String style) {
		// The trailing space keeps the string non-empty, so the charAt(0) calls below cannot
		// throw.
		style = style.replaceAll("\\|","")+" ";

		if(style.charAt(0) == '\n') {
			style = style.substring(1,style.length());
		}
		
		// height is only 0 before the first addRow, so only the first row may carry a separate
		// leading line of table attributes.
		if(height == 0) {
			String[] parseMe = style.split("\n");

			
			if(parseMe.length == 1) {
				String Temp = null;
				// After one leading newline is stripped, a second one can remain. The other parse
				// mode is then used.
				if(style.charAt(0) != '\n') {
					Temp = MyTextileParser.parseAttribComplex(0, parseMe[0]);
				}
				else {
					Temp = MyTextileParser.parseAttribComplex(1, parseMe[0]);		
				}
				
				if(Temp != null) {
					Temp = Temp.substring(0, Temp.length()-1);
				}
				
				TextileBlock MetaInfo = new TextileBlock();
				if(Temp != null) {
					MetaInfo.parseAttrib(Temp+" ");
				}
				
				CurrentRow.setMetaBlock(MetaInfo);
			
			}
			else {
			
				// With two lines, the second holds the row style and the first the table's own
				// attributes.
				String Temp = null;
				if(style.charAt(0) != '\n') {
					Temp = MyTextileParser.parseAttribComplex(0, parseMe[1]);
				}
				else {
					Temp = MyTextileParser.parseAttribComplex(1, parseMe[1]);			
				}
				
				if(Temp != null) {
					Temp = Temp.substring(0, Temp.length()-1);
				}
				
				TextileBlock MetaInfo = new TextileBlock();
				if(Temp != null) {
					MetaInfo.parseAttrib(Temp+" ");
				}
				
				CurrentRow.setMetaBlock(MetaInfo);

				if(style.charAt(0) != '\n') {
					Temp = MyTextileParser.parseAttribComplex(5, parseMe[0]);
				}
				else {
					Temp = MyTextileParser.parseAttribComplex(6, parseMe[0]);			
				}
			
				if(Temp != null) {
					Temp = Temp.substring(0, Temp.length()-1);
				}
				
				MetaBlock = new TextileBlock();
				if(Temp != null) {
					MetaBlock.parseAttrib(Temp+" ");
				}
			}
	
		}
		else {
			String Temp = null;
			
			if(style.charAt(0) != '\n') {
				Temp = MyTextileParser.parseAttribComplex(0, style);
			}
			else {
				Temp = MyTextileParser.parseAttribComplex(1, style);
			}
			
			if(Temp != null) {
				Temp = Temp.substring(0, Temp.length()-1);
			}
			
			TextileBlock MetaInfo = new TextileBlock();
			if(Temp != null) {
				MetaInfo.parseAttrib(Temp+" ");
			}
			
			CurrentRow.setMetaBlock(MetaInfo);
		}
		
		
		
	}
	
	/** Add's a TRow */
	public void addRow(int start, int stop) {
		// Cells and style collected since the previous call are sealed into this row, and a fresh
		// row starts. addCell and setRowStyle must therefore come before the addRow of their row.
		height++;
		CurrentRow.setStart(start);
		CurrentRow.setStop(stop);
		Rows.add(CurrentRow);
		CurrentRow = new Row();
	}
	
	/** Returns the Text Block */
	public TextileBlock getBlock() {
		return null;
	}
	
	/** Returns the Attributes of Block (Body) */
	public String getMeta() {
		if(MetaBlock != null) {
			return TextileParser.applyTagMeta(MetaBlock);
		}
		else return "";
	}
	
	/**
	 * Returns if there is a tag event (-1, no, !=-1 yes)
	 * */
	public int isEvent(int position) {
		
		// Returns 9 at the table start, 8 at its stop, 10 at a row end, 7 at a cell end and -1
		// otherwise. Each hit stores the markup in currentHTML, so getHTML() must be read after
		// this call. Rows must already hold at least one row when the start position is queried.
		if(position == start) {
			Row MyRow = (Row)Rows.get(0);
			
			currentHTML = "<table"+getMeta()+"><tr"+MyRow.getHTML()+"><t"+MyRow.getHTML(position)+">";
			return 9;
		}
		else if(position == stop) {
			if(Tokens.size() > 0) {
				// Closes with the type of the most recently opened cell, or td if no cell was
				// opened.
				currentHTML = "</t"+Tokens.get(Tokens.size()-1)+"></tr></table>";
			}
			else {
				currentHTML = "</td></tr></table>";
			}
			
			return 8;
		}
		else if(position+1 != stop) {
			// Note: The last position is considered a NewLine Event
			//  (tricky)
			for(int i=0; i<Rows.size(); i++) {
				
				Row MyRow = (Row)Rows.get(i);
				
				// The row-end check comes before the cell-end check, so a position that ends both
				// a row and a cell yields 10, not 7.
				if(MyRow.getStop() == position) {
							
					Row NextRow = null;
					if(i < Rows.size()-1) {
						// The next row's first cell is looked up at position+1. After the last
						// row, a bare <tr><td> is emitted.
						NextRow = (Row)Rows.get(i+1);
					}
								
					if(NextRow != null) {
						if(Tokens.size() > 0) {
							currentHTML = "</t"+Tokens.get(Tokens.size()-1)+"></tr><tr"+NextRow.getHTML()+"><t"+NextRow.getHTML(position+1)+">";
						}
						else {
							currentHTML = "</td></tr><tr"+NextRow.getHTML()+"><t"+NextRow.getHTML(position+1)+">";
						}
					}
					else {
						if(Tokens.size() > 0) {
							currentHTML = "</t"+Tokens.get(Tokens.size()-1)+"></tr><tr>"+"<td>";
						}
						else {
							currentHTML = "</td></tr><tr>"+"<td>";
						}
					}
					return 10;
				}
				else if(MyRow.isEvent(position) > 0) {
					if(Tokens.size() > 0) {
						currentHTML = "</t"+Tokens.get(Tokens.size()-1)+"><t"+MyRow.getHTML(position+1)+">";
					}
					else {
						currentHTML = "</td><t"+MyRow.getHTML(position+1)+">";
					}
					return 7;
				}
			}	
		}
		
		return -1;
	
	}

	/** In This Table? **/
	public boolean inTable(int position) {
	
		for(int i=0; i<Rows.size(); i++) {
				Row MyRow = (Row)Rows.get(i);
			
				if(MyRow.inTable(position)) {
					return true;
				}	
			}
		
		
		return false;
	}

	/** Returns if the chunk was handled */
	public boolean isHandled() { 
		return handled;
	}
	
	/** Sets if the chunk was handled */
	public void setHandled(boolean handled) {
		this.handled = handled;
	}


	/**
	 * To String
	 * */
	public String toString() {
		return "";
	}
	
}
