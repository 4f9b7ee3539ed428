package zenvano;

//-----------------------------------------------------------------------
// Polhemus : a Polhemus tracker on a serial port. One data record per
// active receiver: the receiver number in bytes 0-1, then position and
// rotation as 7-character fields at the device's offsets, then CR LF.
//-----------------------------------------------------------------------
public abstract class Polhemus extends SerialPort {

    /**
     * -1 means the device has not been asked yet; getActiveReceivers asks it once.
     */
    private int mnReceiver = -1;

    /**
     * Four receivers at index receiver number - 1, three values each.
     */
    private float[][] mPosition    = new float[ 4 ][ 3 ];
    private float[][] mOrientation = new float[ 4 ][ 3 ];


    //
    // constructor
    //
    public Polhemus( String deviceName, int baudrate ) {
        super( deviceName, baudrate, 8, 1, 0 );
    }


    //
    // constructor
    //
    public Polhemus( int device, int baudrate ) {
        super( device, baudrate, 8, 1, 0 );
    }


    public abstract int readActiveReceivers();

    public abstract void setReceiverOutputFormat();

    public abstract int getDeviceDataLength();

    public abstract int getDevicePositionDataOffset();

    public abstract int getDeviceRotationDataOffset();


    //
    // getActiveReceivers : asks the device once
    //
    public int getActiveReceivers() {

        if ( mnReceiver < 0 ) {
            mnReceiver = readActiveReceivers();
        }
        return mnReceiver;
    }


    //
    // readData : requests one record per active receiver and keeps its values
    //
    public void readData() {

        int msgLength = getDeviceDataLength();

        // This single request is answered with one record per active receiver.
        write( "P" );

        for ( int n = 0; n < getActiveReceivers(); ++n ) {

            // + 2 for the CR LF that ends each record.
            String record = read( msgLength + 2 );

            // a short or garbled record is skipped
            if ( record.length() == msgLength + 2 ) {
                try {
                    // A receiver number outside 1..4 or a non-numeric one throws, and the catch
                    // below skips the record.
                    int i = Integer.parseInt( record.substring( 0, 2 ) ) - 1;
                    // If the rotation fields fail to parse, the position has already been updated.
                    parseFields( record, getDevicePositionDataOffset(), mPosition[ i ] );
                    parseFields( record, getDeviceRotationDataOffset(), mOrientation[ i ] );

                } catch ( RuntimeException e ) {
                    System.out.println( "Polhemus: skipping record " + record.trim() );
                }
            }
        }
    }


    //
    // parseFields : three 7-character numbers from offset on
    //
    private void parseFields( String record, int offset, float[] values ) {

        for ( int k = 0; k < 3; ++k ) {
            // Field k covers offset + 7k to offset + 7k + 6; with offset 3 the fields are 3-9,
            // 10-16 and 17-23. trim removes padding blanks.
            values[ k ] = Float.parseFloat( record.substring( offset + 7 * k, offset + 7 * k + 7 ).trim() );
        }
    }


    //
    // getPosition : last position read for receiver nReceiver (from 1)
    //
    public float[] getPosition( int nReceiver ) {

        // Returns the stored array itself, which the next readData overwrites. nReceiver must be 1
        // to 4.
        return mPosition[ nReceiver - 1 ];
    }


    //
    // getOrientation : last azimuth, elevation, roll read for receiver nReceiver (from 1)
    //
    public float[] getOrientation( int nReceiver ) {

        return mOrientation[ nReceiver - 1 ];
    }
}
