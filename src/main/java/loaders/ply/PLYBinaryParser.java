/*
 * Reads the binary body of a PLY file. Element descriptions are taken in header order, and for
 * each one the parser reads that element's number of records; each record becomes one flat list of
 * boxed numbers, with properties in their declared order. A scalar property yields one value,
 * while a list property first reads a count in its count type and then that many values. Every
 * multi-byte value is built from single bytes read through getUnsignedByte, and littleEndian picks
 * the byte order. Reaching end of stream partway through a value throws IOException.
 */
package loaders.ply;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Iterator;

class PLYBinaryParser extends PLYParser {
	/**
	 * Set only by the constructor; the no-argument constructor leaves it false, which means
	 * big-endian assembly in every multi-byte reader below.
	 */
	boolean littleEndian = false;

	private BufferedInputStream itsStream;

	public PLYBinaryParser(){
		super();
	}
	
	public PLYBinaryParser(boolean littleEndian){
		super();
		this.littleEndian = littleEndian;
	}
	
	/**
	 * Records come back in stream order with no grouping by element, so a caller must use the
	 * counts in plyElementList to split them, e.g. 8 vertices then 6 faces give 14 lists in one
	 * ArrayList. Because the body has no separators, plyElementList must match the header exactly
	 * or every later value is misread.
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList parseBody(ArrayList<PLYElement> plyElementList,InputStream istream) throws InterruptedIOException, IOException{
		boolean end_body = false;
		ArrayList<ArrayList> elementList = new ArrayList<ArrayList>();
		ArrayList<Number> parsedElem = null;
		Iterator<PLYElement> plyElementIter =  plyElementList.iterator();

		while(plyElementIter.hasNext()){
			PLYElement plyElem = plyElementIter.next();
			int numElems = plyElem.num;
			for(int myElementNum = 0; myElementNum < numElems; myElementNum++){
				parsedElem = parseElement(plyElem.elementPropertyList,istream);
				elementList.add(parsedElem);
			}
		}
		return elementList;
	}
	
	/**
	 * All values of all properties go into one list, including each entry of a list property, but
	 * the list's count itself is not stored: a face with uchar count 3 and int indices 0 1 2
	 * yields [0, 1, 2]. A count of zero adds nothing.
	 */
	ArrayList parseElement(ArrayList<PLYProperty> plyProperties,InputStream istream) throws IOException {
		 ArrayList<Number> parsedElement = new ArrayList<Number>();
		 Iterator<PLYProperty> plyPropertyIter = plyProperties.iterator();
		 while(plyPropertyIter.hasNext()){
			 PLYProperty plyProp = plyPropertyIter.next();
			 // A scalar property keeps this at 1, so the value loop below runs exactly once for
			 // it.
			 long numPropertiesInList = 1;
			 if(plyProp.isPropertyList()){
				 int type = plyProp.getPropertyCountExternal();
				 switch(type){
				 case PLY_CHAR:
					 numPropertiesInList = getByte(istream);
					 break;
				 case PLY_SHORT:
					 numPropertiesInList = getShort(istream);
					 break;
				 case PLY_INT:
					 numPropertiesInList = getInt(istream);
					 break;
				 case PLY_UCHAR:
					 numPropertiesInList = getUnsignedByte(istream);
					 break;
				 case PLY_USHORT:
					 numPropertiesInList =getUnsignedShort(istream);
					 break;
				 case PLY_UINT:
					 numPropertiesInList =getUnsignedInt(istream);
					 break;
				 default:
					 // Any count type not matched above is read as a 4-byte unsigned integer.
					 numPropertiesInList =getUnsignedInt(istream);
				 }
			 }
			 int type = plyProp.getPropertyType();
			 for(int propertyListCount =0; propertyListCount < numPropertiesInList;propertyListCount++){
				switch(type){
				 case PLY_CHAR:
					 parsedElement.add(Byte.valueOf(getByte(istream)));
					 break;
				 case PLY_SHORT:
					 parsedElement.add(Short.valueOf(getShort(istream)));
					 break;
				 case PLY_INT:
					 parsedElement.add(Integer.valueOf(getInt(istream)));
					 break;
				 case PLY_UCHAR:
					 // Unsigned values are boxed in the next wider signed type so large values
					 // stay positive: uchar byte 200 becomes Short 200 rather than Byte -56.
					 parsedElement.add(Short.valueOf(getUnsignedByte(istream)));
					 break;
				 case PLY_USHORT:
					 parsedElement.add(Integer.valueOf(getUnsignedShort(istream)));
					 break;
				 case PLY_UINT:
					 parsedElement.add(Long.valueOf(getUnsignedInt(istream)));
					 break;
				 case PLY_FLOAT:
					 parsedElement.add(Float.valueOf(getFloat(istream)));
					 break;
				 case PLY_DOUBLE:
					 parsedElement.add(Double.valueOf(getDouble(istream)));
					 break;
				 default:
					 numPropertiesInList =getInt(istream);
				}
			 }
		 }
		return parsedElement;
	}
	

	/**
	 * read() returns -1 only at end of stream and otherwise 0..255; the cast keeps the low 8 bits,
	 * so 0xFF becomes -1.
	 */
	byte getByte(InputStream istream) throws IOException {
	      int b = istream.read();
	      if (b == -1)
		 throw new IOException("unexpected EOF");
	      return(byte)b;
	}


	short getUnsignedByte(InputStream istream) throws IOException {
	    int b = istream.read();
	    if (b == -1)
		throw new IOException("unexpected EOF");
	    return (short)b;
	}

	/**
	 * The sum is narrowed to short only at the end, so bytes 0xFF 0xFE in big-endian order give
	 * 0xFFFE, which is -2.
	 */
	short getShort(InputStream istream) throws IOException {
	    short b0 = getUnsignedByte(istream);
	    short b1 = getUnsignedByte(istream);
	    if (littleEndian) {
		return (short)((b1 << 8) + b0);
	    } else {
		return (short)((b0 << 8) + b1);
	    }
	}

	/**
	 * Nothing is narrowed here, so the result always lies in 0..65535.
	 */
	int getUnsignedShort(InputStream istream) throws IOException {
	    int b0 = getUnsignedByte(istream);
	    int b1 = getUnsignedByte(istream);
	    if (littleEndian) {
		return ((b1 << 8) + b0);
	    } else {
		return ((b0 << 8) + b1);
	    }
	}


	/**
	 * The shifted top byte can set the int sign bit, so 0xFF 0xFF 0xFF 0xFE big-endian gives -2 as
	 * a signed value.
	 */
	final int getInt(InputStream istream) throws IOException {
	    int b0 = getUnsignedByte(istream);
	    int b1 = getUnsignedByte(istream);
	    int b2 = getUnsignedByte(istream);
	    int b3 = getUnsignedByte(istream);
	    if (littleEndian) {
		return ((b3 << 24) + (b2 << 16) + (b1 << 8) + b0);
	    } else {
		return ((b0 << 24) + (b1 << 16) + (b2 << 8) + b3);
	    }
	}


	/**
	 * Bytes are held as long so the shift by 24 cannot reach the sign bit; 0xFF 0xFF 0xFF 0xFF
	 * gives 4294967295.
	 */
	final long getUnsignedInt(InputStream istream) throws IOException {
	    long b0 = getUnsignedByte(istream);
	    long b1 = getUnsignedByte(istream);
	    long b2 = getUnsignedByte(istream);
	    long b3 = getUnsignedByte(istream);
	    if (littleEndian) {
		return ((b3 << 24) + (b2 << 16) + (b1 << 8) + b0);
	    } else {
		return ((b0 << 24) + (b1 << 16) + (b2 << 8) + b3);
	    }
	}

	/**
	 * The four bytes are assembled exactly as in getInt and then reinterpreted as IEEE 754
	 * single-precision bits.
	 */
	final float getFloat(InputStream istream) throws IOException {
	    int b0 = getUnsignedByte(istream);
	    int b1 = getUnsignedByte(istream);
	    int b2 = getUnsignedByte(istream);
	    int b3 = getUnsignedByte(istream);
	    if (littleEndian) {
		return Float.intBitsToFloat((b3 << 24) + (b2 << 16) + (b1 << 8) + b0);
	    } else {
		return Float.intBitsToFloat((b0 << 24) + (b1 << 16) +
					    (b2 << 8) + b3);
	    }
	}
	
	/**
	 * Long operands are required because shifts of 32 to 56 bits on an int would wrap around; the
	 * assembled 64 bits are reinterpreted as an IEEE 754 double.
	 */
	final double getDouble(InputStream istream) throws IOException {
	    long b0 = getUnsignedByte(istream);
	    long b1 = getUnsignedByte(istream);
	    long b2 = getUnsignedByte(istream);
	    long b3 = getUnsignedByte(istream);
	    long b4 = getUnsignedByte(istream);
	    long b5 = getUnsignedByte(istream);
	    long b6 = getUnsignedByte(istream);
	    long b7 = getUnsignedByte(istream);
	    if (littleEndian) {
		return Double.longBitsToDouble((b7 << 56) + (b6 << 48) + (b5 << 40) + 
				  (b4 << 32) + (b3 << 24) + (b2 << 16) + (b1 << 8) + b0);
	    } else {
			return Double.longBitsToDouble((b0 << 56) + (b1 << 48) + (b2 << 40) + 
					  (b3 << 32) + (b4 << 24) + (b5 << 16) + (b6 << 8) + b7);
	    }
	}
	
}
