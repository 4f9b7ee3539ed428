/*
 * Drives a pan-tilt unit over a serial port by writing ASCII position commands, and also carries a
 * receiver-polling scheme. Each move clamps the requested position, then writes the command
 * prefix, the number, a space and a newline. Reads go through updateData, which shares the
 * mUpdateFlag bitmask with readData: a request whose bit is clear triggers a read of every active
 * receiver, readData sets all eight bits, and the request then clears only its own bit. The
 * constructors set the wait time from the baud rate and then call initialize, which centres both
 * axes and clears the flag so the first request reads.
 */
package zenvano;

//-----------------------------------------------------------------------
public class DirectedPerceptionPanTilt extends SerialPort {
    
    
    static public final String tiltPositionCommand     = "tp";
    static public final String panPositionCommand      = "pp";
    

    // carriage return string
    static public final char   [] crChar    = { 0x0d };
    /**
     * One-character string holding the carriage return 0x0d.
     */
    static public final String    CR        = new String( crChar );

    /**
     * Wait time chosen from the baud rate; printStatus passes it to waitTime before each read.
     */
    private int mWaitTime = 0;

    /**
     * Bitmask of data not yet taken since the last readData: getOrientation for receiver n uses
     * bit n-1 and getPosition uses bit n+3.
     */
    private int mUpdateFlag = 0;
    private int mnReciver   = 0;



    // Constructor
    public DirectedPerceptionPanTilt( String deviceName, int baudrate ) {
        // Opens the port with 8 data bits, 1 stop bit and parity 0, the same argument order
        // EzioDevice names for these values.
        super( deviceName, baudrate, 8, 1, 0 );

        setDeviceDataWaitTimeFromBaudRate( baudrate );
        
        initialize();
    }



    //-----------------------------------------------------------------------
    //   constructor
    //-----------------------------------------------------------------------
    public DirectedPerceptionPanTilt( int device, int baudrate ) {
        super( device, baudrate, 8, 1, 0 );
        
        setDeviceDataWaitTimeFromBaudRate( baudrate );
        
        initialize();
    }



    //-----------------------------------------------------------------------
    // setDeviceDataWaitTimeFromBaudRate
    //-----------------------------------------------------------------------
    public void setDeviceDataWaitTimeFromBaudRate( int baudRate ) {
    
        // Checks run from the fastest rate down, so the first match wins: 57600 gives 20, while
        // 9600 falls through to the last branch and gives 100.
        if ( 115200 <= baudRate ) {
            setDeviceDataWaitTime( 10 );

        } else if ( 38400 <= baudRate ) {
            setDeviceDataWaitTime( 20 );

        } else if ( 19200 <= baudRate ) {
            setDeviceDataWaitTime( 50 );

        } else {
            setDeviceDataWaitTime( 100 );
        }
    }



    //-----------------------------------------------------------------------
    //  setDeviceDataWaitTime
    //-----------------------------------------------------------------------
    public void setDeviceDataWaitTime( int time ) {

        mWaitTime = time;
    } 



    //-----------------------------------------------------------------------
    //   getDeviceDataWaitTime
    //-----------------------------------------------------------------------
    public int getDeviceDataWaitTime() {

        return mWaitTime;
    }        



    // movePanTo( int position )
    public void movePanTo( int position )
    {
		// Pan is held to -12000..12000 before sending, so a request of 15000 goes out as pp12000
		// followed by a space and a newline.
		if(position<-12000) {
				position = -12000;
				System.out.println();}
		else if(position>12000) {
			position = 12000;
			System.out.println();}
        write( new String( panPositionCommand + position + " \n" ) );
    }


    // moveTiltTo( int position )
    public void moveTiltTo( int position )
    {
		// The tilt range is asymmetric, -3336 to 2223, so a request of -4000 is sent as tp-3336.
		if(position<-3336) {
			position = -3336;
			System.out.println();}
		else if(position>2223) {
			position = 2223;
			System.out.println();}
        write( new String( tiltPositionCommand + position + " \n" ) );
    }

    
    //
    // initialize
    //
    public void initialize() {            

    	// Both axes are sent to position 0 at start-up, tilt first.
    	moveTiltTo( 0 );
    	movePanTo( 0 );

        for ( int n = 0; n < 4; ++n ) {
            ;// do nothing
        }

        // set receiver update flag
        setReceiverUpdateFlag( 0 );
    }



    //
    // setActiveReceivers
    //
    private void setActiveReceivers( int n ) {

        mnReciver = n;
    }



    //
    // getActiveReceivers
    //
    public int getActiveReceivers() {

        return mnReciver;
    }



    //
    // setReceiverUpdateFlag
    //
    private void setReceiverUpdateFlag( int flag ) {

        mUpdateFlag = flag;
    }



    //
    // getReceiverUpdateFlag
    //
    private int getReceiverUpdateFlag() {

        return mUpdateFlag;
    }



    //
    // initData
    //
    private void initData( float []data ) {

        for ( int n = 0; n < data.length; ++n ) {
            data[ n ] = 0.0f;
        }
    }



    //
    // copyData
    //
    private void copyData( float []srcData, float []destData ) {

        // Copies srcData.length elements, so destData must be at least that long or arraycopy
        // throws IndexOutOfBoundsException.
        System.arraycopy( srcData, 0, destData, 0, srcData.length );
    }



    //
    //  updateData
    //
    private void updateData( int updateBit ) {

        int recvFlag = getReceiverUpdateFlag();
        
        // Only a request whose bit is already clear forces a new read of the device.
        if ( 0 == ( updateBit & recvFlag ) ) {

            readData();
        }

        int newRecvFlag = getReceiverUpdateFlag();

        // Clearing just this bit leaves the other bits set, so a second call for the same data
        // reads again, while a call for another bit reuses the last read.
        newRecvFlag &= ~updateBit;

        setReceiverUpdateFlag( newRecvFlag );        
    }




    //
    // getPosition
    //
    public void getPosition( int  nReciver, float []pos ) {

        // Position bits sit four above orientation bits: receiver 1 maps to 1 << 4 = 16 and
        // receiver 2 to 32.
        int bitFlag = 1 << ( nReciver - 1 + 4 );
        
        updateData( bitFlag );
    }



    //
    // getPosition
    //
    public float [] getPosition( int nReceiver ) {

        float []pos = new float[ 3 ];
        getPosition( nReceiver, pos );

        return( pos );
    } 



    //
    // getOrientation
    //
    public void getOrientation( int  nReceiver, float []euler ) {

        // Receiver 1 maps to bit value 1 and receiver 4 to 8.
        int bitFlag = 1 << ( nReceiver - 1 );

        updateData( bitFlag );
    }



    //
    // getOrientation
    //
    public float [] getOrientation( int nReceiver ) {

        float []euler = new float[ 3 ];
        getOrientation( nReceiver, euler );

        return( euler );
    }



    //
    // getDeviceDataLength
    //
    private int getDeviceDataLength() {

            return 10;
    }



    //
    // readData
    //
    private void readData() {
       
        // read all receiver data
        int waitTime = getDeviceDataWaitTime();
        int msgLength = getDeviceDataLength();

        byte[] data = new byte[ 0 ];
        byte[] buffer = new byte[ 1024 ];

        
        int n = 0;
        // One line is consumed per active receiver; after the loop the flag is set to 0xff,
        // marking all eight bits as fresh.
        for ( n = 0; n < getActiveReceivers(); ++n ) 
        {
            try 
            {
                int pos = 0;
                // read until line feed
                do {
                    // Bytes are read one at a time into the 1024-byte buffer until a line feed
                    // 0x0a arrives; the line feed is stored and counted in pos.
                    buffer[ pos++ ] = read( 1 ).getBytes()[ 0 ];

                } while( buffer[ pos - 1 ] != 0x0a );

                
                data = buffer;
                

                // A well-formed line is the 10-byte record plus two terminator bytes, 12 in all,
                // and its first two characters are parsed as a one-based sensor number.
                if ( pos == msgLength + 2 ) 
                {
                    String sensorNumStr = new String( data, 0, 2 );
                    int i = Integer.parseInt( sensorNumStr ) - 1;
    
                }
            } catch ( Exception e ) {

                // Any exception while handling a line, such as a non-numeric sensor field, ends up
                // here; the rest of the line is echoed and skipped up to a line feed or an empty
                // read, so the next receiver starts on a fresh line.
                System.out.print( "number format error! skipping : " );
                do {
                    data = read( 1 ).getBytes();
                    System.out.print( new String( data ) );
                } while ( ( data.length != 0 ) && ( data[ 0 ] != 0x0a ) );
                System.out.println();
            }
        }

        // set receiver update flag
        setReceiverUpdateFlag( 0xff );
            
    }



    //
    // printStatus
    //
    public void printStatus() {

        int waitTime = getDeviceDataWaitTime();
        int msgLength = getDeviceDataLength();

        byte[] data; 

        // print device data
        for ( int n = 0; n < getActiveReceivers(); ++n )
        {
            // Waits the baud-rate-based time before each fixed-length read; a read that returns
            // fewer than msgLength bytes is not printed.
            waitTime( waitTime );
            data = read( msgLength ).getBytes();

            if ( data.length == msgLength ) 
            {
                for ( int i = 0; i < data.length; ++i )
                    System.out.print( new String( data, 7 * i, 7 ) );
        
                System.out.println();
            }            
        }
    }        
} // DirectedPerceptionPanTilt
