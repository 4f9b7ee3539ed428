/*
 * Adapts the Polhemus tracker support to an Isotrak II by writing its short ASCII commands over
 * the serial link, most of them ended by a carriage return 0x0d. It counts active receivers from
 * the device's configuration reply, sends per-receiver commands for receivers 1 through
 * getActiveReceivers(), and overrides the record length and the position and rotation offsets to
 * return 45, 3 and 24.
 */
package zenvano;

//-----------------------------------------------------------------------
public class Isotrak2 extends Polhemus {
    
    //
    // constructor
    //
    public Isotrak2( String deviceName, int baudrate ) {
        super( deviceName, baudrate );
    }


    //
    // constructor
    //
    public Isotrak2( int device, int baudrate ) {
        super( device, baudrate );
    }

    //
    // readActiveReceivers
    //
    @Override
    public int readActiveReceivers() {

        int nReceiver = 0;
        
        // send current configuration command
        System.out.print( "l" + (char) 0x0d );
        // The l command asks for the configuration; the same text is echoed to the console first.
        write( "l" + (char) 0x0d );
           
        // read configuration
        String newString = read( 7 );
        byte[] data = newString.getBytes();
        
        // count active receiver number
        if ( data.length == 7 ) {
            
            for ( int n = 0; n < 4; ++n ) {
                
                if ( data[ n + 3 ] == '1' ) ++nReceiver;
            }
        }

        return nReceiver;
    }



    //
    // setUnitsMetric
    //
    public void setUnitsMetric() {

        System.out.println( "Isotrack2: setting units to metric" );
        String commSetRecvN = "u";

        write( commSetRecvN );
    }



    //
    // setReceiverOutputFormat
    //
    @Override
    public void setReceiverOutputFormat() {

        System.out.println( "Isotrack2: setting receiver output format" );

        // get all sensor values and one button
        String commSetRecvN = "O2,4,l" + (char) 0x0d;

        write( commSetRecvN );
    }



    //
    // setOperationHemiSphere
    //
    public void setOperationHemiSphere( int x, int y, int z ) {

        System.out.println( "Isotrack2: setting hemisphere" );
        
        for ( int n = 1; n < getActiveReceivers() + 1; ++n ) {
            
            // set hemi sphere
            String hemisphereCommand = new String( "H" + n + "," + x
                + "," + y + "," + z + (char) 0x0d );
            // With two active receivers and arguments 0, 0, 1 this writes H1,0,0,1 and H2,0,0,1,
            // each ended by a carriage return.
            write( hemisphereCommand );
        }


    }



    //
    // resetAlignment
    //
    public void resetAlignment() {

        System.out.println( "Isotrack2: resetting alignment" );
        for ( int n = 1; n < getActiveReceivers() + 1; ++n ) {
            
            // reset align
            String resetCommand = new String( "R" + n + (char)0x0d );
            // Receivers are numbered from 1, so two active receivers produce R1 and R2.
            write( resetCommand );
        }
    }



    //
    // setQuietMode
    //
    public void setQuietMode( boolean q ) {

        String quietCommand;

        if ( q ) {
            // K is sent when quiet mode is on and m when it is off; neither carries a carriage
            // return.
            quietCommand = "K";

        } else {
            quietCommand = "m";
        }

        write( quietCommand );
    }

    
    //
    // getDeviceDataLength
    //
    @Override
    public int getDeviceDataLength() {

        return 45;
    }



    //
    // getDevicePositionDataOffset
    //
    @Override
    public int getDevicePositionDataOffset() {

        // Position fields start at byte 3 of the 45-byte record and rotation fields at byte 24.
        return 3;
    }



    //
    // getDeviceRotationDataOffset
    //
    @Override
    public int getDeviceRotationDataOffset() {

        return 24;
    }
}
