package loaders;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Vector;

import math.Matrix;

public class MatrixStream{

    Vector<String> identifiers;
    Vector matrices;
    Vector dimensions;
	int streamtype = -1;

   //data file types
   public static final int SHARP_POINT_FILE = 0;
   public static final int OCTAVE_DATA_FILE = 1;
   public static final int MATLAB_DATA_FILE = 2;
   public static final int MATLAB_SCRIPT_FILE = 3;
   public static final int LARGE_SCAN_FILE = 4;
   public static final int FARO_ASCII_XYZR_FILE = 5;

    public MatrixStream(){
	//use default capacity and capacity increment
	matrices = new Vector ();
	identifiers = new Vector <String> ();
    dimensions = new Vector ();
    }

    //set the initial capacity and capcity increment of the vector data structures
    public MatrixStream(int initCapacity, int capIncrement){
	matrices = new Vector(initCapacity, capIncrement);
	identifiers = new Vector <String> ();
    dimensions = new Vector ();
    }
    
    public MatrixStream(Vector<String> identifiers, Vector matrices){
    	this.identifiers = identifiers;
    	this.matrices = matrices;
    	this.dimensions = new Vector ();
    }

    //print the object stored in the MatrixStream to the standard out
	public void dump(){
	    for(int i=0; i<matrices.size(); i++){
		Object obj = matrices.elementAt(i);
		if(!(obj instanceof Matrix)) continue;
		Matrix nMax = (Matrix) obj;
		String nIdentifier = identifiers.elementAt(i);
		
		System.out.println(nIdentifier+" = ");
		nMax.print();
		
	    }
	}
   
   //returns data type contained in the vectors held by the MatrixStream
   public int getType(){
		return this.streamtype;  
   }
   //set the data type contained in the vector objects hold by the MatrixStream
   public void setType(int streamtype){
		this.streamtype=streamtype;  
   }

   //write data stored in MatrixStream to output stream by determining the data type and calling the appropriate function
	public void writeStream(OutputStream ostream){
		switch (streamtype){
			case SHARP_POINT_FILE: 
				sharpCompatibleWrite(ostream); 
				break;
			case OCTAVE_DATA_FILE: 
				octaveCompatibleWrite(ostream);
				break;
			case MATLAB_DATA_FILE: 
				matlabCompatibleWrite(ostream);
				break;
			case MATLAB_SCRIPT_FILE:
				matlabscriptCompatibleWrite(ostream);
				break;
			default:
				System.out.println("File type not recognized!");
		}
	}
	
	//write the data values to the output stream in a ShaRP compatible format
	public void sharpCompatibleWrite(OutputStream ostream){
	DataOutputStream datastream = new DataOutputStream(ostream);
	 try{
	 //write the sharp file header
	  datastream.write(new String("# ShaRP Point File ver. 1.0\n").getBytes());
	  //count the total number of points
	  int totalpoints = 0;
	  for(int i=0; i<matrices.size(); i++){
	  	if( identifiers.elementAt(i).startsWith("points")){
		Matrix nMax = (Matrix) matrices.elementAt(i);
		totalpoints += nMax.getRows();
		}
		
	  }
	  //write number of points to output stream
	  datastream.write(new String( (new Integer(totalpoints)).toString()+"\n").getBytes());
	  
	  //write out all the normals
	  byte normprefix = (byte)'%';
	  for(int i=0; i < matrices.size(); i++){
	  if( identifiers.elementAt(i).startsWith("normals")){
		Matrix nMax = (Matrix) matrices.elementAt(i);
      for(int j=0; j < (nMax.getRows()); j++){
		  datastream.write(normprefix);
 		  datastream.write(new String( nMax.data[j][0]+" ").getBytes());
 		  datastream.write(new String( nMax.data[j][1]+" ").getBytes());
 		  datastream.write(new String( nMax.data[j][2]+"\n").getBytes());
      }
	  }
	  }
	  //write out all the points
	  for(int i=0; i<matrices.size(); i++){
	  if( identifiers.elementAt(i).startsWith("points")){
		Matrix nMax = (Matrix) matrices.elementAt(i);
      for(int j=0; j < (nMax.getRows()); j++){
		  datastream.write(new String( nMax.data[j][0]+" ").getBytes());
 		  datastream.write(new String( nMax.data[j][1]+" ").getBytes());
 		  datastream.write(new String( nMax.data[j][2]+"\n").getBytes());
      }
	  }
	  }
	  }catch(IOException e){
	    e.printStackTrace();
	    System.err.println(e.toString()); 
	  }
	}

	public void octaveCompatibleWrite(OutputStream ostream){
	DataOutputStream datastream = new DataOutputStream(ostream);
	 try{
	  for(int i=0; i<matrices.size(); i++){
		Object obj = matrices.elementAt(i);
		if(obj instanceof Matrix){
			Matrix nMax = (Matrix) obj;
	 	 	 datastream.write(new String("# name: "+identifiers.elementAt(i)+"\n").getBytes());
	 	     datastream.write(new String("# type: matrix\n").getBytes());
	 	     datastream.write(new String("# rows: "+nMax.getRows()+"\n").getBytes());
	 	     datastream.write(new String("# columns: "+nMax.getColumns()+"\n").getBytes());
	 	    	    
			for(int j=0; j < (nMax.getRows()); j++){
				for(int k=0; k < (nMax.getColumns()); k++)
	 		  	datastream.write(new String( nMax.data[j][k]+" ").getBytes());
				datastream.write(new String("\n").getBytes());
    	  	}
		}else if(obj instanceof String){			
	 		  datastream.write(new String("\'"+((String)obj)+"\'").getBytes());
		}
	  	}
	 }catch(IOException e){
	    e.printStackTrace();
	    System.err.println(e.toString());
	 }
	}

	public void matlabCompatibleWrite(OutputStream ostream){
	DataOutputStream datastream = new DataOutputStream(ostream);
	 try{
	  for(int i=0; i < matrices.size(); i++){
		Object obj = matrices.elementAt(i);
		if(obj instanceof Matrix){
			Matrix nMax = (Matrix) obj;
				for(int j=0; j < (nMax.getRows()); j++){
					for(int k=0; k < (nMax.getColumns()); k++)
						datastream.write(new String( nMax.data[j][k]+" ").getBytes());
						datastream.write(new String("\n").getBytes());
				}
		}else if(obj instanceof String){			
	 		  datastream.write(new String("\'"+((String)obj)+"\'").getBytes());
		}
	  }
	 }catch(IOException e){
	    e.printStackTrace();
	    System.err.println(e.toString());      
	 }
	}

	public void matlabscriptCompatibleWrite(OutputStream ostream){
	DataOutputStream datastream = new DataOutputStream(ostream);
	 for(int i=0; i < matrices.size(); i++){
		Object obj = matrices.elementAt(i);
		matlabscriptCompatibleWrite(ostream, identifiers.elementAt(i), matrices.elementAt(i));
	 }
	 
	}
	
	public static void matlabscriptCompatibleWrite(OutputStream ostream, String nIdentifier, Object obj){
		 DataOutputStream datastream = new DataOutputStream(ostream); 
		 try{
			if(obj instanceof Matrix){
				Matrix nMax = (Matrix) obj;
					
					//identifier = matrix[... <<<values of matrix separated by space or comma and delimited by >>> ];
					datastream.write(new String(nIdentifier+"=[\n").getBytes());
					for(int j=0; j < (nMax.getRows()); j++){
						for(int k=0; k < (nMax.getColumns()); k++)
							datastream.write(new String( nMax.data[j][k]+" ").getBytes());
							
						datastream.write(new String("\n").getBytes());
					}
					datastream.write(new String("];\n").getBytes());
					
			}else if(obj instanceof String){
				datastream.write(new String(nIdentifier+"=[\'"+((String)obj)+"\'];\n").getBytes());
			}
		  }catch(IOException e){
		    e.printStackTrace();
		    System.err.println(e.toString());      
		 }
	}
    //read data from input stream and store it in the vector structures
	public void readStream(InputStream istream){
		switch  (streamtype){
			case SHARP_POINT_FILE: sharpCompatibleRead(istream); break;
			case OCTAVE_DATA_FILE: octaveCompatibleRead(istream); break;
			case MATLAB_DATA_FILE: matlabCompatibleRead(istream); break;
			case MATLAB_SCRIPT_FILE:
				matlabscriptCompatibleRead(istream, matrices, identifiers); break;
			case LARGE_SCAN_FILE:
				largeScanFileRead(istream, matrices, dimensions, identifiers); break;
			case FARO_ASCII_XYZR_FILE:
				faro_ASCII_XYZR_Read(istream); break;
			default:
				System.out.println("File type not recognized!");
		}
	}
    
    //retrieve the matrices from the vector structure and return them in a Matrix array
    public Matrix[] getMatrices(){
    	
        // Dimensions hold rows then columns for each matrix, so N = 6 entries gives 3 matrices;
        // when non-empty, matrices is read as one flat run of Double values, not Matrix objects.
        int N = this.dimensions.size() / 2;
    	
    	if (N > 0) {
    		Matrix[] toReturn = new Matrix[N];
    		int matrixBeginIndex = 0;
        	
            for (int n = 0; n < N; ++n) {
                int rows = ((Integer) dimensions.get(n*2)).intValue();
                int cols = ((Integer) dimensions.get(n*2+1)).intValue();
                toReturn[n] = new Matrix(rows,cols);
                
                for (int row = 0; row < rows; ++row) {
                    for (int col = 0; col < cols; ++col) {
                        toReturn[n].data[row][col] = ((Double) 
                                matrices.get(matrixBeginIndex + row*cols + col)).doubleValue();
                    }
                }
                
                // Matrices sit back to back in the flat list; a 2x3 then a 4x3 matrix start at
                // offsets 0 and 6.
                matrixBeginIndex += rows*cols;
            }
            
            return toReturn;
    	}
    	else { //no dimensions stored, collect the Matrix objects
    	
	    	ArrayList<Matrix> matrixList = new ArrayList<Matrix>(); // to collect matrices
			
			// loop through and store instances of Matrix
	    	for(int i=0; i<this.matrices.size(); i++){
				
				Object obj = this.matrices.elementAt(i);
	            if(obj instanceof Matrix){
	                matrixList.add( (Matrix) obj );
	            }
	            
	    	}
	    	
	    	// convert ArrayList to array
	    	Matrix[] matrixArray = matrixList.toArray(new Matrix[0]);
	    	
	    	return matrixArray;
    	}	
	}
	
	 //retrieve the identifiers as Strings from the vector structure and return them in a String array
    public String[] getIdentifiers(){
    	return getMatrixIdentifiers();
    }
    
    //retrieve only the identifiers of the Matricies from the vector structure and return them in a String array
    public String[] getMatrixIdentifiers(){
		
    	ArrayList<String> matrixIdentifierList = new ArrayList<String>(); // to collect identifiers
		
		// loop through and collect identifers for instances of Matrix
    	for(int i=0; i<this.matrices.size(); i++){
			
			Object obj = this.matrices.elementAt(i);
            // Identifiers are matched to entries by position, so the result only lines up with
            // getMatrices() when each entry has an identifier at the same index.
            if((obj instanceof Matrix) && (i<this.identifiers.size())){
                matrixIdentifierList.add( this.identifiers.elementAt(i) );
            }
            
    	}
    	
    	// convert ArrayList to array
    	String[] matrixIdentifierArray = matrixIdentifierList.toArray(new String[0]);
    	
    	return matrixIdentifierArray;
    }
    
    //retrieve all of the identifiers as Strings from the vector structure and return them in a String array
    public String[] getAllIdentifiers() {
    	
    	String[] identifierArray = new String[this.identifiers.size()];
		
		// loop through and copy every identifier
    	for(int i=0; i<this.identifiers.size(); i++){
			identifierArray[i] = this.identifiers.elementAt(i);
    	}
    	
    	return identifierArray;
    }
    
    //retrieve all of the data Objects stored in the vector structures and return them in an Object array
    public Object[] getAllDataObjects() {
    	return this.matrices.toArray(new Object[0]); 
    }
    
    //parse a double value from the StreamTokenizer including checking for scientific notation
    public static double parseScientificDouble( StreamTokenizer st ) throws IOException {
    
        double mantissa = st.nval;
        // Integer.MIN_VALUE marks that no exponent token followed, since a real exponent never has
        // that value.
        int exponent = Integer.MIN_VALUE; // flag: no exponent detected
        
        // The tokenizer reads "1.5e+3" as the number 1.5 followed by the word "e+3", so the next
        // token is read to look for an exponent.
        st.nextToken();
    
        if ( ( st.sval != null ) && ( ( st.sval.indexOf("E") != -1 ) || ( st.sval.indexOf("e") != -1 ) ) ) { // number followed by exponent
            // substring(1) drops the leading 'e' or 'E'; for "e+3" this leaves "+3", and 1.5 *
            // 10^3 gives 1500.
            if ( st.sval.substring(1).length() >= 1 ) { // number of the form X.XXe+XX, might be "E+XX" or "e+XX" but that's OK
                String tmpString = st.sval.substring(1); // delete the letter, leave the rest
                // Integer.parseInt in older Java rejects a leading '+', so it is removed first.
                if ( tmpString.startsWith("+") ) { tmpString = tmpString.substring(1); } // delete plus sign if present
                exponent = Integer.parseInt( tmpString );
            } else { exponent = 0; } // number of the form X.XXE, which should be identically X.XX
            mantissa *= Math.pow( 10.0, exponent );
        }
    
        // The token was not an exponent, so it is pushed back for the caller to read next.
        if ( exponent == Integer.MIN_VALUE ) { st.pushBack(); /* There was no exponent, so push back */ }
    
        return mantissa;
    }
    
    //read data from the ShaRP compatible stream to the vector structure
	public final void sharpCompatibleRead(InputStream istream) {
	     try{
	  BufferedReader bufin = new BufferedReader(new InputStreamReader(istream));
	  Double point;
	  Vector<Double> points = new Vector<Double>();
	  identifiers = new Vector<String>();
	  int prev_Columns = 0, cNum = 0, rNum = 0,columns_prev=-1, yval = 0;
	  StreamTokenizer st = new StreamTokenizer(bufin); //StreamTokenizer is out of bufin
	  st.commentChar('#');
	  st.parseNumbers();
	  st.eolIsSignificant(true);
	  // '%' must be a word character so "%0.1" stays one word and can be told apart from a point
	  // row.
	  st.wordChars('%','z');// lines of normals start with a '%' word
	  boolean doneflag = false;
	  boolean normal_line = false;
	  boolean prev_normal_line = false;
    int numLines = 0;
    //skip the header
    do {
      st.nextToken();
      if(st.ttype == st.TT_EOL){
        numLines = numLines + 1;
      }
    }while(numLines < 2 && st.ttype != st.TT_EOF);

    //start parsing data
	  while(!doneflag){       
	      st.nextToken();
	      switch (st.ttype){
	          case StreamTokenizer.TT_WORD: {
	          String str = st.sval;
	          if(str.startsWith("%")){
	          normal_line = true;
	          if(str.length()>1){
	          // The number after '%' is parsed here and put in nval so that parseScientificDouble
	          // can use it as the mantissa, just as for a normal number token.
	          st.nval = Double.parseDouble(str.substring(1));
				     point = new Double(parseScientificDouble(st));    
	           points.add(point);
	           cNum++;                     
	           }
	          }
	          }
	          break;
	          case StreamTokenizer.TT_NUMBER:
	          //the first point after the normals closes the normals matrix
	          if(!normal_line && prev_normal_line){
	            if (rNum>0 && prev_Columns>0){
	              Matrix nMAX = new Matrix(rNum, prev_Columns);    
	              for(int i =0;i<rNum;i++)
	                for(int j=0;j<prev_Columns;j++)
	                  nMAX.data[i][j]= points.elementAt(i*prev_Columns+j);                   
	              // add the matrix to the set of loaded matrix objects
	              this.matrices.add(nMAX);
	              identifiers.add(new String ("normals"+0));
	              points.clear();
	            }
	            // Without this reset, every later point row would again count as the first one
	            // after the normals.
	            prev_normal_line = false;
	            rNum = 0;
			    }
	          double dpoint = parseScientificDouble(st);
				    point = new Double(dpoint);    
	          points.add(point);
	          cNum++;
	          break;
	          case StreamTokenizer.TT_EOF:
	          // At end of stream the rows still buffered become the points matrix; an input with
	          // no rows adds nothing.
	          if (rNum>0 && prev_Columns>0){
	   
	            Matrix nMAX = new Matrix(rNum, prev_Columns);    
	            for(int i =0;i<rNum;i++)
	              for(int j=0;j<prev_Columns;j++)
	                nMAX.data[i][j]= points.elementAt(i*prev_Columns+j);                   
	            // add the matrix to the set of loaded matrix objects
	            this.matrices.add(nMAX);
	            identifiers.add(new String ("points"+0));
	            points.clear();
	          }
	          rNum = 0;
	          doneflag = true;
	          break;
	          case StreamTokenizer.TT_EOL:
	            // Blank or comment-only lines carry no values and are not counted as rows; the
	            // column count is taken from the last non-empty row.
	            if (cNum>0){
	              prev_Columns = cNum;
	              rNum++;
	            }    
	            cNum =0;                                      
	            // Recorded at end of line so the next line's first number can tell whether the
	            // previous row was a normal.
	            prev_normal_line =normal_line;
	            normal_line = false;
	          break;
	      }
	  } 

	  } catch (IOException e) {
	     e.printStackTrace ();
	     System.err.println (e.toString()); 
	  }

	}
  
  //read data from the Faro ASCII stream to the vector structure
	public final void faro_ASCII_XYZR_Read(InputStream istream) {
	     try {
	  BufferedReader bufin = new BufferedReader(new InputStreamReader(istream));
	  Double point;
	  Vector<Double> points = new Vector<Double>();
	  identifiers = new Vector<String>();
	  int prev_Columns = 0, cNum = 0, rNum = 0,columns_prev=-1, yval = 0;
	  StreamTokenizer st = new StreamTokenizer(bufin); //StreamTokenizer is out of bufin
	  st.commentChar('#');
	  st.parseNumbers();
	  st.eolIsSignificant(true);
	  st.wordChars('%','z');// lines of normals start with a '%' word
	  boolean doneflag = false;
	  boolean normal_line = false;
	  boolean prev_normal_line = false;

	  while(!doneflag){       
	      st.nextToken();
	      switch (st.ttype){
	          case StreamTokenizer.TT_WORD: {
	          String str = st.sval;
	          if(str.startsWith("%")){
	          	normal_line = true;
	          	if(str.length()>1){
		          	st.nval = Double.parseDouble(str.substring(1));
					     point = new Double(parseScientificDouble(st));    
		           points.add(point);
		           cNum++;             
	           }
	          }
	          }
	          break;
	          case StreamTokenizer.TT_NUMBER:
	          //the first point after the normals closes the normals matrix
	          if(!normal_line && prev_normal_line){
	            if (rNum>0 && prev_Columns>0){
	              Matrix nMAX = new Matrix(rNum, prev_Columns);    
	              for(int i =0;i<rNum;i++)
	                for(int j=0;j<prev_Columns;j++)
	                  nMAX.data[i][j]= points.elementAt(i*prev_Columns+j);                   
	              // add the matrix to the set of loaded matrix objects
	          this.matrices.add(nMAX);
			      identifiers.add(new String ("normals"+0));
	              points.clear();
	            }
              prev_normal_line = false;
              rNum = 0;
			    }
	          double dpoint = parseScientificDouble(st);
			    point = new Double(dpoint);    
	          points.add(point);
	          cNum++;
	          break;
	          case StreamTokenizer.TT_EOF:
	          if (rNum>0 && prev_Columns>0){
	            Matrix nMAX = new Matrix(rNum, prev_Columns);    
	            for(int i =0;i<rNum;i++)
	              for(int j=0;j<prev_Columns;j++)
	                nMAX.data[i][j]= points.elementAt(i*prev_Columns+j);                   
	            // add the matrix to the set of loaded matrix objects
	            this.matrices.add(nMAX);
      			  identifiers.add(new String ("points"+0));
	            points.clear();
	          }
	          rNum = 0;
	          doneflag = true;
	          break;
	          case StreamTokenizer.TT_EOL:
	            if (cNum>0){
	              prev_Columns = cNum;
	              rNum++;
	            }    
	            cNum =0;                                      
	            prev_normal_line =normal_line;
	            normal_line = false;
	          break;
	      }
	  } 

	  } catch (IOException e) { }

	}

    //read data from the Octave compatible stream to the vector structure
	public final void octaveCompatibleRead(InputStream istream) {
	      try {
	   BufferedReader bufin = new BufferedReader(new InputStreamReader(istream));
	   Double point;
	   Vector<Double> points = new Vector<Double>();
	   identifiers = new Vector<String>();
	   int prev_Columns = 0, cNum = 0, rNum = 0,columns_prev=-1, yval = 0;
	   StreamTokenizer st = new StreamTokenizer(bufin); //StreamTokenizer is out of bufin
	   st.commentChar('%');
	   st.parseNumbers();
	   st.eolIsSignificant(true);
	   boolean doneflag = false;
	   while(!doneflag){       
	       st.nextToken();
	       switch (st.ttype){
	           case StreamTokenizer.TT_WORD: {
		     String str = st.sval;
		     if(str.equalsIgnoreCase("name")){		     
		       //the identifier is the next word
	 	    while ((st.nextToken() != st.TT_WORD) && (st.ttype != st.TT_EOF));
		       identifiers.addElement(st.sval);

		     }else{
		       //strip rest of line
		       while ((st.nextToken() != st.TT_EOL) && (st.ttype != st.TT_EOF));
		     }		     
	   }
	       break;
	           case StreamTokenizer.TT_EOF:
	       break;
	           case StreamTokenizer.TT_NUMBER:
			double dpoint = parseScientificDouble(st);
	          point = new Double(dpoint);    
	           points.add(point);
	           cNum++;
	           // continue skips the matrix close below; only a word or the end of stream reaches
	           // it.
	           continue;
	           case StreamTokenizer.TT_EOL:
		     if (cNum>0){
		       prev_Columns = cNum;
		       rNum++;
		     }    
		     cNum =0;
	           continue;
	           default:
	           continue;
	       }
	       //a header word or the end of the stream closes the current matrix
		   if (rNum>0){
		     Matrix nMAX = new Matrix(rNum, prev_Columns);    
		     for(int i =0;i<rNum;i++)
		       for(int j=0;j<prev_Columns;j++)
			 nMAX.data[i][j]= points.elementAt(i*prev_Columns+j);                   
		     // add the matrix to the set of loaded matrix objects
		     this.matrices.add(nMAX);
     	   int ii =0;
     	   // If a matrix has no name read for it, placeholder identifiers are added until both
     	   // lists are the same length; cNum is always 0 here because the last line ended in an
     	   // end of line.
     	   while(identifiers.size()<matrices.size())
     	   { 
     	   identifiers.add(new String("points" + cNum +ii));
     	   ii++;
     	   }
		     points.clear();
		   }
		   rNum = 0;
		   if(st.ttype == st.TT_EOF) doneflag = true;
	   } 

	} catch (IOException e) {
	   e.printStackTrace ();
	   System.err.println (e.toString()); }

	}
	
  //read data from the MATLAB compatible input data stream to the vector structure
	public final void matlabCompatibleRead(InputStream istream) {
		Vector myMatrices = this.matrices;
		Vector myIdentifiers = this.identifiers;
		MatrixStream.matlabscriptCompatibleRead(istream, myMatrices, myIdentifiers);

	}

    //read data from the MATLAB compatible input data stream to the input vector structures
	public static void matlabscriptCompatibleRead(InputStream istream, Vector myMatrices, Vector myIdentifiers) {
	      try{
	   BufferedReader bufin = new BufferedReader(new InputStreamReader(istream));

	   Vector myPoints = new Vector();
	   int prev_Columns = 0, cNum = 0, rNum = 0,columns_prev=-1, yval = 0;
	   StreamTokenizer st = new StreamTokenizer(bufin); //StreamTokenizer is out of bufin
	   st.commentChar('%');
	   st.parseNumbers();
	   // '+' and the letters are word characters so the exponent "e+3" after a number is read as
	   // one word for parseScientificDouble.
	   st.wordChars('+','+');
	   st.wordChars('_','_');
	   st.wordChars('A','Z');
	   st.wordChars('a','z');
	   st.ordinaryChar('\'');
	   st.ordinaryChar('=');
	   st.eolIsSignificant(true);       
	   boolean doneflag = false;
	   int numEOLs = 0;
	   while(!doneflag){       
	       st.nextToken();
	         switch (st.ttype){
	           // End of stream falls through to the word case so the last matrix is closed the
	           // same way as when a new identifier is met.
	           case StreamTokenizer.TT_EOF:
	           case StreamTokenizer.TT_WORD: {
	           String str = st.sval;
	           // sval is null at end of stream, so no identifier is added there.
	           if(str != null)
	           {
	             System.out.println("read identifier : "+str);
	             myIdentifiers.addElement(str);
	           }
	           // A new identifier closes the matrix built from the rows before it, so each
	           // identifier comes before its values.
	           if (rNum>0){
	             Matrix nMAX = new Matrix(rNum, prev_Columns);    
	             for(int i =0;i<rNum;i++)
	               for(int j=0;j<prev_Columns;j++)
	                 nMAX.data[i][j]= ((Double) myPoints.elementAt(i*prev_Columns+j)).doubleValue();
	             // add the matrix to the set of loaded matrix objects
	             myMatrices.add(nMAX);
	             myPoints.clear();
	           }
	           rNum = 0;
	           if(st.ttype == st.TT_EOF)doneflag = true;
	          }              
	           break;
	           case StreamTokenizer.TT_EOL:
	           if (cNum>0){
	             prev_Columns = cNum;
	             rNum++;
	           }    
	           cNum =0;
	           numEOLs++;
	           break;
	           case StreamTokenizer.TT_NUMBER:
              myPoints.add(new Double(parseScientificDouble(st)));
	           cNum++;
	           break;
	           case '\'':
	           System.out.println("Found ' character.");
	           String stringVal = new String("");
	           st.nextToken();
	           // Tokens up to the closing quote are joined with a trailing space after each; a
	           // missing closing quote reads to end of stream.
	           do{
             if(st.sval != null){
	            stringVal = stringVal + st.sval + " ";
	           }else if(st.ttype == st.TT_NUMBER){
               stringVal = stringVal + st.nval + " ";
             }
             st.nextToken();
	           }while(st.ttype != '\'' && st.ttype != StreamTokenizer.TT_EOF);
	           System.out.println("read string value = "+stringVal);
	           // The quoted text is stored in the matrices list as a String.
	           myMatrices.add(stringVal);
	       } 
           
	   } 
	} catch (IOException e) {
	   e.printStackTrace ();
	   System.err.println (e.toString()); }

	}

  //parses scan files made of whitespace separated numeric rows; '#' starts a comment.
  //A word token is read as an identifier and closes the current matrix, whose row and
  //column counts are appended to myDimensions while its values stay in myPoints.
  //Rows whose column count differs from the current matrix and every other line are dropped.
  public static void largeScanFileRead(InputStream istream, Vector myPoints, Vector myDimensions, Vector myIdentifiers) {
      try{
     BufferedReader bufin = new BufferedReader(new InputStreamReader(istream));

  int prev_Columns = 0, cNum = 0, rNum = 0;
     
     StreamTokenizer st = new StreamTokenizer(bufin); //StreamTokenizer is out of bufin
     st.commentChar('#');
     st.parseNumbers();
     st.wordChars('+','+');
     st.wordChars('_','_');
     st.wordChars('A','Z');
     st.wordChars('a','z');
     st.ordinaryChar('\'');
     st.ordinaryChar('=');
     st.eolIsSignificant(true);       
     boolean doneflag = false;
     int numEOLs = 0;
     while(!doneflag){
       st.nextToken();
         switch (st.ttype){
           case StreamTokenizer.TT_EOF:
           case StreamTokenizer.TT_WORD: {
           String str = st.sval;
           if(str != null)
           {
             System.out.println("read identifier : "+str);
             myIdentifiers.addElement(str);
           }
           if (rNum>0){
  // Only the row and column counts are stored here; the values stay in myPoints for getMatrices()
  // to split.
  myDimensions.add((new Integer(rNum)));
      myDimensions.add((new Integer(prev_Columns)));
           }
           rNum = 0;
           if(st.ttype == st.TT_EOF)doneflag = true;
          }              
           break;
           case StreamTokenizer.TT_EOL:
           if (cNum>0){
        // A line is dropped when its column count differs from earlier rows of the same matrix, or
        // when numEOLs is odd, so every second line is skipped, starting with the second.
        if((rNum > 0 && prev_Columns != cNum)||(((numEOLs+1)%2)==0)){
        //drop the values read on this line
        while(cNum>0)
        {
          // The values for this line were added last, so cNum removals from the end remove exactly
          // this line.
          myPoints.remove(myPoints.size()-1);
          cNum--;
        }
      }
      else
      {
      prev_Columns = cNum;
             rNum++;
      }
           }    
           cNum =0;
           numEOLs++;
           break;
           case StreamTokenizer.TT_NUMBER:
              myPoints.add(Double.valueOf(parseScientificDouble(st)));
             cNum++;
             break;
           case '\'':
           System.out.println("Found ' character.");
           String stringVal = new String("");
           st.nextToken();
           do{
             if(st.sval != null){
            stringVal = stringVal + st.sval + " ";
           }else if(st.ttype == st.TT_NUMBER){
               stringVal = stringVal + st.nval + " ";
             }
             st.nextToken();
           }while(st.ttype != '\'' && st.ttype != StreamTokenizer.TT_EOF);
           System.out.println("read string value = "+stringVal);
           break;
       }    
         }
     // This reader closes the stream it was given; the other readers leave it open.
     istream.close();
  } catch (IOException e) {
     e.printStackTrace ();
     System.err.println (e.toString()); }

  }

  public void freeMemory(){
      this.identifiers.clear();
      this.matrices.clear();
      this.dimensions.clear();
  }


  public static void main(String[] args){
    MatrixStream matlabCalibrationMatrices = new MatrixStream();
    try{
      BufferedInputStream bufferedData = 
        new BufferedInputStream(new FileInputStream("/home/user/test.data"));
      // Reads straight into this object's lists, so dimensions stay empty and getMatrices()
      // returns the stored Matrix objects.
      MatrixStream.matlabscriptCompatibleRead(bufferedData, matlabCalibrationMatrices.matrices,matlabCalibrationMatrices.identifiers);
      String[] varNames = matlabCalibrationMatrices.getIdentifiers();
      // varValues lines up with varNames only when every stored entry is a Matrix that has an
      // identifier.
      Object[] varValues = matlabCalibrationMatrices.getMatrices();

      System.out.println("Read "+varNames.length+" variables.");
      for(int i=0; i<varNames.length; i++){
        System.out.println(varNames[i]+"= [ "+varValues[i]+"];");
        if(varNames[i].equalsIgnoreCase("om")){
          System.out.println("Found rodriguez vector");
        }else if(varNames[i].equalsIgnoreCase("T")){
          System.out.println("Found translation vector");
        }
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }
}
