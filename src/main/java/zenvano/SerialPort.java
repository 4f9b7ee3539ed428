package zenvano;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//-----------------------------------------------------------------------
// SerialPort : byte I/O on a serial device file, the line set up with stty.
// Port number n is the device /dev/ttyS<n>, or the path given by the
// system property zenvano.port<n> (a pseudo-terminal, for instance).
//-----------------------------------------------------------------------
public class SerialPort {

    // how long a read waits for its bytes, in msec
    private static final int TIMEOUT = 100;

    private RandomAccessFile mPort;


    //
    // constructor
    //
    public SerialPort( int portNumber, int baudrate, int dataBits, int stopBits, int parity ) {
        // The system property, when set, overrides the default device.
        this( System.getProperty( "zenvano.port" + portNumber, "/dev/ttyS" + portNumber ),
              baudrate, dataBits, stopBits, parity );
    }


    //
    // constructor
    //
    public SerialPort( String deviceName, int baudrate, int dataBits, int stopBits, int parity ) {

        // parity: 0 none, 1 odd, 2 even; "min 0 time 1" makes a read
        // return after 0.1 s when no byte comes
        String parityFlags = ( parity == 0 ) ? "-parenb" : ( parity == 1 ) ? "parenb parodd" : "parenb -parodd";
        // For example 115200 baud, 8 bits, 1 stop bit and no parity give "115200 cs8 -cstopb
        // -parenb clocal raw -echo min 0 time 1".
        String settings = baudrate + " cs" + dataBits + ( stopBits == 2 ? " cstopb " : " -cstopb " )
            + parityFlags + " clocal raw -echo min 0 time 1";
        List<String> command = new ArrayList<String>( Arrays.asList( "stty", "-F", deviceName ) );
        // Split on single spaces, so settings must never hold two spaces in a row.
        command.addAll( Arrays.asList( settings.split( " " ) ) );
        try {
            // Error output is merged in, so message holds stty's complaint. Reading everything
            // before waitFor keeps a full pipe from blocking stty.
            Process stty = new ProcessBuilder( command ).redirectErrorStream( true ).start();
            String message = new String( stty.getInputStream().readAllBytes() ).trim();
            if ( stty.waitFor() != 0 ) {
                throw new IOException( "cannot set up serial port " + deviceName + ": " + message );
            }
            // The device is opened only after stty succeeds.
            mPort = new RandomAccessFile( deviceName, "rw" );

        } catch ( IOException e ) {
            throw new UncheckedIOException( e );
        } catch ( InterruptedException e ) {
            throw new IllegalStateException( e );
        }
    }


    //
    // write
    //
    public void write( String s ) {

        // ISO-8859-1 maps each character to one byte, the same mapping read uses.
        write( s.getBytes( StandardCharsets.ISO_8859_1 ) );
    }


    //
    // write
    //
    public void write( byte[] bytes ) {

        try {
            mPort.write( bytes );
        } catch ( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }


    //
    // readByte : the next byte, -1 when none came in time
    //
    public byte readByte() {

        byte[] data = readBytes( 1, TIMEOUT );

        return ( data.length == 1 ) ? data[ 0 ] : -1;
    }


    //
    // read : up to count characters, fewer when the device is silent
    //
    public String read( int count ) {

        // One character per byte, so the length of the result equals the number of bytes received;
        // Polhemus relies on that length.
        return new String( readBytes( count, TIMEOUT ), StandardCharsets.ISO_8859_1 );
    }


    //
    // readBytes : up to count bytes, those that came within timeoutMillis
    //
    public byte[] readBytes( int count, long timeoutMillis ) {

        // A count of 0 returns an empty array at once.
        ByteArrayOutputStream data = new ByteArrayOutputStream( count );
        byte[] buffer = new byte[ count ];
        long end = System.currentTimeMillis() + timeoutMillis;

        try {
            while ( data.size() < count ) {

                // -1 here means the 0.1 s read time passed with no byte
                int n = mPort.read( buffer, 0, count - data.size() );
                // n is 0 or -1 when the line is idle. The deadline is checked only then, so bytes
                // that keep arriving are read until count is reached.
                if ( n > 0 ) {
                    data.write( buffer, 0, n );
                } else if ( System.currentTimeMillis() >= end ) {
                    break;
                }
            }
        } catch ( IOException e ) {
            throw new UncheckedIOException( e );
        }

        return data.toByteArray();
    }


    //
    // waitTime
    //
    public void waitTime( int millis ) {

        try {
            Thread.sleep( millis );
        } catch ( InterruptedException e ) {
            // Restores the interrupt flag so callers can still see it; the sleep may end early.
            Thread.currentThread().interrupt();
        }
    }


    //
    // close
    //
    public void close() {

        try {
            mPort.close();
        } catch ( IOException e ) {
            throw new UncheckedIOException( e );
        }
    }
}
