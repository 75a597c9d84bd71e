/*
 * Prepares Textile-style text for rendering. It splits the input into plain text and
 * entity-escaped tag or code segments, and rewrites escapes, typographic sequences and quotes only
 * in the plain text. ParseTextile is the main path: it builds a marked-up copy in freedata, where
 * doubled "**", "__" and "??" become single marker characters, and returns the start and end of
 * each inline span; finalReplacement maps those markers back and decodes a few entities. Links,
 * images, footnotes and acronyms are found by per-character state machines whose phases live in
 * fields, so parseLinks must see characters in order, and the TextileLink objects it makes stay in
 * Links until resetLinks. Link aliases found by findLinkAliases go into a destination list that
 * getDestination searches by name, ignoring case, and attribute groups found at span openers are
 * kept as TagMetaData that hasAttrib looks up by position.
 */
package com.dranedor.plextile;

import java.net.URL;
import java.util.ArrayList;

public class TextileParser {
	/**
	 * Text from the last ParseTextile call: first the marked-up copy, then that copy with
	 * span-opening markers blanked, which is what getTagFreeData returns.
	 */
	private String freedata = "";
	/**
	 * Each entry is a String[] of {alias name, url}. Duplicates are allowed, and lookups return
	 * the first entry whose name matches, ignoring case.
	 */
	private ArrayList Destination = new ArrayList();
	/**
	 * TagMetaData entries, one for each span opener that had counted attribute groups. No method
	 * here clears it, so entries from earlier ParseTextile calls stay.
	 */
	private ArrayList AttribList = new ArrayList();
	/**
	 * int[] pairs of {position, skip count}, filled only through addSkip and replaced wholesale by
	 * resetSkip.
	 */
	private ArrayList SkipList = new ArrayList();
	
	/**
	 * When set, new links get this parser instead of the current one before they process their
	 * text; see the link branch of parseLinks.
	 */
	private TextileParser ExternalParser = null;
	public void setExternalParser(TextileParser ExternalParser)
	{
		this.ExternalParser = ExternalParser;
	}
	
	//Check whether a Link Destination with this name exists
	public boolean destinationExists(String check)
	{
		// Both sides are upper-cased, so "Home" and "HOME" name the same destination.
		check = check.toUpperCase();
		
		for(int i=0; i<Destination.size(); i++)
		{
			String temp = ((String[])Destination.get(i))[0];
			temp = temp.toUpperCase();
			
			if(temp.equals(check))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the url of the first destination whose name matches, ignoring case, or an empty
	 * string when none does.
	 */
	public String getDestination(String check)
	{
		check = check.toUpperCase();
		
		for(int i=0; i<Destination.size(); i++)
		{
			String[] temp = (String[])Destination.get(i);
			// The stored name is upper-cased in place, so after a lookup the entries in
			// Destination hold upper-case names.
			temp[0] = temp[0].toUpperCase();
			
			if(temp[0].equals(check))
				return temp[1];
		}
		
		return "";
	}
	
	/**
	 * Synchronized, unlike the lookups. des[0] is the name and des[1] the url, which is how
	 * getDestination reads them.
	 */
	synchronized public void addDestination(String[] des)
	{
		Destination.add(des);
	}
	
	public void addSkip(int []skip)
	{
		SkipList.add(skip);
	}
	
	public void resetSkip()
	{
		SkipList = new ArrayList();
	}
	
	/**
	 * Returns the skip count of the first pair registered for exactly this position, or 0 when
	 * none matches.
	 */
	public int getSkip(int position)
	{
		for(int i=0; i<SkipList.size(); i++)
		{
			int[] Check = (int[])SkipList.get(i);
			
			if(position == Check[0])
				return Check[1];
		}
		
		return 0;
	}
	
	/**
	 * Parses the attribute text into a fresh TextileBlock and records it at position. ParseTextile
	 * passes the groups with a '.' appended, so the stored length, one less than the string's, is
	 * the length of the groups alone: "(big)." gives 5.
	 */
	protected void registerAttrib(int position, String parsestyle)
	{
		TextileBlock Block = new TextileBlock();
		Block.parseAttrib(parsestyle);		
		TagMetaData TMD = new TagMetaData(Block, position, parsestyle.length()-1);
		AttribList.add(TMD);
	}
	
	//Checks to see if the position is the beginning of a tagged block with attributes
	public TagMetaData hasAttrib(int position)
	{
		for(int i=0; i<AttribList.size(); i++)
		{
			TagMetaData TMD = (TagMetaData)AttribList.get(i);
			
			if(TMD.getPosition() == position)
				return TMD;
		}
		
		return null;
	}
	
	//Return free text from last operation
	public String getTagFreeData()
	{
		return freedata;
	}
	
	/**
	 * A backslash before a non-alphanumeric character turns that character into a numeric entity,
	 * so "\*" becomes "&#42;". A backslash before a letter or digit, or at the very end, is kept.
	 */
	public String applyEscape(String data)
    {
		// False right after an escaping backslash, so the next character is written as an entity.
		// The backslash itself is dropped.
		boolean on = true;
        String TEMP = "";
        // Always equals SB's length, because every insert is made at sb1, so the inserts act as
        // appends.
        int sb1 = 0;
        
        StringBuffer SB = new StringBuffer(data.length());
            
        for(int i=0; i<data.length(); i++){
            char c = data.charAt(i);
            
            // "\&quot;" is 7 characters. i advances 6 more and the loop adds one.
            if(findString(i, c, data, "\\&quot;") != null)
            {
            	// This test comes first, so a backslash before an &quot; entity turns the whole
            	// entity into &#34; instead of escaping only its '&'.
            	SB.insert(sb1, "&#34;");
        		sb1 += 5;
        		i += 6;
            } else
            if(c == '\\' && on == true && 
            	i != data.length()-1 && !isAlphaNumeric(data.charAt(i+1))){
                on = false;
            } else
            if(!on){
                // The entity uses the character's code. For two backslashes in a row, the first
                // one escapes and the second becomes "&#92;", so the pair turns into a single
                // encoded backslash.
                TEMP = "&#" + (int)c + ";";
                SB.insert(sb1, TEMP);
        		sb1 += TEMP.length();
                on = true;
            } else {
                    SB.insert(sb1, c);
            		sb1++;
            }
        }
        
        return SB.substring(0, sb1);
    }
	
	/**
	 * Length of the last replaceSpecial result. ParseTextile reads it right after that call to
	 * place its buffer end, and it holds only until the next call.
	 */
	private int templength = 0;
	
	/**
	 * Rewrites typographic sequences to numeric entities in one left-to-right pass, trying the
	 * patterns in the order shown and skipping the rest of a matched pattern. Matches are
	 * case-sensitive, so "(TM)" stays. " - " and " x " keep their spaces, so "2 x 3" becomes "2
	 * &#215; 3". In "a -- b" the space does not start " - ", so the result is "a &#8212; b".
	 */
	public String replaceSpecial(String tempdata)
    {      
          String temps = "";
          int sb1 = 0;

          StringBuffer SB = new StringBuffer(tempdata.length());

          for(int i=0; i<tempdata.length(); i++){
                char c = tempdata.charAt(i);
                  
                //Ellipsis
                if(findString(i,c,tempdata,"...")!=null){
                      temps = "&#8230;";
                      SB.insert(sb1, temps);
              		  sb1 += temps.length();
               		  temps = "";
               		  i += 2;
                } else
                //en Dash
                if(findString(i,c,tempdata," - ")!=null){
                	temps = " &#8211; ";
                	SB.insert(sb1, temps);
            		sb1 += temps.length();
                    temps = "";
                	i += 2;
                } else
                //Multiplication sign
                if(findString(i,c,tempdata," x ")!=null){
                	temps = " &#215; ";
                	SB.insert(sb1, temps);
            		sb1 += temps.length();
                    temps = "";
                	i += 2;
                } else
                //em Dash
                if(findString(i,c,tempdata,"--")!=null){
                	temps = "&#8212;";
                	SB.insert(sb1, temps);
            		sb1 += temps.length();
                        temps = "";
                        i += 1;
                } else
                //Trademark
                if(findString(i,c,tempdata,"(tm)")!=null){
                	temps = "&#8482;";
                	SB.insert(sb1, temps);
            		sb1 += temps.length();
                        temps = "";
                        i += 3;
                } else
                //Registered
                if(findString(i,c,tempdata,"(r)")!=null){
                	temps = "&#174;";
                	SB.insert(sb1, temps);
            		sb1 += temps.length();
                    temps = "";
                	i += 2;
                } else
                //Copyright
                if(findString(i,c,tempdata,"(c)")!=null){
                	temps = "&#169;";
                	SB.insert(sb1, temps);
            		sb1 += temps.length();
                    temps = "";
                	i += 2;
                } else{
                		SB.insert(sb1, c);
                		sb1++;
                }
          }
          
          templength = sb1;

          return SB.substring(0, sb1);
    }
    
    /**
     * Undoes makeCodeSafe: "&#10;" becomes a newline again and "&#13;" is dropped.
     */
    public String initialEscape(String tempdata)
    {
      StringBuffer SB = new StringBuffer(tempdata.length());
        
        int ii=0;
        
    	for(int i=0; i<tempdata.length(); i++)
    	{
            char c = tempdata.charAt(i);
            
            // Every "&#10;" in the string is turned back, not only those inside code blocks.
            // Adding 4 to i skips the rest of the five-character entity.
            if(findString(i,c,tempdata,"&#10;")!=null)
            {
            	SB.insert(ii, '\n');
            	ii++;
            	i += 4;
            } else
            if(findString(i,c,tempdata,"&#13;")!=null)
            {
            	//throw out
            	i += 4;
            } else {
            	SB.insert(ii, c);
            	ii++;
            }
    	}
    	
    	return SB.substring(0, ii);
    }
	
    /**
     * Runs two passes. The first builds the marked-up copy and records where each segment ends.
     * The second walks that copy one character at a time, passing text characters to Observer and
     * the link scans and finding inline spans. Returns each span as int[2][2] sorted by start:
     * [0][0] is the index after the opening token, [0][1] the index of the closing token, and
     * [1][0] the token's index in tags.
     */
    public synchronized ArrayList ParseTextile(String parseMe, ComplexBlockRenderer Observer){
    	
    	// Used only for checkForToken. As the comments below read it, a null result means no list
    	// starts there, and Result[0] plus one is how many characters to leave untouched.
    	ComplexBlockRenderer ListChecker = new ComplexBlockRenderer(null, this, true);		//doesn't care about observer
    	// The appended space also gives a link or image that runs to the end a space to complete
    	// on. It also keeps the last real character off the final index, which can never open a
    	// span.
    	ArrayList DataList = getParseList(parseMe + " ");		//This is needed to add in that last space.
        
        //Search variables
        boolean on = true;
        StringBuffer SB = null;
        // A span records its token as an index into this array, so reordering it changes what
        // returned spans mean. The last three entries are the markers that stand for "**", "__"
        // and "??".
        char tags[] = {
        		'*','_','-','+','^','~','@','%','>','<',(char)127
        };
        ArrayList tagranges = new ArrayList();
        int i = 0;
        int ii = 0;
        char d;
        // One end offset per segment. The second pass switches between text and tag mode at each
        // of them.
        int[] TogglePoints = new int[DataList.size()];
        // Characters still protected after a list marker. While it is above 0, doubled tokens are
        // not turned into markers in the first pass, and no span opens in the second.
        int skip = 0;
        int Result[];
        int sb1 = 0;
        
        SB = new StringBuffer(parseMe.length());
        
        for(i=0; i<DataList.size(); i++)
        {
        	// Even entries are plain text and get escapes, markers and typographic replacement.
        	// Odd entries are tags or code blocks and are copied almost as they are.
        	if(i%2 == 0)
        	{
        		String escape = applyEscape((String)DataList.get(i));
        		int start = sb1;
             	
            	skip = 0;
        		
            	for(int fix=0; fix<escape.length(); fix++)
            	{
            		char c = escape.charAt(fix);
            		
		            //Convert a double "??" to the (char)127 marker the parser needs
					if(fix<escape.length()-1 && c == '?' && 
            			escape.charAt(fix+1) == '?' && skip == 0)
		            {
						// Each doubled pair shrinks to one marker character, so the text gets one
						// shorter per pair. Every position the second pass records refers to this
						// shortened copy.
						SB.insert(sb1, (char)127);
						sb1++;
		            	
		            	fix++;
		            } else
		            //Convert a double "__" to the "<" marker the parser needs
		            if(fix<escape.length()-1 && c == '_' && 
		            	escape.charAt(fix+1) == '_' && skip == 0)
		            {
						SB.insert(sb1, '<');
						sb1++;
		            	
		            	fix++;
		            } else
		            //Convert a double "**" to the ">" marker the parser needs,
					//unless it starts a list
		            if(fix<escape.length()-1 && c == '*' && 
		            	escape.charAt(fix+1) == '*' && skip == 0)
		            {
		            	// A pair at the segment start is checked from index 0, and any other pair
		            	// from the character before it. When a list starts, only the first '*' is
		            	// copied and the characters after it are protected by skip.
		            	if(fix == 0)
		            	{
		            		if((Result=ListChecker.checkForToken(fix, escape))==null)
			            	{
			            		//not a list, get out
			            		SB.insert(sb1, '>');
			    				sb1++;
			    				
				            	fix++;
			            	} else
			            	{
			            		SB.insert(sb1, c);
			            		sb1++;
		            			
			            		// skip is decremented once at the end of this same iteration, so
			            		// with a Result[0] of 2 the next two characters are copied without
			            		// conversion.
			            		skip = Result[0]+1;
			            	}
		            	} else
		            	{
		            		if((Result=ListChecker.checkForToken(fix-1, escape))==null)
			            	{
			            		//not a list, get out
			            		SB.insert(sb1, '>');
			    				sb1++;
			    				
				            	fix++;
			            	} else
			            	{
			            		SB.insert(sb1, c);
			            		sb1++;
		            			
			            		skip = Result[0]+1;
			            	}
		            	}
		            } else
		            {
		            	SB.insert(sb1, c);
	            		sb1++;
		            }
		            		
		            if(skip > 0)
		            	skip--;
            	}
            	
            	// Only this segment is passed through replaceSpecial and put back where it began.
            	// sb1 then takes its length from templength. Anything left past sb1 is never read,
            	// because every read stops at sb1.
            	SB.insert(start, replaceSpecial(SB.substring(start, sb1)));
                		// For "a..." starting at 10, replaceSpecial returns "a&#8230;", templength
                		// is 8, and sb1 becomes 18.
                		sb1 = start + templength;
        	} else
        	{
        		String segment = (String)DataList.get(i);
        		
        		// A code block longer than 25 characters has a body, since the opening tag is 12
        		// characters and the closing tag is 13. For "&lt;code&gt;a&lt;/code&gt;" (26
        		// characters), the body is "a". Inner &lt; and &gt; become numeric entities so
        		// that finalReplacement leaves them escaped.
        		if(findString(0, segment.charAt(0), segment, "&lt;code&gt;") != null)
        		{
		
	        		if(segment.length() > 25)
	        		{
	        			segment = segment.substring(12,segment.length()-13);
	        			
	        			segment = segment.replaceAll("&gt;", "&#62;");
	        			segment = segment.replaceAll("&lt;", "&#60;");
	        			
	        			segment = "&lt;code&gt;" + segment + "&lt;/code&gt;";
	        		}
        		}
        		
        		SB.insert(sb1, segment);
        		sb1 += segment.length();
        	}
        	
        	// Segment i ends at sb1, the length of the output so far.
        	TogglePoints[i] = sb1;
        }
        
        // Result of the first pass. The second pass reads this copy and builds one of equal
        // length, one character per index, so every recorded position stays valid for the final
        // freedata.
        freedata = SB.substring(0, sb1);
        // Starts true because entry 0 of getParseList is always text, even when it is empty.
        on = true;
        skip = 0;
        
        
        SB = new StringBuffer(freedata.length());
        for(i=0; i<freedata.length(); i++)
        {
        	d = freedata.charAt(i);
        	
        	//Toggle parsing at the boundaries between text and tag segments
        	for(int fix=0; fix<TogglePoints.length; fix++)
        	{
        		// When a text entry is empty, two offsets are equal and the mode flips twice at
        		// that index, so it stays in tag mode across adjacent tags. For "x&lt;b&gt;y" the
        		// offsets are 1, 9 and 11, so parsing turns off at index 1 and back on at 9.
        		if(TogglePoints[fix] == i)
        		{
        			if(on)
        				on = false;
        			else
        				on = true;
        		}
        	}
        	
        	boolean inTable = false;
        	
        	if(on)
        	{
        		// Observer sees every text character in order, including those later claimed by
        		// spans. A true result, kept as inTable, stops a character that follows a newline
        		// from opening a span on that ground alone.
        		inTable = Observer.buildComplexElements(d, i, freedata);
        	}
        	
        	boolean foundTag = false;
        	
        	if(on)
        	{
        		// A true result means a partial link match has just been dropped. The previous and
        		// current characters are then fed again to the link scan alone, starting from
        		// phase 0, so a link can begin on them. The first call runs even at index 0.
        		if(parseLinks(d, i, freedata, false) && i>0)
        		{
        			parseLinks(freedata.charAt(i-1), i-1, freedata, true);
        			parseLinks(d, i, freedata, true);
        		}
        	}
        	
        	if(on && skip == 0)
        	{
        		for(ii=0; ii<tags.length; ii++)
        		{
        			// A '*' that ListChecker reports as a list marker protects Result[0] more
        			// characters and ends the token search for this character.
        			if(ii==0 && freedata.charAt(i) == tags[ii])
        			{
        				if(i==0)
	            		{
	            			if((Result=ListChecker.checkForToken(i, freedata)) != null)
	            			{
	            				skip += Result[0]+1;
	            				
	            				break;
	            			}
	            		} else
	            		{
	            			if((Result=ListChecker.checkForToken(i-1, freedata)) != null)
	            			{
	            				skip += Result[0]+1;
	            				
	            				break;
	            			}
	            		}
        			}
        			
	        		// A token can open a span if it is not the last character and one of these
	        		// holds: it is at the very start, it follows a newline with inTable false, or
	        		// it has a non-space after it and a validTagStart character before it. So "a
	        		// *b*" opens at the '*', while "a*b*" does not. A doubled token ends the
	        		// search for this character.
	        		if(d == tags[ii] && !(i==0 && d == '^') && //a leading '^' is ignored
		        		i != freedata.length()-1 &&  
		        		(i==0 || 
		        			(freedata.charAt(i-1) == '\n' && !inTable) || 
		        			(freedata.charAt(i+1) != ' ' && 
		        				validTagStart(freedata.charAt(i-1)))
		            ))
	        		{
	        			//doubled tokens are not tags
	        			if(freedata.charAt(i+1) == d || (i>0 && freedata.charAt(i-1) == d))
	        				break;
	        			
	        			// A token that already closes a recorded span cannot open a new one. This
	        			// is how the closing '*' of "*b*" is passed over.
	        			boolean closed = true;
            			
	        			//It's possible it's up against another token
	            		for(int index=0; index<tagranges.size(); index++)
	            		{
	            			int ranges[][] = (int[][])tagranges.get(index);
	            			
	            			if(ranges[0][1] == i)
	            				closed = false;
	            		}
	            		
	            		//If it's all clear, search for the closing token
	            		if(closed)
	            		{
	            			closed = false;
	            			
	            			int ranges[][] = new int[2][2];
	            			ranges[1][0] = ii;
	            			ranges[0][0] = i+1;
	            			
	        				int offset = 0;
	        				boolean fetchAttrib = false;
	        				char c = ' ';
	        				char stopToken = ' ';
	        				boolean noAttrib = false;
	        				String parseAttrib = "";
	        				String tempAttrib = "";
	        				int tokens = 0;
	            			
	            			// Scans forward for the same token. Only the characters right after
	            			// the opener are read as attribute groups: each '(', '[' or '{' starts
	            			// a group that runs to its own closer, and the first other character
	            			// ends attribute reading.
	            			for(int iii=i+1; iii<freedata.length(); iii++)
            				{
	            				offset++;
	            				
	            				if(fetchAttrib)
	    	        			{
	    	        				tempAttrib += freedata.charAt(iii);
	    	        			}
	            				
	    	        			if(!fetchAttrib && !noAttrib)
	    	        			{
	    	        				c = freedata.charAt(iii);
	    	        				
	    	        				if(c == '(' || c == '[' || c == '{')
	    	        				{
	    	        					fetchAttrib = true;
	    	        					parseAttrib = parseAttrib + c;
	    	        					
	    	        					if(c == '(')
	    	        					{
	    	        						stopToken = ')';
	    	        					}
	    	        					if(c == '{')
	    	        					{
	    	        						stopToken = '}';
	    	        					}
	    	        					if(c == '[')
	    	        					{
	    	        						stopToken = ']';
	    	        					}
	    	        				} else
	    	        				{
	    	        					noAttrib = true;
	    	        				}
	    	        			}
	    	        			
	    	        			if(fetchAttrib && freedata.charAt(iii) == stopToken)
	    	        			{
	    	        				fetchAttrib = false;
	    	        				
	    	        				// A group that ends the text, or is followed directly by the
	    	        				// closing token, is span content and not an attribute. For
	    	        				// "*(x)*" nothing is registered.
	    	        				if(iii == freedata.length()-1 || freedata.charAt(iii+1) == tags[ii])
	    	        					;//don't count it
	    	        				else
	    	        				{
	    	        					tokens++;
		    	        				parseAttrib += tempAttrib;
	    	        				}	    	        				
	    	        				
	    	        				tempAttrib = "";
	    	        			}
	            				
	            				// The first later occurrence of the token closes the span, even if
	            				// it falls inside an attribute group.
	            				if(freedata.charAt(iii) == tags[ii]){
	            					closed = true;
	            					break;
	            				}
            				}
	            			
	            			if(closed)
	            			{
	            				foundTag = true;
	            				
	            				if(tokens > 0)
	            				{
	            					// For "*(big)text*" at index 0, the group is counted and the
	            					// closer is found at 9. "(big)." is registered at 1, and the
	            					// range becomes {1, 9}.
	            					registerAttrib((i+1), parseAttrib + ".");
	            				}
	            				
	            				ranges[0][1] = i+offset;
	            				tagranges.add(ranges);
	            			}
	            		}
	        		}
        		}
        	}
        	
        	// A marker character that opens a span is written as a space. Every other character is
        	// copied, including a closing marker, and writing exactly one character per index
        	// keeps all positions unchanged.
        	if(on && foundTag && (d == '>' || d == '<' || d == (char)127))
        	{
        		SB.insert(i, ' ');
        	} else
        		SB.insert(i, d);
			
			if(skip>0)
				skip--;
        }
        
        freedata = SB.toString();
        
        ArrayList temp = new ArrayList();
        
        // Insertion sort by start index. A range goes before the first one with a larger start, so
        // ranges with equal starts keep the order in which they were found.
        for(i=0; i<tagranges.size(); i++)
        {
        	//find the beginning start to add it
        	int ranges[][] = (int[][])tagranges.get(i);
        	
        	if(temp.size() != 0)
    		{
        		boolean add = false;
        		
        		for(ii=0; ii<temp.size(); ii++)
        		{
        			int ranges2[][] = (int[][])temp.get(ii);
        			
        			int r1 = ranges[0][0];
        			int r2 = ranges2[0][0];
        		
        			if(r1 < r2)
        			{
        				temp.add(ii, ranges);
        				add = true;
        				break;
        			}
        		}
        		
        		if(!add)
        			temp.add(ranges);
    		} else
    		{
    			temp.add(ranges);
    		}
        }
        
        return temp;
    }
    
    /**
     * Reads attribute groups from position the same way the span scan in ParseTextile does, but
     * with no closing token to stop at. It returns the counted groups with "." appended, or null
     * when none counted: "(a)[en] x" from 0 gives "(a)[en].". A group that closes on the last
     * character is not counted. The freedata parameter hides the field of that name.
     */
    public String parseAttrib(int position, String freedata)
    {
		boolean fetchAttrib = false;
		char c = ' ';
		char stopToken = ' ';
		boolean noAttrib = false;
		String parseAttrib = "";
		String tempAttrib = "";
		int tokens = 0;
		
		for(int iii=position; iii<freedata.length(); iii++)
		{
			if(fetchAttrib)
			{
				tempAttrib += freedata.charAt(iii);
			}
			
			if(!fetchAttrib && !noAttrib)
			{
				c = freedata.charAt(iii);
				
				if(c == '(' || c == '[' || c == '{')
				{
					fetchAttrib = true;
					parseAttrib = parseAttrib + c;
					
					if(c == '(')
					{
						stopToken = ')';
					}
					if(c == '{')
					{
						stopToken = '}';
					}
					if(c == '[')
					{
						stopToken = ']';
					}
				} else
				{
					noAttrib = true;
				}
			}
			
			if(fetchAttrib && freedata.charAt(iii) == stopToken)
			{
				fetchAttrib = false;
				
				if(iii == freedata.length()-1)
					;//don't count it
				else
				{
					tokens++;
    				parseAttrib += tempAttrib;
				}
				
				tempAttrib = "";
			}
		}
		
		if(tokens == 0)
			return null;
		
		return parseAttrib + ".";
    }
    
    /**
     * Returns the text from position up to and including the first '.', brackets included. It
     * returns null when a space outside a bracket group, or the end of the text, comes first.
     * "(big){color:red}. text" gives "(big){color:red}.". Spaces inside a group are allowed, but a
     * '.' inside a group still ends the scan.
     */
    public String parseAttribComplex(int position, String freedata)
    {    	
		boolean fetchAttrib = false;
		char c = ' ';
		char stopToken = ' ';
		boolean noAttrib = false;
		String parseAttrib = "";
		String tempAttrib = "";
		int tokens = 0;
		
		for(int iii=position; iii<freedata.length(); iii++)
		{
			tempAttrib += freedata.charAt(iii);
			
			if(!fetchAttrib)
			{
				c = freedata.charAt(iii);
				
				if(c == '(' || c == '[' || c == '{')
				{
					fetchAttrib = true;
					
					if(c == '(')
					{
						stopToken = ')';
					}
					if(c == '{')
					{
						stopToken = '}';
					}
					if(c == '[')
					{
						stopToken = ']';
					}
				}
			}
			
			if(fetchAttrib && freedata.charAt(iii) == stopToken)
			{
				fetchAttrib = false;
			}
			
			if(!fetchAttrib && freedata.charAt(iii) == ' ')
			{
				break;
			}
			
			if(freedata.charAt(iii) == '.')
			{
				tokens = 1;
				break;
			}
		}
		
		if(tokens == 0)
			return null;
		
		return tempAttrib;
    }
    
    /**
     * Returns the opening or closing code tag, in entity form, that starts at position, or null.
     * At least 13 characters must remain from position before either tag is tested.
     */
    protected String codeTagCheck(int position, String data)
    { 
    	if(position+13 > data.length())
    		return null;
    	
    	if(data.substring(position, position+12).equals("&lt;code&gt;"))
    	{
    		return data.substring(position, position+12);
      	}
      	
    	if(data.substring(position, position+13).equals("&lt;/code&gt;"))
    	{
    		return data.substring(position, position+13);
      	}
      	
      	return null;
    }
    
    /**
     * Returns "&quot;" when it starts at position, or null, which includes the case where fewer
     * than six characters remain.
     */
    protected String quoteTagCheck(int position, String data)
    { 
    	if(position+6 > data.length())
    		return null;
    	
    	if(data.substring(position, position+6).equals("&quot;"))
    	{
    		return data.substring(position, position+6);
      	}
      	
      	return null;
    }
    
    /**
     * Case-sensitive test for match at position. c must be data.charAt(position), and comparing it
     * with match's first character first avoids a substring at most positions. Returns the matched
     * text, or null, including when match would run past the end.
     */
    public static String findString(int position, char c, String data, String match)
    {
    	if(c != match.charAt(0))
    		return null;
    	
    	if(match.length()+position > data.length())
    		return null;
    	
		String temp = data.substring(position, position+match.length());
		if(temp.equals(match))
			return temp;
		
		return null;
    }
    
    /**
     * Case-insensitive form of findString without the first-character test. It returns the slice
     * as written in data, for example "&GT;" when matching "&gt;".
     */
    public String findStringUpper(int position, String data, String match)
    {
    	if(match.length()+position > data.length())
    		return null;
    	
		String temp = data.substring(position, position+match.length());
		if(temp.toUpperCase().equals(match.toUpperCase()))
			return temp;
		
		return null;
    }
    
    /**
     * Maps the three markers back to "**", "__" and "??" and decodes &amp;, &quot;, &lt; and &gt;
     * in one pass. Decoded text is not scanned again, so "&amp;lt;" becomes "&lt;" and not "<".
     * Any literal '<' or '>' in the input is also treated as a marker.
     */
    public String finalReplacement(String tempdata)
    {      
          StringBuffer temps2 = new StringBuffer(tempdata.length());

          for(int i=0; i<tempdata.length(); i++){
                char c = tempdata.charAt(i);
                  
                //change the ">", "<" and (char)127 markers back
                if(c == '>'){
                	temps2.append("**");
                } else
                if(c == '<'){
                	temps2.append("__");
                } else
                if(c == (char)127){
                	temps2.append("??");
                } else
                if(findString(i,c,tempdata,"&amp;")!=null){
                	temps2.append('&');
                	i += 4;
                } else
                if(findString(i,c,tempdata,"&quot;")!=null){
                	temps2.append("\"");
                	i += 5;
                } else
                if(findString(i,c,tempdata,"&lt;")!=null){
                	temps2.append("<");
                	i += 3;
                } else
                if(findString(i,c,tempdata,"&gt;")!=null){
                	temps2.append(">");
                	i += 3;
                } else
                	temps2.append(c);
          }

          return temps2.toString();
    }
    
    /**
     * Prefixes compared in upper case against an upper-cased slice. Longer names also match, for
     * example "&lt;br" matches "&LT;B".
     */
    String[] Tags = {
	    		"&LT;IMG",
	    		"&LT;P",
	    		"&LT;A",
	    		"&LT;SPAN",
	    		"&LT;B",
	    		"&LT;I",
	    		"&LT;H"
	    	};
    
    /**
     * Returns the slice that matches the first prefix in array order, in its original case, or
     * null. Prefixes longer than what remains of the text are skipped.
     */
    protected String checkTags(int position, String data)
    { 
    	for(int i=0; i<Tags.length; i++)
    	{
	    	if(position+Tags[i].length()>data.length())
	    		continue;
	    	
	    	if(data.substring(position, position+Tags[i].length()).toUpperCase().equals(Tags[i]))
	    	{
	    		return data.substring(position, position+Tags[i].length());
	      	}
    	}
      	
      	return null;
    }
    
    /**
     * Splits text into alternating entries. Even indices are plain text. Odd indices are a block
     * from &lt;code&gt; to &lt;/code&gt;, or a tag from a Tags prefix up to the next &gt;. An
     * entry is added before every block even when it is empty, so parity always marks the kind.
     * Inside a code block, tag prefixes are not looked for.
     */
    protected ArrayList getParseList(String freedata)
    {
    	ArrayList DataList = new ArrayList();
    	int code = 0;
    	int bracket = 0;
    	String add;
    	int finish = 0;
    	StringBuffer SB = new StringBuffer(freedata.length());
    	
    	for(int i=0; i<freedata.length(); i++)
    	{
    		char c = freedata.charAt(i);
    		
    		// Outside any block, a character where no tag prefix or code tag starts is plain text.
    		if(code == 0 && bracket == 0 && checkTags(i, freedata)==null && codeTagCheck(i, freedata)==null)
    		{
    			//string together anything outside of two code tags
    			SB.insert(finish, c);
    			finish++;
    		} else
    		{    			
    	 		// Leaving text mode closes the current text entry, even an empty one.
    	 		if(code == 0 && bracket == 0)
    			{
    				DataList.add(SB.substring(0, finish));
    				
    				finish = 0;
    			}
    			
    			// Code tags are recognised only outside a tag. Inside a code block, the next code
    			// tag of either kind ends the block.
    			if(bracket == 0 && (add=codeTagCheck(i, freedata))!=null)
    			{
    				if(code == 0)
    				{
    					i += add.length()-1;
    					
    					code++;
    					
    					SB.insert(finish, add);
    					finish += add.length();
    				} else
    				{
    					i += add.length()-1;
    					
    					code = 0;
    					SB.insert(finish, add);
    					finish += add.length();
    					
    					DataList.add(SB.substring(0, finish));
    					
    					finish = 0;
    				}
    			} else
    			{
    				if(code >= 1)
    				{
    					SB.insert(finish, c);
    					finish++;
    				}
    				
    				// Outside code, a Tags prefix opens a tag. Inside a tag, "&gt;" in any case or
    				// another prefix closes it. For "x&lt;b&gt;y" the entries are "x", "&lt;b&gt;"
    				// and "y".
    				if(code == 0 && (((add=checkTags(i, freedata))!=null) || 
    					(add=findStringUpper(i, freedata, "&gt;")) != null))
    				{
    					if(bracket == 0)
    					{
    						i += add.length()-1;
    						bracket++;
    						
    						SB.insert(finish, add);
    						finish += add.length();
    					} else
    					{
    						i += add.length()-1;
    						bracket = 0;
    						
    						SB.insert(finish, add);
    						finish += add.length();
    						
    						DataList.add(SB.substring(0, finish));
        					
        					finish = 0;
    					}
    				} else
    				{
    					if(bracket >= 1)
        				{
	    					SB.insert(finish, c);
	    					finish++;
        				}
    				}
    			}
    		}
    	}
    	
    	// The remainder is added in whatever mode it was read, so an unclosed tag or code block
    	// ends up as the last entry.
    	DataList.add(SB.substring(0, finish));
		
		return DataList;
    }
    
    //Replaces newlines inside code tags with "&#10;"
    public String makeCodeSafe(String freedata)
    {
    	ArrayList DataList = new ArrayList();
    	int code = 0;
    	String add;
    	int finish = 0;
    	StringBuffer SB = new StringBuffer(freedata.length());
    	
    	for(int i=0; i<freedata.length(); i++)
    	{
    		char c = freedata.charAt(i);
    		
    		if(code == 0 && codeTagCheck(i, freedata)==null)
    		{
    			//string together anything outside of two code tags
    			SB.insert(finish, c);
    			finish++;
    		} else
    		{    			
    	 		if(code == 0)
    			{
    				DataList.add(SB.substring(0, finish));
    				
    				finish = 0;
    			}
    			
    			if((add=codeTagCheck(i, freedata))!=null)
    			{
    				if(code == 0)
    				{
    					i += add.length()-1;
    					
    					code++;
    					
    					SB.insert(finish, add);
    					finish += add.length();
    				} else
    				{
    					i += add.length()-1;
    					
    					code = 0;
    					SB.insert(finish, add);
    					finish += add.length();
    					
    					DataList.add(SB.substring(0, finish));
    					
    					finish = 0;
    				}
    			} else if(freedata.charAt(i)!='\n')
    			{
    				SB.insert(finish, freedata.charAt(i));
					finish++;
    			} else
    			{
    				SB.insert(finish, "&#10;");
    				finish += 5;
    			}
    		}
    	}
    	
    	DataList.add(SB.substring(0, finish));
		
		// The entries are joined back in order, so the result differs from the input only in
		// newlines encoded inside code blocks, which initialEscape reverses. Carriage returns are
		// left as they are.
		String ts = "";
		
		for(int i=0; i<DataList.size(); i++)
		{
			ts += (String)DataList.get(i);
		}
		
		return ts;
    }
    
    //Converts straight quotes to curled ones
    public String quoteConversion(String data)
    {
    	ArrayList DataList = getParseList(data);
       	String temps = "";
       	StringBuffer SB = new StringBuffer(data.length());
       	int sb1 = 0;
       	String freedata;
       	

           for(int index=0; index<DataList.size(); index++)
           {
        	   freedata = (String)DataList.get(index);
	   
	           // Only text entries are converted, and quotes arrive there as "&quot;" entities.
	           // Tags and code blocks are copied unchanged.
	           if(index%2 == 0)
	           {
	            for(int i=0; i<freedata.length(); i++){
	                  
	                  //find the quotes
	                  if(quoteTagCheck(i,freedata)!=null)
	                  {
	                        // An "&quot;" at the start, or after a space, '>' or newline, opens
	                        // (&#8220;). Anywhere else it closes (&#8221;) when followed by the
	                        // end, a space, '<', a newline or isPunctuation. Otherwise only its
	                        // '&' is copied here and the rest follows as ordinary characters, so
	                        // the entity stays straight. In "say &quot;hi&quot;." the first opens
	                        // and the second closes.
	                        if(i!=0 && 
                         	freedata.charAt(i-1) != ' ' && 
                         	freedata.charAt(i-1) != '>' && 
                         	freedata.charAt(i-1) != '\n')
	                        {
	                        	if(i+6 < freedata.length() && 
	                         	freedata.charAt(i+6) != ' ' && 
	                         	freedata.charAt(i+6) != '<' && 
	                         	freedata.charAt(i+6) != '\n' && 
	                         	!isPunctuation(freedata.charAt(i+6)))
	                        	{
	                        		SB.insert(sb1, freedata.charAt(i));
	                        		sb1++;
	                        	} else
	                        	{
	                              temps = "&#8221;";
	                              SB.insert(sb1, temps);
	                      		sb1 += temps.length();
	                              
	                              temps = "";
	                              
	                              i += 5;
	                        	}
	                        } else
	                        {
	                              temps = "&#8220;";
	                              SB.insert(sb1, temps);
	                      		sb1 += temps.length();
	                              
	                              temps = "";
	                              
	                              i += 5;
	                        }
	                  } else
	                  if(freedata.charAt(i) == '\'')
	                  {
	                        // Between two letters or digits an apostrophe becomes &#8217;, as in
	                        // "don't". After any other character that is not a space or '>', it
	                        // closes when followed by the end, a space, '<' or punctuation, and
	                        // stays straight otherwise. At the start, or after a space or '>', it
	                        // becomes the opening &#8216;.
	                        if((i!=0 && i+1 < freedata.length() && 
	                        	isAlphaNumeric(freedata.charAt(i+1)) && 
	                        	isAlphaNumeric(freedata.charAt(i-1))))
	                        {
	                              temps = "&#8217;";
	                              SB.insert(sb1, temps);
	                      		sb1 += temps.length();
	                              
	                              temps = "";
	                        } else
	                        if(i!=0 && freedata.charAt(i-1) != ' ' && freedata.charAt(i-1) != '>')
	                        {
	                        	if(i+1 < freedata.length() && freedata.charAt(i+1) != ' ' && 
	                        		freedata.charAt(i+1) != '<' && !isPunctuation(freedata.charAt(i+1)))
	                        	{
		                        	SB.insert(sb1, '\'');
			                        sb1++;
	                        	} else
	                        	{
	                              temps = "&#8217;";
	                              SB.insert(sb1, temps);
	                      		sb1 += temps.length();
	                              
	                              temps = "";
	                        	}
	                        } else
	                        {
	                              temps = "&#8216;";
	                              SB.insert(sb1, temps);
	                      		sb1 += temps.length();
	                              
	                              temps = "";
	                        }
	                  } else
	                  {
                		  SB.insert(sb1, freedata.charAt(i));
                		  sb1++;
	                  }
	            }
	           } else
	           {
               	  SB.insert(sb1, freedata);
                  sb1 += freedata.length();
	           }
           }

        return SB.substring(0, sb1);
    }
	
	/**
	 * Builds the attribute text of an opening tag from Block. It adds style, lang, class and id in
	 * that order, each with a leading space and only when non-empty, with values passed through
	 * escapeAttribute. Style is split on ';' and pieces one character long or shorter are dropped,
	 * so "color:red;;x" gives style="color:red;". An empty Block gives an empty string.
	 */
	public static String applyTagMeta(TextileBlock Block)
	{
		String opentag = "";
					
		if(Block.getStyle().length()>0)
		{
			String[] style = Block.getStyle().split(";");
			
			opentag = opentag + " style=\"";
			
			for(int i=0; i<style.length; i++)
			{
				if(style[i].length()>1)
					opentag = opentag + escapeAttribute(style[i]) + ";";
			}
			
			opentag = opentag + "\"";
		}
		
		if(Block.getLanguage().length()>0)
		{
			opentag = opentag + " lang=\"" + escapeAttribute(Block.getLanguage()) + "\"";					
		}
		
		if(Block.getBlockClass().length()>0)
		{
			opentag = opentag + " class=\"" + escapeAttribute(Block.getBlockClass()) + "\"";
		}
		
		if(Block.getID().length()>0)
		{
			opentag = opentag + " id=\"" + escapeAttribute(Block.getID()) + "\"";
		}
		
		return opentag;
	}
	
	//Encodes the characters that would end a double-quoted attribute value or open a tag
	private static String escapeAttribute(String value)
	{
		StringBuffer out = new StringBuffer(value.length());
		
		for(int i=0; i<value.length(); i++)
		{
			char c = value.charAt(i);
			
			if(c == '"')
				out.append("&quot;");
			else if(c == '<')
				out.append("&lt;");
			else if(c == '>')
				out.append("&gt;");
			else if(c == '\'')
				out.append("&#39;");
			else
				out.append(c);
		}
		
		return out.toString();
	}
	
	/**
	 * TextileLink objects in the order found. Their first constructor argument is 0 from the link
	 * scan, 1 from the image scan, 2 from the footnote scan and 3 from the acronym scan.
	 */
	private ArrayList Links = new ArrayList();
	/**
	 * Footnote scan state: [0] is the current phase, [1] the phase that completes a match, and [2]
	 * the number of characters read since the scan left phase 0. The image, acronym and link scans
	 * use the same layout, and lok and iok leave [2] unused.
	 */
	private int[] fok = {0, 2, 0};
	/**
	 * Digits read between '[' and ']' of the footnote in progress.
	 */
	private String parsefoot = "";
	
	//Returns the links collected so far
	public ArrayList parseLinks(String content, int size)
    {
		return Links;
    }
	
	/**
	 * Replaces only the list. Scan phases and partial text from earlier characters carry over into
	 * the next parse.
	 */
	public void resetLinks()
	{
		Links = new ArrayList();
	}
	
	private int[] lok = {0, 4, 0};
	private String parselink = "";
	private int[] iok = {0, 4, 0};
	private String parseimage = "";
	private int[] aok = {0, 3, 0};
	private String parseacronym = "";
	/**
	 * Last character given to parseLinks, replays included. The second ';' of a link needs it to
	 * be 't'.
	 */
	private char lastc = ' ';
	
	/**
	 * Advances the footnote, image, acronym and link scans by one character. c must be
	 * content.charAt(i), and calls must follow text order because all phase state lives in fields.
	 * With backtracking set, only the link scan runs. Returns true when a partial link match has
	 * just been dropped.
	 */
	public boolean parseLinks(char c, int i, String content, boolean backtracking)
    {
		boolean backtrack = false;
		
		if(!backtracking)
		{
			// For "[1]" the phase goes 1, 1, 2, and at the ']' a kind 2 link with text "1" is
			// added. "[]" fails because ']' is not a digit and no digit was read before it.
			fok[0] = footOK(fok[0], c, fok[2]);
			
			if(fok[0] == 0)
			{
				fok[2] = 0;
			} else
				fok[2]++;
			
			if(fok[0] == 0)
				parsefoot = "";
				
			if(fok[0] == 1 && c != '[')
				parsefoot += c;
			
			if(fok[0] == fok[1])
			{
				Links.add(new TextileLink(2, i, 
					parsefoot, 12, this));
				fok[0] = 0;
				parsefoot = "";
			}
			
			// A finished "!src!" that is not followed by ':' is added as an image before this
			// character resets the phase. For "!a.png! " the space adds it with text "!a.png!".
			if(iok[0] == 2 && imageOK(iok[0], c) == 0)
			{
				Links.add(new TextileLink(1, i, 
					parseimage, 12, this));
			}
			
			iok[0] = imageOK(iok[0], c);
			
			//An image has to start at a word boundary
			if(iok[0] == 1 && i>0 && content.charAt(i-1) != ' ' && 
				content.charAt(i-1) != '|' && content.charAt(i) == '!')
				iok[0] = 0;
			
			if(iok[0] == 0)
				parseimage = "";
			
			if(iok[0] > 0)
				parseimage += c;
			
			// With "!src!:url " the space reaches phase 4, and the whole text, space included, is
			// added.
			if(iok[0] == iok[1])
			{
				Links.add(new TextileLink(1, i, 
					parseimage, 12, this));
				iok[0] = 0;
				parseimage = "";
			}
			
			// An acronym starts on an upper-case letter and continues over upper-case letters and
			// digits. A '(' moves it on only after more than one character has been read, and then
			// anything up to ')' completes it. "ABC(x)" becomes a kind 3 entry, while in "A(b)"
			// the '(' is taken as a plain character and the 'b' resets the scan.
			aok[0] = acronymOK(aok[0], c, aok[2]);
			
			if(aok[0] == 0)
			{
				aok[2] = 0;
				parseacronym = "";
			}
			
			if(aok[0] > 0)
			{
				aok[2]++;
				parseacronym += c;
			}
			
			if(aok[0] == aok[1])
			{
				Links.add(new TextileLink(3, i, 
					parseacronym, 12, this));
				aok[0] = 0;
				parseacronym = "";
			}
		}
		
		// Phase before this character, used to tell a dropped match from one that never started.
		int initial = lok[0];
		
		// Link phases step on ';', ';', ':' and then a space or newline. This matches text such as
		// &quot;label&quot;:url, where each ';' ends a &quot; entity. In phase 3 any character is
		// kept until the space or newline.
		lok[0] = linkOK(lok[0], c);
		
		//the second ';' only counts when the previous character was 't'
		if(lok[0] == 2 && lastc != 't')
		{
			// So in an "&amp;" inside a label, whose ';' follows 'p', the scan stays in phase 1.
			lok[0]--;
		}
		
		if(lok[0] != initial && lok[0] == 0)
		{
			backtrack = true;
		}
		
		if(lok[0] == 0)
			parselink = "";
		
		if(lok[0] > 0)
			parselink += c;
		
		// For &quot;hi&quot;:x followed by a space, the collected text is ";hi&quot;:x ", running
		// from the first ';' through the space.
		if(lok[0] == lok[1])
		{
			// Without an external parser, the link is built from the text at once and then given
			// this parser. Otherwise the external parser is set first, and process then gets the
			// same arguments the constructor gets in the other branch.
			if(ExternalParser == null)
			{
				TextileLink LI = new TextileLink(0, i, 
						parselink, 12, this);
				LI.setExternalParser(this);
				Links.add(LI);
			} else
			{
				TextileLink LI = new TextileLink();
				LI.setExternalParser(ExternalParser);
				LI.process(0, i, 
					parselink, 12, this);
				
				Links.add(LI);
			}
			
			lok[0] = 0;
			parselink = "";
		}
		
		lastc = c;
		
		return backtrack;
    }
	
	/**
	 * Returns the next footnote phase. '[' starts a match, digits keep phase 1, and ']' completes
	 * it once at least two characters are counted. Anything else in phase 1 resets to 0. Phase 2
	 * comes back unchanged, and parseLinks resets it as soon as it is reached.
	 */
	protected int footOK(int phase, char c, int parsed)
	{
		if(phase == 0 && c == '[')
		{
			phase++;
			return phase;
		}
		
		if(phase == 1 && c == ']' && parsed > 1)
		{
			phase++;
			return phase;
		}
		
		if(phase == 1 && (c < '0' || c > '9'))
		{
			return 0;
		}
		
		return phase;
	}
	
	/**
	 * Returns the next link phase. Outside phase 3, a character that validInURL rejects resets to
	 * 0, and in phase 2 anything but ':' does too. Phase 0 stays 0 for every character except ';'.
	 */
	protected int linkOK(int phase, char c)
	{
		if(phase == 0 && c == ';')
		{
			phase++;
			return phase;
		}
		
		if(phase == 1 && c == ';')
		{
			phase++;
			return phase;
		}
		
		if(phase == 2 && c == ':')
		{
			phase++;
			return phase;
		}
		
		if(phase == 3 && (c == ' ' || c == '\n'))
		{
			phase++;
			return phase;
		}
		
		if((phase == 2 && c != ':') ||
			(phase != 3 && !validInURL(c)))
		{
			return 0;
		}
		
		return phase;
	}
	
	/**
	 * Same shape as linkOK, with '!' in place of ';'. Phase 2 means a complete "!src!", which
	 * parseLinks adds as an image when the next character is not ':'.
	 */
	protected int imageOK(int phase, char c)
	{
		if(phase == 0 && c == '!')
		{
			phase++;
			return phase;
		}
		
		if(phase == 1 && c == '!')
		{
			phase++;
			return phase;
		}
		
		if(phase == 2 && c == ':')
		{
			phase++;
			return phase;
		}
		
		if(phase == 3 && (c == ' ' || c == '\n'))
		{
			phase++;
			return phase;
		}
		
		if((phase == 2 && c != ':') ||
			(phase != 3 && !validInURL(c)))
		{
			return 0;
		}
		
		return phase;
	}
	
	protected int acronymOK(int phase, char c, int tokenCount)
	{
//		Fail if the first letter isn't a verified uppercase letter.
		if(phase == 0 && upperCaseLetter(c))
		{
			phase++;
			return phase;
		}
		
//		Only allow the parsing if there are more than one letters in the acronym!!
		if(phase == 1 && c == '(')
		{
			if(tokenCount > 1)
				phase++;

			return phase;
		}
		
		if(phase == 2 && c == ')')
		{
			phase++;
			return phase;
		}
		
		// Phase 2 has no failing character, so after a '(' the scan keeps collecting until a ')'
		// appears.
		if((phase == 1 && !upperCaseLetter(c) && !isNumeric(c)) || 
			(phase == 3 && c == '\n'))
		{
			return 0;
		}
		
		return phase;
	}
	
	/**
	 * Allows letters, digits and the listed punctuation. Space is included, so a space alone does
	 * not end phase 1 of the link or image scan.
	 */
	protected boolean validInURL(char c)
	{
		char[] special = {'+', '-', '=', '.', '_', '/', '*', '(', ')', ',',
			 '@', '\'', '$', ':', ';', '&', '!', ' ', '?', '%', '#'
		};
		
		if((c >= 'a' && c <= 'z') ||
				(c >= 'A' && c <= 'Z') ||
				(c >= '0' && c <= '9'))
			return true;
		
		for(int i=0; i<special.length; i++)
		{
			if(c == special[i])
				return true;
		}
		
		return false;
	}
	
	public boolean upperCaseLetter(char c)
	{
		if((c >= 'A' && c <= 'Z'))
			return true;
		
		return false;
	}
	
	public boolean isAlpha(char c)
	{
		if((c >= 'a' && c <= 'z') ||
			(c >= 'A' && c <= 'Z'))
			return true;
		
		return false;
	}
	
	public boolean isNumeric(char c)
	{
		if((c >= '0' && c <= '9'))
			return true;
		
		return false;
	}
	
	/**
	 * Characters after which an inline token may open a span when a non-space follows it.
	 * (char)127 is the "??" marker from the first pass, and ';' lets a token open right after an
	 * entity such as &quot;.
	 */
	protected boolean validTagStart(char c)
	{
		char[] special = {'.', '*', '-', '+', '@',
				 '%', ';', ' ', '!', (char)127
		};
		
		for(int i=0; i<special.length; i++)
		{
			if(c == special[i])
				return true;
		}
		
		return false;
	}
	
	/**
	 * quoteConversion uses these: a quote followed by one of them closes.
	 */
	public boolean isPunctuation(char c)
	{
		char[] special = {'.', ',', '!', ';', ':', '?', ')'};
		
		for(int i=0; i<special.length; i++)
		{
			if(c == special[i])
				return true;
		}
		
		return false;
	}
	
	/**
	 * Checks ASCII only, so accented letters count as not alphanumeric, and applyEscape encodes a
	 * backslash-escaped 'é'.
	 */
	public boolean isAlphaNumeric(char c)
	{
		if((c >= 'a' && c <= 'z') ||
				(c >= 'A' && c <= 'Z') ||
				(c >= '0' && c <= '9'))
			return true;
		
		return false;
	}

	/**
	 * Removes alias definitions written as "[name]url" from the text entries of getParseList and
	 * adds each one as a destination. A definition ends at a space, '<', newline or the entry's
	 * last character. It is kept only when both parts are non-empty and the url parses as a
	 * java.net.URL; otherwise its text is written back. So "[home]" followed by a well-formed url
	 * is removed and added, while "[1] " stays because its empty url fails.
	 */
	public String findLinkAliases(String freedata)
    {
		String name = "", url = "";
		int step = 0;
		
		ArrayList DataList = getParseList(freedata);
		
		StringBuffer SB = new StringBuffer(freedata.length());
		StringBuffer SB2 = new StringBuffer(freedata.length());
    	int iii = 0;
    	int ii;
    	
    	for(int index=0; index<DataList.size(); index++)
    	{
    		// SB2 holds the rebuilt text up to iii, with the current entry inserted at iii, so
    		// SB2.charAt(i+iii) reads the entry's characters.
    		SB2.insert(iii, (String)DataList.get(index));
    		
    		ii=0;
    		
    		if(index%2 == 0)
    		{
		    	for(int i=0; i<((String)DataList.get(index)).length(); i++)
		    	{
		    		char c = SB2.charAt(i+iii);
		    		
		    		// name and url keep their leading '[' and ']' while collecting, which is why
		    		// both drop their first character below.
		    		if(c == '[' && step == 0)
		    			step++;
		    		
		    		if(c == ']' && step == 1)
		    			step++;
		    		
		    		// A url that runs to the segment's last character takes that character before
		    		// it is checked, and the character is not written out again.
		    		boolean last = (step == 2 && url.length() > 0 && c != ' ' && c != '<' && c != '\n' && 
		    			i == ((String)DataList.get(index)).length()-1);
		    		
		    		if(last)
		    			url = url + c;
		    		
		    		if((c == ' ' || c == '<' || c == '\n' || last) && step == 2)
		    		{
		    			try
		    			{
		    				if(url.length() > 0 && name.length() > 0)
		    				{	    				
			    				// Only the exception matters here: a malformed url, like empty
			    				// parts, lands in the catch and the definition is written back
			    				// unchanged.
			    				new URL(url.substring(1, url.length()));
			    				
			    				String[] Link = new String[2];
			    				Link[0] = name.substring(1, name.length());
			    				Link[1] = url.substring(1, url.length());
			    				
			    				addDestination(Link);
			    				
			    				url = "";
			    				name = "";
			    				step = 0;
		    				} else
		    					throw new Exception(""); 
		    			} catch(Exception e)
		    			{
		    				SB.insert(ii, name);
		    				ii += name.length();
		    				
		    				SB.insert(ii, url);
		    				ii += url.length();
		    				
		    				step = 0;
		    				
		    				url = "";
		    				name = "";
		    			}
		    		}
		    		
		    		// After a definition ends, the terminator itself is written out, so the space
		    		// after a removed alias stays.
		    		if(step == 0 && !last)
		    		{
		    			SB.insert(ii, c);
		    			ii++;
		    		}
		    		
		    		if(step == 1)
		    			name = name + c;
		    		
		    		if(step == 2)
		    			url = url + c;
		    		
		    		// A space before ']' ends the name, so "[a b]" is written back as it stands.
		    		if(step == 1 && c == ' ')
		    		{
	    				SB.insert(ii, name);
	    				ii += name.length();
	    				
	    				step = 0;
	    				name = "";
		    		}
		    	}
		    	
                // Unfinished name or url text at the end of an entry is written back, so a
                // definition cannot span a tag or code block.
                SB.insert(ii, name);
                ii += name.length();
                
                SB.insert(ii, url);
                ii += url.length();
                
                step = 0;
                name = "";
                url = "";
    		}
	    	
	    	// A text segment gives way to its rewritten form, even an empty one, such as a
	    	// segment that held only an alias.
	    	if(index%2 == 0)
	    	{
	    		SB2.insert(iii, SB.substring(0, ii));
	    		iii += ii;
	    	} else
	    	{
	    		// Tag and code entries stay where they were inserted, and iii only moves past
	    		// them.
	    		iii += ((String)DataList.get(index)).length();
	    	}
    	}
		
		return SB2.substring(0, iii);
    }
	
	
}
