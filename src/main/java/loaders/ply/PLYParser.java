/*
 * Reads the header and body of a PLY file token by token. Format lines become PLYFormat entries
 * and element lines become PLYElement entries, each followed by its property lines parsed into
 * PLYProperty objects. parseBody then reads numbers row by row for each header element in order.
 * The format, element, comment and range lists and itsTokenizer are shared state.
 * configureTokenizer must run first, because parseElement and parseBody read itsTokenizer
 * directly, so the tokenizer passed to the parse methods has to be that same object.
 */
package loaders.ply;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Iterator;

abstract class PLYParser {


	protected int itsNumOfObjects = 0;
	/**
	 * Returned as-is by getNumOfFacets; stays null until something assigns it.
	 */
	protected int[]  itsNumOfFacets = null;
	protected String[] itsNames = null;
	protected BufferedReader itsReader;
	protected StreamTokenizer itsTokenizer;

	boolean isAscii = false;
	boolean isBinary = false;

	ArrayList<PLYFormat> plyFormatList = new ArrayList<PLYFormat>();
	ArrayList<PLYElement> plyElementList = new ArrayList<PLYElement>();
	ArrayList<PLYComment> plyCommentList = new ArrayList<PLYComment>();
	ArrayList<PLYRange> plyRangeList = new ArrayList<PLYRange>();	

	static final int PLY_ASCII = 1;        /* ascii PLY file */
	static final int PLY_BINARY_BE = 2;    /* binary PLY file, big endian */
	static final int PLY_BINARY_LE = 3;    /* binary PLY file, little endian */
	
	static final int PLY_OKAY = 0;
	static final int PLY_ERROR = -1;

    /**
     * The real type codes run from 1 to 8, between the PLY_START_TYPE and PLY_END_TYPE bounds.
     */
    static final int PLY_START_TYPE = 0;
    static final int PLY_CHAR = 1;
    static final int PLY_SHORT = 2;
    static final int PLY_INT = 3;
    static final int PLY_UCHAR = 4;
    static final int PLY_USHORT = 5;
    static final int PLY_UINT = 6;
    static final int PLY_FLOAT = 7;
    static final int PLY_DOUBLE = 8;
    static final int PLY_END_TYPE = 9;

    static final int PLY_SCALAR = 0;
    static final int PLY_LIST = 1;

    /**
     * Returns PLY_START_TYPE (0) when no name matches. For "uint16", the unsigned-char, char and
     * ushort tests fail and the "uint16" test returns PLY_USHORT. For "float32", only the "float"
     * branch matches, giving PLY_FLOAT.
     */
    protected static int findType(String str){

    	// Order matters because matching is by substring: each unsigned name ("uchar"/"uint8",
    	// "ushort"/"uint16", "uint"/"uint32") must be tested before its signed one, or it would
    	// come back signed; likewise "float64" before "float".
    	if(str.contains("uchar") || str.contains("uint8")){
    		return PLY_UCHAR;
    	}
    	else if(str.contains("char") || str.contains("int8")){
    		return PLY_CHAR;
    	}
    	else if(str.contains("ushort") || str.contains("uint16")){
    		return PLY_USHORT;
    	}
    	else if(str.contains("short") || str.contains("int16")){
    		return PLY_SHORT;
    	}
    	else if(str.contains("uint") || str.contains("uint32")){
    		return PLY_UINT;
    	}
    	else if(str.contains("int") || str.contains("int32")){
    		return PLY_INT;
    	}
    	else if(str.contains("double") || str.contains("float64")){
    		return PLY_DOUBLE;
    	}
    	else if(str.contains("float") || str.contains("float32")){
    		return PLY_FLOAT;
    	}
    	else{
    		return PLY_START_TYPE;
    	}
    }

	class PLYComment {
		String	commentString = null;

    	void setString(String str){
    		commentString = new String(str);
    	}

	}

	class PLYRange {
		String	rangeString = null;

		ArrayList<Double> RangeP = new ArrayList<Double>();
		ArrayList<Double> RangeF = new ArrayList<Double>();
		ArrayList<Double> RangeE = new ArrayList<Double>();

    	void setString(String str){
    		rangeString = new String(str);
    	}

	}

	class PLYFormat {
		String	formatString = null;
		/**
		 * Filled from the numeric token on the format line, such as the 1.0 in "ascii 1.0".
		 */
		float version;

    	void setString(String str){
    		formatString = new String(str);
    	}
		void setVersion(float ver){
			version = ver;
		}

	}

	class PLYElement {
		String	elementName = null;
		/**
		 * Number of rows of this element in the body, taken from the count after the element name.
		 */
		int num;
		/**
		 * Set to 0 while the element line is read, then to the number of kept properties.
		 * parseBody sizes each scalar row by this value.
		 */
		int nprops;

		ArrayList<PLYProperty> elementPropertyList = new ArrayList<PLYProperty>();
		ArrayList<PLYComment> elementCommentList = new ArrayList<PLYComment>();

    	void setElementName(String str){
    		elementName = new String(str);
    	}
    	void setNumberOfElements(int nelem){
    		num = nelem;
    	}
		void setNumberOfProperties(int numprops) {
			nprops = numprops;		
		}
		
		void addProperty(PLYProperty plyproperty){
			elementPropertyList.add(plyproperty);
		}
		
		int getNumberOfProperties(){
			return elementPropertyList.size();
		}
	}

	/**
	 * A scalar property sets only the value type and the name. A list property also sets
	 * count_external and count_type from the word after "list".
	 */
	class PLYProperty {

		String external_type = null;
		String count_external = null;

		/**
		 * Holds the findType code of the value type, for scalars as well as for lists.
		 */
		int list_type = 0;
		int count_type = 0;

		String name = null;

		void setPropertyType(String str){
			external_type = new String(str);
			list_type = findType(str);
		}

		int getPropertyType(){
			return list_type;
		}

    	void setPropertyCountExternal(String str){
			count_external = new String(str);
			count_type = findType(count_external);
    	}

		int getPropertyCountExternal(){
			return count_type;
		}

		void setPropertyName(String str){
			name = new String(str);
		}

		/**
		 * A property is a list exactly when a count type was recorded for it.
		 */
		boolean isPropertyList(){
			return count_external != null;
		}
	}

	class PLYVertex {

	}

	public PLYParser(){
	}

	public String[] getObjectNames()
	{
		return itsNames;
	}

	public int[] getNumOfFacets()
	{
		return itsNumOfFacets;
	}

	public int getNumOfObjects()
	{
		return itsNumOfObjects;
	}
	
	/**
	 * Checks the format entries in order and stops at the first that names a mode;
	 * "binary_little_endian" gives false. With no entries, or none mentioning either mode, the
	 * body counts as ASCII.
	 */
	public boolean bodyIsASCII(){
		Iterator<PLYFormat> plyformatIter = plyFormatList.iterator();
		
		while(plyformatIter.hasNext()){
			PLYFormat plyFormatElem = plyformatIter.next();
			
			if(plyFormatElem.formatString.contains("ascii")){
				return true;
			}
			else if(plyFormatElem.formatString.contains("binary")){
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Each word overwrites formatString, so the last word on the line is kept; a number sets the
	 * version. The loop stops only on TT_EOL, so the tokenizer must report ends of lines.
	 */
	private PLYFormat parseFormat(StreamTokenizer st) throws InterruptedIOException, IOException {
		PLYFormat plyformat = new PLYFormat();
		do {
			st.nextToken();
			if (st.ttype == StreamTokenizer.TT_WORD) {
				plyformat.setString(new String(st.sval));
			} else if (st.ttype == StreamTokenizer.TT_NUMBER) {
				plyformat.setVersion((float)st.nval);
			}
		} while (st.ttype != StreamTokenizer.TT_EOL);

		return plyformat;
	}



	/**
	 * Reads the element name and then its count, stopping right after the count. It then skips to
	 * the next word and consumes one property line per "property" word. It returns with the
	 * tokenizer on the first word that is not "property".
	 */
	private PLYElement parseElement(StreamTokenizer st) throws InterruptedIOException, IOException {
		PLYElement plyelement = new PLYElement();
		
		do {
			st.nextToken();
			if (st.ttype == StreamTokenizer.TT_WORD) {
				plyelement.setElementName(new String(st.sval));
				st.nextToken();
				if (st.ttype == StreamTokenizer.TT_NUMBER) {
					plyelement.setNumberOfElements((int)st.nval);
					plyelement.setNumberOfProperties(0);
					break;				
				}
			}
		} while (st.ttype != StreamTokenizer.TT_EOL);
		
		st.nextToken();
		
		// nextToken clears sval for numbers and ends of lines, so this skips forward to the next
		// word token.
		while(itsTokenizer.sval == null){
			st.nextToken();
		}

		while(st.sval.equalsIgnoreCase("property")){
			PLYProperty plyproperty = parseProperty(st);

			if(plyproperty != null){
				plyelement.addProperty(plyproperty);
			}

			// parseProperty leaves the tokenizer on its line's end, so this step fetches the first
			// word of the next line.
			st.nextToken();
		}
		// Properties that parseProperty returned as null were never added, so the stored count
		// reflects only kept properties.
		int num = plyelement.getNumberOfProperties();
		
		plyelement.setNumberOfProperties(num);
		
		return plyelement;
	}

	/**
	 * For "property float x", the type becomes float and the name becomes x. For "property list
	 * uchar int vertex_indices", the count type becomes uchar, the value type int and the name
	 * vertex_indices. A line ending right after "list" yields null.
	 */
	private PLYProperty parseProperty(StreamTokenizer st) throws InterruptedIOException, IOException {

		PLYProperty plyproperty = new PLYProperty();
		
		do {
			st.nextToken();
			
			if (st.ttype == StreamTokenizer.TT_WORD) {

				if(st.sval.equalsIgnoreCase("list")){
					st.nextToken();
					
					if (st.ttype == StreamTokenizer.TT_EOL){
						return null;
					}

					if (st.ttype == StreamTokenizer.TT_WORD) {
						plyproperty.setPropertyCountExternal(st.sval);
					}
					st.nextToken();
				}
				
				if (st.ttype == StreamTokenizer.TT_EOL){
					return plyproperty;
				}
				
				if(st.ttype == StreamTokenizer.TT_WORD) {
					plyproperty.setPropertyType(st.sval);
				}
				
				st.nextToken();

				if (st.ttype == StreamTokenizer.TT_EOL){
					return plyproperty;
				}

				if(st.ttype == StreamTokenizer.TT_WORD) {
					plyproperty.setPropertyName(st.sval);
				}
			}
		} while (st.ttype != StreamTokenizer.TT_EOL);

		return plyproperty;
	}

	/**
	 * Skips to the first number, then reads every header element in order. Each element's rows go
	 * into their own list of double arrays. After each pass, one line is read straight from reader
	 * to decide whether to stop, so reader and tokenizer must share the same input. This method
	 * always returns true, since errors arise only as exceptions.
	 */
	private boolean parseBody(BufferedReader reader) throws InterruptedIOException, IOException {

		boolean eof = false;

		ArrayList elementList = new ArrayList();

		while(eof == false){
		
			itsTokenizer.nextToken();

			while(itsTokenizer.ttype != StreamTokenizer.TT_NUMBER){
				itsTokenizer.nextToken();
			}

			for(int i = 0; i < plyElementList.size(); i++){
			
				// Only the first property decides between scalar rows and list rows, so an element
				// with no properties makes get(0) throw.
				if(plyElementList.get(i).elementPropertyList.get(0).count_external == null){
					/*
					 * we are reading elements of one point each
					 */
					int j, k;
					
					ArrayList oneElementList = new ArrayList();

					for(j=0; j < plyElementList.get(i).num; j++){

						double[] elementArray = new double[plyElementList.get(i).nprops];

						k = 0;
				
						// A row ending early leaves its remaining slots at 0.0, and extra numbers
						// past nprops stay unread.
						while((k != plyElementList.get(i).nprops) && (itsTokenizer.ttype != StreamTokenizer.TT_EOL)){
							elementArray[k] = itsTokenizer.nval;
							itsTokenizer.nextToken();
							k++;
						}
						
						oneElementList.add(elementArray);
				
						// Consuming the end of line puts the next row's first number under the
						// tokenizer.
						if(itsTokenizer.ttype == StreamTokenizer.TT_EOL){
							itsTokenizer.nextToken();
						}
					}
				
					elementList.add(oneElementList);

				}
				else{
					/*
					 * else we are reading a list
					 * skip property name to get list count
					 */
					while(itsTokenizer.ttype != StreamTokenizer.TT_NUMBER){
						itsTokenizer.nextToken();
					}

					ArrayList oneElementList = new ArrayList();

					for(int j = 0; j < plyElementList.get(i).num; j++){
				
						int count = (int)(itsTokenizer.nval);
						// Slot 0 keeps the count, so "3 0 1 2" becomes {3, 0, 1, 2}.
						double[] elementArray = new double[count+1];
				
						int k;

						itsTokenizer.nextToken();

						elementArray[0] = (double)count;

						for(k = 1; k < count+1; k++){
							// If the line ends before count values are read, the rest stay 0.0 and
							// the tokenizer does not advance.
							if(itsTokenizer.ttype != StreamTokenizer.TT_EOL){
								elementArray[k] = itsTokenizer.nval;
								itsTokenizer.nextToken();
							}
						}
						
						oneElementList.add(elementArray);

						if(itsTokenizer.ttype == StreamTokenizer.TT_EOL){
							itsTokenizer.nextToken();
						}
					}
				
					elementList.add(oneElementList);
				}
			}

			// The loop ends at end of file or when the next reader line is exactly "2 0 0 0 0",
			// ignoring case.
			String line = reader.readLine();

			if(line == null || line.equalsIgnoreCase("2 0 0 0 0")){
				eof = true;
			}
		}

		return true;
	}

	/**
	 * Reads lines until one contains every detect string, leaving reader just after that line.
	 * Returns false at end of file. With an empty array, any first line matches, because i equals
	 * the length at once.
	 */
	private boolean readUntil(BufferedReader reader, String[] detectStrings) throws InterruptedIOException, IOException {
		String line;
		int i;
		
		boolean detected = false;
		
		do {
			if ((line = reader.readLine()) == null)
				break;  /* eof reached */
			
			/* check each string in list of identifying strings */
			for (i=0; i<detectStrings.length; i++) {
				/* look for identifying string within the current line */
				if (line.indexOf(detectStrings[i]) < 0)
					break;
			}
			
			/* if not all id strings were found then not a match with this line */
			if (i != detectStrings.length)
				continue;
			
			/* found all id strings, so return success */
			
			detected = true;
		}while(!detected);
		
		return detected;
	}

	protected void configureTokenizer(BufferedReader reader) throws IOException {
		itsTokenizer = new StreamTokenizer(reader);
		// resetSyntax makes every character ordinary. Words, numbers, whitespace and ends of lines
		// are reported only after their syntax is set again on itsTokenizer.
		itsTokenizer.resetSyntax();
	}

}
