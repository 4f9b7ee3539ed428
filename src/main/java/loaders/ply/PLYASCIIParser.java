package loaders.ply;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.ProgressMonitorInputStream;

/**
 * PLYASCIIParser
 * class containing ASCII implementation of the PLY file format parser
 */

class PLYASCIIParser extends PLYParser
{

    /**
     * PLYASCIIParser
     * zero argument constructor
     */

    public PLYASCIIParser()
    {
    }

    static final boolean littleEndian = true;
    

    //////////////////////////////////////////////////////////////////////////////
    ////  ASCII header routines
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Main method to read in the ASCII header. The header consists of three
     * main parts - formats, elements and properties. The elements describe
     * how many and what kind of elements are in the PLY file. The properties list
     * describes the properties of the element (e.g. Vertex properties list
     * describes the (X,Y,Z) geometry of each vertex). Variable length 
     * properties are also described in the property list. Comment lines are
     * stored, and comment lines containing threshold values are stored as ranges.
     * @param stream Input stream that contains the header. 
     */
    
    protected ArrayList parseHeader( InputStream stream)
        throws InterruptedIOException, IOException
    {
        Reader reader = new BufferedReader( new InputStreamReader( stream ) );
        itsTokenizer = new StreamTokenizer( reader );
        itsTokenizer.eolIsSignificant( true );
        itsTokenizer.wordChars( 'A', 'Z' );
        itsTokenizer.wordChars( 'a', 'z' );
        itsTokenizer.wordChars( '0', '9' );
        itsTokenizer.wordChars( 160, 255 );	// for words with accented chars
        itsTokenizer.wordChars(46, 46);		// for words with dot in name, e.g. num.box, or .ply
        itsTokenizer.wordChars(45, 45);		// for words starting with dash, e.g. -100
        itsTokenizer.wordChars(95, 95);		// for words starting with underscore (func_eye_on)

        //////  locate ply start
        do {
            // Tokens before the "ply" magic word are skipped; if it is never found the element
            // list is returned as it stands, without the header parsed.
            itsTokenizer.nextToken ();
        } while (!"ply".equalsIgnoreCase(itsTokenizer.sval) && itsTokenizer.ttype != StreamTokenizer.TT_EOF);

        if( !"ply".equalsIgnoreCase(itsTokenizer.sval) ) {
        	return (plyElementList);
        }

        //////  read in header segments

        boolean end_header = false;
		while ( !end_header ) {
			itsTokenizer.nextToken ();
			// Numbers and end-of-line tokens have no sval and are skipped between header keywords;
			// end of stream ends the header early.
			if ( itsTokenizer.sval == null ) {
				if ( itsTokenizer.ttype == StreamTokenizer.TT_EOF )
					return (plyElementList);
				continue;
			}
			if ( itsTokenizer.sval.equalsIgnoreCase("format") ) {
				// parse file format
				PLYFormat plyformat = null;
				plyformat = parseFormat(itsTokenizer);
				if ( plyformat != null) 
					plyFormatList.add(plyformat);
			} else if ( itsTokenizer.sval.equalsIgnoreCase("element") ) {
				// parse elements
				PLYElement plyelement = null;
				plyelement = parseElement(itsTokenizer);
				if ( plyelement != null)
					plyElementList.add(plyelement);
				// parseElement returns having already read the next line's first word (e.g. the
				// next "element" or "end_header"), so it is pushed back for this loop to read.
				itsTokenizer.pushBack();
			} else if ( itsTokenizer.sval.equalsIgnoreCase("end_header") ) {
				// stop reading header (now in body)
				end_header = true;
			} else {
				// parse comment or threshxx
				PLYComment plycomment = new PLYComment();
				String lineStr = new String();
				// A keyword other than "comment" is kept as the first word of the line so lines
				// starting with e.g. "threshP" still reach parseRange.
				if (!itsTokenizer.sval.equalsIgnoreCase("comment")) {
					lineStr = itsTokenizer.sval + " ";
				}
				// readLine reads the raw reader, not the tokenizer; this is only correct while the
				// tokenizer has not buffered past the current word.
				lineStr += readLine(reader);
				// Any line containing "thresh" becomes a range and is not also stored as a
				// comment, since plycomment's string stays unset.
				if(lineStr.contains("thresh")) {
					PLYRange plyrange = null;
					plyrange = parseRange(new StringTokenizer(lineStr));
					plyRangeList.add(plyrange);
				} else {
					plycomment.setString(lineStr);
				}
				
				if ( plycomment.commentString != null)
					plyCommentList.add(plycomment);
			}	
		
			if ( itsTokenizer.ttype == StreamTokenizer.TT_EOF )
				return (plyElementList);
		}

        return (plyElementList);
    }
    
	////
	// method for parsing possible threshold values //
	////
    
    private PLYRange parseRange(StringTokenizer st) throws InterruptedIOException, IOException 
    {
	   	PLYRange plyrange = null;
	   	plyrange = new PLYRange();
	   	
	   	do {
	   		String threshType = st.nextToken();
	   		// Each thresh keyword takes exactly two numeric tokens as a low/high pair; a missing
	   		// value throws NoSuchElementException and a non-number throws NumberFormatException.
	   		if (threshType.equalsIgnoreCase("threshP")) {
	   			double val1 = Double.parseDouble(st.nextToken());
	   			plyrange.RangeP.add(new Double(val1));
	   			val1 = Double.parseDouble(st.nextToken());
	   			plyrange.RangeP.add(new Double(val1));
	   		} else if (threshType.equalsIgnoreCase("threshF")) {
	   			double val1 = Double.parseDouble(st.nextToken());
	   			plyrange.RangeF.add(new Double(val1));
	   			val1 = Double.parseDouble(st.nextToken());
	   			plyrange.RangeF.add(new Double(val1));
	   		} else if (threshType.equalsIgnoreCase("threshE")) {
	   			double val1 = Double.parseDouble(st.nextToken());
	   			plyrange.RangeE.add(new Double(val1));
	   			val1 = Double.parseDouble(st.nextToken());
	   			plyrange.RangeE.add(new Double(val1));
	   		} else {
	   			String line = new String();
	   			plyrange.setString(line);
	   		}
	   	} while (st.hasMoreElements());		// sometimes the threshold values can be separated by spaces

		return plyrange;
    }
     
	////
	// readLine reader for reading PLY comments //
	////
    
    String readLine(Reader reader) throws IOException 
    {
        String ret = new String("");
        int read;
        char ch;
     	do {
     		read = reader.read();
     		if (read == -1) break;	// end of stream
     		ch = (char)read;
     		ret += ch;
        } while (ch != '\n');
        return ret;
    }
    
	////
	// method to check whether ply files were ASCII or binary format //
	////
    
    @Override
    public boolean bodyIsASCII() 
    {	    
        Iterator<PLYFormat> plyformatIter = plyFormatList.iterator();
        while (plyformatIter.hasNext()) {
        	PLYFormat plyFormatElem = plyformatIter.next();
        	// The first format entry that mentions "ascii" or "binary" decides; an entry with
        	// neither is skipped.
        	if (plyFormatElem.formatString.contains("ascii")) {
        		return true;
        	}
        	if (plyFormatElem.formatString.contains("binary")) {
        		return false;
        	}
        }
        return true;	// if no format is specified, ascii is the default
    }

	////
	// similar to above, check for Big or Little endian //
	////
    
    public boolean bodyIsLittleEndian() 
    {

        Iterator<PLYFormat> plyformatIter = plyFormatList.iterator();
        while (plyformatIter.hasNext()) {
        	PLYFormat plyFormatElem = plyformatIter.next();
        	// "binary_little_endian" holds both "little" and "endian", so this matches the
        	// standard PLY format word.
        	if (plyFormatElem.formatString.contains("little") && plyFormatElem.formatString.contains("endian")) {
        		return true;
        	}
        	if (plyFormatElem.formatString.contains("big") && plyFormatElem.formatString.contains("endian")) {
        		return false;
        	}
        }
        // With no endian entry the result is false, so binary files without a byte order word are
        // read big endian.
        return false;	// no byte order specified: not treated as little endian
    }


    /**
     * ply file format listing - either ascii or binary
     * @param st stream tokenizer containing the ply file
     */
	
    private PLYFormat parseFormat(StreamTokenizer st) throws InterruptedIOException, IOException 
    {
	   	PLYFormat plyformat = null;
	   	plyformat = new PLYFormat();
	   	
	   	do {
	   		st.nextToken();
	   			// The last word on the format line becomes the format string and the last number
	   			// its version, e.g. "format ascii 1.0" gives "ascii" and 1.0.
	   			if (st.ttype == StreamTokenizer.TT_WORD) {
	   				plyformat.setString(new String(st.sval));
	   			} else if (st.ttype == StreamTokenizer.TT_NUMBER) {
	   				plyformat.setVersion((float)(st.nval));
	   			}
	   	} while (st.ttype != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF);	

		return plyformat;
    }
    
    /**
     * ply element listing - can be either vertices or connectivity
     * @param st stream tokenizer reading the ply file
     */
    
    private PLYElement parseElement(StreamTokenizer st) throws InterruptedIOException, IOException 
    {    	
    	PLYElement plyelement = null;
	   	plyelement = new PLYElement();
	   	
     	do {
     		st.nextToken ();
			if (st.ttype == StreamTokenizer.TT_WORD) {
	   			plyelement.setElementName(new String(st.sval));
				
				// get number of elements specified
				st.nextToken();

				if (st.ttype == StreamTokenizer.TT_NUMBER) {
	   				// The element count is cast from a double, so a count past int range is
	   				// clamped to Integer.MAX_VALUE.
	   				plyelement.setNumberOfElements((int)(st.nval));
	   				// break from search once amount is found
	   				plyelement.setNumberOfProperties(0);
	   				break;
				}
			}
        } while (st.ttype != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF);
     	
     	// read onto the next line
     	st.nextToken();

     	// skip tokens until the next word
     	while (itsTokenizer.sval == null ) { 
     		if (st.ttype == StreamTokenizer.TT_EOF)
     			throw new IOException( "Unexpected EOF" );
     		st.nextToken();
     	}
     
	   	// Property lines are read until the first line that does not start with "property"; that
	   	// word is left in the tokenizer for the caller to push back.
	   	while ("property".equalsIgnoreCase(st.sval)) {
    		// parse for an element property - add it to the PLYElement structure
	   		// if found.
   			PLYProperty plyproperty = null;
    		plyproperty = parseProperty(st);
   			if ( plyproperty != null) {
					plyelement.addProperty(plyproperty);
   			}
   			// read on to the next line
   			st.nextToken();
		}

	   	// This re-sets the count that addProperty kept, after it was zeroed when the count was
	   	// read.
	   	int numberOfProperties = plyelement.getNumberOfProperties();
	   	plyelement.setNumberOfProperties(numberOfProperties);
	   	
		return plyelement;
    }
    
    /**
     * listing for each of the properties contained in an element;
     * variable length properties are also described here
     * @param st stream tokenizer reading the ply file
     */
    
    
    private PLYProperty parseProperty(StreamTokenizer st) throws InterruptedIOException, IOException 
    {
	   	PLYProperty plyproperty = null;
	   	plyproperty = new PLYProperty();
	   	
     	do {
	     	st.nextToken ();
			if (st.ttype == StreamTokenizer.TT_WORD) {
	    		// For "property list <count type> <type> <name>", the count type is read first,
	    		// then the same code as a scalar property reads type and name.
	    		if (st.sval.equalsIgnoreCase("list")) {
	    			// read the next word (the list count type)
	     			st.nextToken();
	     			// if the line ends here, the property is invalid
	     			if (st.ttype == StreamTokenizer.TT_EOL) 
	     				return null;
	     			
	      			if (st.ttype == StreamTokenizer.TT_WORD) { 
	      				plyproperty.setPropertyCountExternal(st.sval);
	      			}
	      			st.nextToken();
	    		}    		
				if (st.ttype == StreamTokenizer.TT_EOL) {
	     			return (plyproperty);
	     		} else if (st.ttype == StreamTokenizer.TT_WORD) { 
    				plyproperty.setPropertyType(st.sval);
				}
				st.nextToken();
	     		if (st.ttype == StreamTokenizer.TT_EOL) {
	     			return (plyproperty);
	     		} else if (st.ttype == StreamTokenizer.TT_WORD) { 
    				plyproperty.setPropertyName(st.sval);
				}
			}
     	} while (st.ttype != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF);

		return plyproperty;
    }


    //////////////////////////////////////////////////////////////////////////////
    ////  ASCII data parsing methods
    //////////////////////////////////////////////////////////////////////////////

    public void close() throws IOException
    {
        if( itsReader != null )
            itsReader.close();
    }

	public boolean initialize( URL url, Component parent )
        throws InterruptedIOException, IOException
    {
        InputStream stream = null;
        try {
            stream = url.openStream();
        } catch( IOException e ) {
            if( stream != null )
                stream.close();
            throw e;
        }

        stream = new ProgressMonitorInputStream( parent,
                                                 "analyzing " +
                                                     url.toString(),
                                                 stream );
        
        // This first reader is replaced below and never read, so the "analyzing" progress stream
        // is opened but not consumed.
        BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) );
        try {
            // The URL is opened a second time so parsing starts from the beginning on a new
            // stream.
            InputStream parseStream = url.openStream();
            reader.close();         // close the analyzing stream before parsing starts.
            stream = parseStream;
        } catch( IOException e ) {
            stream.close();         // close the underlying InputStream (to finish analyzing).
            throw e;
        }

        stream = new ProgressMonitorInputStream( parent,
                                                 "parsing " +
                                                     url.toString(),
                                                 stream );

        reader = new BufferedReader( new InputStreamReader( stream ) );
        try {
            configureTokenizer( reader );
        } catch( IOException e ) {
            reader.close();
            throw e;
        }
        itsReader = reader;
        
        return true;
    }

	public boolean initialize( URL url )
        throws IOException
    {
        InputStream stream = null;
        try {
            stream = url.openStream();
        } catch( IOException e ) {
            if( stream != null )
                stream.close();
            throw e;
        }
        // The stream is handed to initialize(InputStream), which wraps it; closing is done later
        // through close().
        return initialize( stream );
    }

	public boolean initialize( InputStream stream )
        throws IOException
    {
   		BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) );
        try {
            configureTokenizer( reader );
        } catch( IOException e ) {
            reader.close();
            throw e;
        }
        itsReader = reader;
        return true;
    }


	public boolean parse( URL url )
        throws IOException
    {
    	return false;
    }

	public boolean parse( InputStream stream )
        throws IOException
    {
    	return false;
    }

	public boolean parse( URL url, Component parent )
        throws InterruptedIOException, IOException
    {
    	return false;
    }

    private boolean parse( BufferedReader reader )
        throws InterruptedIOException, IOException
    {
        // Read number of objects.
        int numOfObjects = 0;
        int numOfFacets = 0;
        ArrayList facetsPerObject = new ArrayList( 10 );    // #facets for each object
        ArrayList names = new ArrayList( 10 );  // the name of each object
        boolean isAscii = false;

        itsNumOfObjects = numOfObjects;
        itsNumOfFacets = new int[numOfObjects];
        itsNames = new String[numOfObjects];
        for( int i = 0; i <numOfObjects; i++ ) {
            // numOfObjects is 0, so this loop never runs and the empty lists are never read.
            Integer num = (Integer) facetsPerObject.get( i );
            itsNumOfFacets[i] = num.intValue();
            itsNames[i] = (String) names.get( i );
        }
        return true;
    }

    private void readVector( StreamTokenizer tokenizer, double[] vector )
        throws IOException
    {
        int tokenType;
        for( int i = 0; i < 3; i++ ) {
            tokenType = tokenizer.nextToken();
            // Values come as word tokens because the header syntax makes digits, '-' and '.' word
            // characters, so parseDouble does the number conversion.
            if( tokenType == StreamTokenizer.TT_WORD ) {
                try {
                    vector[i] = Double.parseDouble( tokenizer.sval );
                } catch( NumberFormatException e ) {
                    throw new IOException( "Unexpected data found" );
                }
            } else if( tokenType == StreamTokenizer.TT_EOF ) {
                throw new IOException( "Unexpected EOF" );
            } else {
                throw new IOException( "Unexpected data found." );
            }
        }
    }
    
    
   /**
     * getByte
     * utility method to read in 1 byte (=8bits)
     */ 
    int getByte (Reader reader)
		throws IOException {

		// Each call makes a new tokenizer with header-style word characters, under which digits
		// are word chars; nval is then not set from the token and the cast returns the previous
		// nval.
		itsTokenizer = new StreamTokenizer(reader);
        itsTokenizer.eolIsSignificant( true );
        itsTokenizer.wordChars( 'A', 'Z' );
        itsTokenizer.wordChars( 'a', 'z' );
        itsTokenizer.wordChars( '0', '9' );
        itsTokenizer.wordChars( 160, 255 );	// for words with accented chars
        itsTokenizer.wordChars(46, 46);		// for words with dot in name, e.g. num.box, or .ply
        itsTokenizer.wordChars(45, 45);		// for words starting with dash, e.g. -100
        itsTokenizer.wordChars(95, 95);		// for words starting with underscore (func_eye_on)

		itsTokenizer.nextToken ();
		return (int)itsTokenizer.nval;
    }
    
    
    /**
     * getShort
     * utility method to read in 2 bytes (=16bits)
     */ 
    int getShort (Reader reader)
		throws IOException {

		itsTokenizer = new StreamTokenizer(reader);
        itsTokenizer.eolIsSignificant( true );
        itsTokenizer.wordChars( 'A', 'Z' );
        itsTokenizer.wordChars( 'a', 'z' );
        itsTokenizer.wordChars( '0', '9' );
        itsTokenizer.wordChars( 160, 255 );	// for words with accented chars
        itsTokenizer.wordChars(46, 46);		// for words with dot in name, e.g. num.box, or .ply
        itsTokenizer.wordChars(45, 45);		// for words starting with dash, e.g. -100
        itsTokenizer.wordChars(95, 95);		// for words starting with underscore (func_eye_on)

		itsTokenizer.nextToken ();
		return (int)itsTokenizer.nval;
    }
    
    
    /**
     * getByte
     * utility method to read in 1 byte (=8bits)
     */ 
    int getByte ( StreamTokenizer st )
		throws IOException {

		// resetSyntax clears the word-character setup from the header tokenizer, so digits, '-'
		// and '.' are parsed as numbers and nval is filled.
		st.resetSyntax();
		st.parseNumbers();
		st.eolIsSignificant( true );
		// Skips anything that is not a number, including end-of-line tokens, so a value may sit on
		// a later line; reaching end of stream throws instead of returning a stale nval.
		skipToNumber(st);
		return (int)st.nval;
    }
    
    
    /**
     * getShort
     * utility method to read in 2 bytes (=16bits)
     */ 
    int getShort ( StreamTokenizer st )
		throws IOException {

		st.resetSyntax();
		st.parseNumbers();
		st.eolIsSignificant( true );
		skipToNumber(st);
		return (int)st.nval;
    }

    
    /**
     * getInt
     * utility method to read in a integer (32bits)
     */ 
    final int getInt ( StreamTokenizer st )
		throws IOException
    {

		st.resetSyntax();
		st.parseNumbers();
		st.eolIsSignificant( true );
		skipToNumber(st);
		return (int)st.nval;
    }  

    // advances the tokenizer to the next number, failing at end of stream
    private static void skipToNumber(StreamTokenizer st) throws IOException {
        do {
            st.nextToken();
            if (st.ttype == StreamTokenizer.TT_EOF)
                throw new IOException( "Unexpected EOF" );
        } while (st.ttype != StreamTokenizer.TT_NUMBER);
    }
    
    // reads a number and applies a following exponent token such as "e-5" or "e+5"
    static double parseScientificDouble(StreamTokenizer st) throws IOException {
        double ret;
        skipToNumber(st); // reads number from tokenizer

        ret = st.nval;

        // Integer.MIN_VALUE marks "no exponent applied"; it is never a real exponent because
        // Integer.parseInt output is used only after the "e" test.
        int exp = Integer.MIN_VALUE;
        st.nextToken();
        if (st.sval!=null) {
            String svalLC = st.sval.toLowerCase();
            // The sign check runs before the "e" check, so charAt(1) assumes a token of at least
            // two characters; a one-character word token here throws
            // StringIndexOutOfBoundsException.
            if (svalLC.charAt(1) == '+'){
                st.sval = st.sval.substring(0,1) + st.sval.substring(2);
            }
            if (svalLC.indexOf("e") != -1) { // check in case there is no "e"
                // Drops the first character (the "e") and parses the rest, so "e-5" gives -5 and
                // "e+5" (already stripped of '+') gives 5; a word starting with another letter
                // also lands here if it contains an "e" elsewhere.
                exp = Integer.parseInt(st.sval.substring(1)); // read exponent
                ret *= Math.pow(10, exp); // apply exponent
            }
        }

        // The token is pushed back only when it was not the space separator and no exponent was
        // consumed, so a following number or end-of-line stays available to the next read.
        if (!(st.ttype==' ') && exp==Integer.MIN_VALUE) {
            st.pushBack(); // push back if not 'e'
        }
        return ret;
    }


    /**
     * getFloat
     * utility method to read in a float (32bits)
     */ 
     final float getFloat ( StreamTokenizer st )
	throws IOException
   	{
		st.resetSyntax();
		st.parseNumbers();
		st.eolIsSignificant( true );
		// Making '%' through 'z' word characters lets "e-5" or "E+5" arrive as one word token
		// after the number, since parseNumbers stops at the letter.
		st.wordChars('%','z');
		// Space becomes an ordinary token so parseScientificDouble can tell "1.5 e-5" from
		// "1.5e-5": a space ends the number without being pushed back.
		st.ordinaryChar(' ');

        return (float) parseScientificDouble(st);
	}
	    
    /**
     * getDouble
     * utility method to read in a double (64bits)
     */ 
     final double getDouble ( StreamTokenizer st )
	throws IOException
    {
		st.resetSyntax();
		st.parseNumbers();
		st.eolIsSignificant( true );
		st.wordChars('%','z');
		st.ordinaryChar(' ');
    	
	   	return parseScientificDouble(st);
	}
	    

    //////////////////////////////////////////////////////////////////////////////
    ////  ASCII data parsing methods
    //////////////////////////////////////////////////////////////////////////////
    
    /**
     * parse body - runs through data and returns a list of the parsed elements
     */

    protected ArrayList parseBody(Reader reader)
    	throws InterruptedIOException, IOException
    {
    	boolean end_body = false;
    	ArrayList<ArrayList> elementList = new ArrayList<ArrayList>();

        // The first body token is consumed before rows are read; parseElement then works from the
        // reader directly, not from itsTokenizer.
        itsTokenizer.nextToken();	// skip first token

    	ArrayList parsedElem = null;

       Iterator<PLYElement> plyElementIter = plyElementList.iterator();
       while (plyElementIter.hasNext()) {
       			PLYElement plyElem = plyElementIter.next();
    			int numElems = plyElem.num;
    			// Each PLYElement contributes num rows, in header order, and every row becomes its
    			// own list in elementList, so elements are not grouped.
    			for (int myElementNum=0; myElementNum<numElems; myElementNum++) {
    				// get data from the input stream
   					parsedElem = parseElement(plyElem.elementPropertyList,reader);
					elementList.add(parsedElem);
				}
       }
        return elementList;

    }

    /**
     * parse within elements
     */ 
	ArrayList parseElement (ArrayList<PLYProperty> plyProperties, Reader reader) throws IOException 
	{
		
		ArrayList<Number> parsedElement = new ArrayList<Number>();
		
		// A new tokenizer is made per element row over the shared reader; StreamTokenizer reads
		// the reader one character at a time, so the next row's tokenizer starts where this one
		// stopped.
		StreamTokenizer st = new StreamTokenizer(reader);	// set up data feed to the stream
		
		//now for the property values in a row...
		
        	Iterator<PLYProperty> plyPropertyIter = plyProperties.iterator();
        	while (plyPropertyIter.hasNext()) {
        		PLYProperty plyProp =  plyPropertyIter.next();
			int numPropertiesInList = 1;	// how many properties in list
			
			if (plyProp.isPropertyList()) {
				// read in property count from first # in a row
				int countExternal = plyProp.getPropertyCountExternal();
				switch (countExternal) {
					default:
						// Every list count type is read as an int; the count type only decides
						// whether a count is read, and the count sets how many values follow on
						// the row.
						numPropertiesInList = getInt(st);
				}
			}
			
			// calculate the data value - over list or single values
			int propertyType = plyProp.getPropertyType();
			// A list property with count 0 adds no values, so rows of different lengths give
			// parsedElement lists of different sizes.
			for (int propertyListCount=0; propertyListCount<numPropertiesInList; propertyListCount++) {

				switch (propertyType) {
					case PLY_CHAR: 
					{
					  	parsedElement.add(new Integer(getByte(st)));
					  	break;
					}
					case PLY_SHORT: 
					{
						parsedElement.add(new Integer(getShort(st)));
						break;
					}
					case PLY_INT: 
					{
						parsedElement.add(new Integer(getInt(st)));
						break;
					}
					case PLY_FLOAT: 
					{
						parsedElement.add(new Float(getFloat(st)));
						break;
					}
					case PLY_DOUBLE: 
					{
						parsedElement.add(new Double(getDouble(st)));
						break;
					}
					default: {
						parsedElement.add(new Integer(getInt(st)));
					}
				}
			}
			
			
		}

        // move to next line (skip whitespace) 
        do {
            st.nextToken();
        } while (st.ttype != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF);
        
        return parsedElement;
	}


}
