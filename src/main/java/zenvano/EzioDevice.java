package zenvano;

/**
 * <p>Description: Provides an interface with the Hacsoc EZIO digital/analog input/output board. </p>
 */

public class EzioDevice extends SerialPort {

  private int[] digitalInputs;    //this will contain the byte values for the 8 digital pins
  private int[] analogInputs;    //this will contain the byte values for the 8 analog pins
  private String digInByteStr = "R"; //character command to read all digital pins at once
  private String digInPinStr = "r";  //command to read status of a single digital pin
  private String anaInPinStr = "A";  //command to read status of a single analog pin
  private int analogReads; // used for determination of whether or not a
                          // particular set of analog pins will be read in
  private int readAllInterval = 5;
  private static final int TIMEOUT = 3000;
  public static final int EZIO_BAUD = 57600;
  public static final int EZIO_DATABITS = 8;
  public static final int EZIO_STOPBITS = 1;
  public static final int EZIO_PARITY = 0;

  public EzioDevice(String deviceName ) {
    super( deviceName, EZIO_BAUD, EZIO_DATABITS, EZIO_STOPBITS, EZIO_PARITY );
    init();

  }

public EzioDevice(int deviceNum) {
    super( deviceNum, EZIO_BAUD, EZIO_DATABITS, EZIO_STOPBITS, EZIO_PARITY );
    init();

  }

  private void init(){
    digitalInputs = new int[8];
    analogInputs = new int[8];
    analogReads = 0;
  }


  /**
   * Accessor method
   * @return int[]
   */
  public int[] getDigitalInputs(){
    return digitalInputs;
  }


  /**
   * Accessory method
   * @return int[]
   */
  public int[] getAnalogInputs(){
    return analogInputs;
  }


   /**
   * Test method
   * reads
   */

  public void readTestDigByte() {

     Byte theByte = new Byte(readByte());
    int bVal = normalize(theByte.intValue());

    //initialize the temporary working quotient and the temporary working sum
    int currentSum = bVal;

    // This splits the byte into bits from high to low; for example, 0xA5 = 165 gives pins 7, 5, 2
    // and 0 set to 1.
    for (int i = 7; i >= 0; i--) {

      //calculate the current factor of 2^i
      int currentFactor = (int) Math.pow(2,i);
      //find the current quotient by dividing the current sum by the current factor
      int currentQuo = currentSum / currentFactor;
      //the remainder becomes the current sum for the next loop
      if (currentQuo == 1) {
        currentSum = currentSum - currentFactor;
      }
      //set the digital pin currently being considered to the current quotient
      digitalInputs[i] = currentQuo;
    }
  }

  /**
   * updateDigitalInputs
   */
  public void updateDigitalInputs(){

    write(digInByteStr);
    Byte theByte = new Byte(readByte());

    setDigitalBits(theByte);
  }

  /**
 * updateAnalogInputs
 */
public void updateAnalogInputs(){
  for (int i = 0; i < 8 ; i++) {
    write(anaInPinStr);
    write(i + "");
    Byte theByte = new Byte(readByte());
    int bVal = normalize(theByte.intValue());

    if (i < 4) {
      // Analog pins 0 to 3 are stored inverted, 255 - value, so a raw 10 becomes 245; pins 4 to 7
      // are stored raw.
      bVal = 255 - bVal;
    }

   analogInputs[i] = bVal;
  }

}

/**
 * updateAnalogInputsSlim : only reads analog pins 0 and 1 on each call
 * if analogReads % readAllInterval == 0, also reads analog pins 4 to 7
 */
public void updateAnalogInputsSlim() {
    for (int i = 0; i < 2 ; i++) {
        write(anaInPinStr);
        write(i + "");
        Byte theByte = new Byte(readByte());
        int bVal = normalize(theByte.intValue());

        bVal = 255 - bVal;

        analogInputs[i] = bVal;
    }

    // Pins 4 to 7 are refreshed only when the counter is a multiple of readAllInterval, which is
    // also true on the very first call (count 0). Pins 2 and 3 are never read here.
    if (analogReads % readAllInterval == 0) {
        for (int i = 4; i < 8; i++) {
            write(anaInPinStr);
            write(i + "");
            Byte theByte = new Byte(readByte());
            int bVal = normalize(theByte.intValue());

            analogInputs[i] = bVal;
        }

    }
    analogReads++;
}


  public void updateAllInputs(){
    // The reply is one digital byte followed by eight analog bytes, in the order requested, so the
    // command string and the array size of 9 must change together.
    write("RA0A1A2A3A4A5A6A7");

    Byte[] theBytes = new Byte[9];
    for (int i = 0; i < theBytes.length; i++){
      theBytes[i] = new Byte(readByte());
    }
    setDigitalBits(theBytes[0]);
    for (int i = 1; i < theBytes.length; i++){
      int bVal = normalize(theBytes[i].intValue());

      if (i < 5) {
        bVal = 255 - bVal;
      }
      analogInputs[i-1] = bVal;
    }
  }

  /**
 * updateAllInputsFast - grabs only pins A0, A1 and the digital byte, and
 * once per readAllInterval calls also pins A4-7, in order to speed up update.
 */

public void updateAllInputsFast(){

    // The full variant runs when the counter mod readAllInterval equals 1, which is the second
    // call, not the first.
    if((analogReads % readAllInterval) == 1) {

        write("RA0A1A4A5A6A7");
        Byte[] theBytes = new Byte[7];

        for (int i = 0; i < theBytes.length; i++){
            theBytes[i] = new Byte(readByte());
        }
        setDigitalBits(theBytes[0]);

        int bVal = 0;

        for (int i = 1; i < theBytes.length; i++){
            bVal = normalize(theBytes[i].intValue());

            if (i < 3) {
                bVal = 255 - bVal;
                analogInputs[i-1] = bVal;
            } else {
                // Reply bytes 3 to 6 hold pins A4 to A7, so index i+1 maps byte 3 to
                // analogInputs[4].
                analogInputs[i+1] = bVal;
            }
        }

    } else {
        write("RA0A1");
        Byte[] theBytes = new Byte[3];

        for (int i = 0; i < theBytes.length; i++){
            theBytes[i] = new Byte(readByte());
        }

        setDigitalBits(theBytes[0]);

        int bVal = 0;

        for (int i = 1; i < 3; i++) {
            bVal = normalize(theBytes[i].intValue());
            bVal = 255 - bVal; //reversing motor button
            analogInputs[i-1] = bVal;
        }
    }
    analogReads++;
}

/**
 *
 * @param theByte Byte
 */
  private void setDigitalBits(Byte theByte) {
    int bVal = normalize(theByte.intValue());

    //initialize the temporary working quotient and the temporary working sum
    int currentSum = bVal;

    for (int i = 7; i >= 0; i--) {

      //calculate the current factor of 2^i
      int currentFactor = (int) Math.pow(2,i);
      //find the current quotient by dividing the current sum by the current factor
      int currentQuo = currentSum / currentFactor;
      //the remainder becomes the current sum for the next loop
      if (currentQuo == 1) {
         currentSum = currentSum - currentFactor;
      }
      //set the digital pin currently being considered to the current quotient
      int pinVal = currentQuo;
      // Digital pins 0, 1 and 2 are stored inverted, while pins 3 to 7 are stored as read.
      if (i < 3){ //inverting pins 0, 1 and 2
        if (pinVal == 0) {
          pinVal = 1;
        } else {
          pinVal = 0;
        }
      }
      digitalInputs[i] = pinVal;
    }
  }


  /**
   * updates the indicated digital pin and returns the value
   * @param n int - the pin number
   * @return int - the value of the pin
   */
  public int getDigitalInputPin(int n){
    updateDigitalInputs();
    // n must be 0..7 or the array access throws; this refreshes all eight pins first.
    return digitalInputs[n];
  }

  /**
   * returns the value in digitalInputs[] given the index of n.  (Does not
   * make a call to update the value in digitalInputs[].
   * @param n int
   * @return int
   */
  public int getDigInputPinNU(int n){
    return digitalInputs[n];
  }

  /**
   * retrieves the value of a given digital pin n and returns it.
   * @param n int
   * @return int
   */
  public int getDigitalInputNum(int n) {
    write(digInPinStr);

    String writeStr = n + "";
    write(writeStr);

    // Unlike the bulk update, this returns the raw normalized byte with no inversion and leaves
    // digitalInputs unchanged.
    byte theVal = readByte();
    Byte myVal = new Byte(theVal);
    int result = normalize(myVal.intValue());
   return result;
  }


  /**
   * updates the indicated analog pin and returns the value
   * @param n int - the pin number
   * @return int - the value of the pin
   */

  public int getAnalogInputPin(int n){
    write(anaInPinStr);

    String writeStr = n + "";
    write(writeStr);

    Byte theVal = new Byte(readByte());
    int result = normalize(theVal.intValue());
    // Single-pin reads store the raw value, with no inversion even for pins 0 to 3, so the array
    // can mix conventions with the bulk updates.
    analogInputs[n] = result;
    return result;
  }
  /**
   * AnaInputPinNoUpdate - reads the value of an analog pin without storing
   * it in analogInputs[]
  */
  public int getAnaInputPinNU(int n) {
    write(anaInPinStr);

    String writeStr = n + "";
    write(writeStr);

    Byte theVal = new Byte(readByte());
    int result = normalize(theVal.intValue());
    return result;
  }

  /**
   * converts a two's complement byte value to an unsigned int
   * @param twosComp int
   * @return int
   */

  private int normalize(int twosComp) {
     int result = 0;
     if (twosComp >= 0) {
       result = twosComp;
     } else {
       // This maps a signed byte to 0..255; for example, -1 becomes 255 and -128 becomes 128.
       result = 256 + twosComp;
     }
     return result;
  }

  /**
   * returns the digital inputs in a string, separated by ", "
   * @return String
   */
  public String getDigitalInputsString() {
     String printMe = "";
     for (int i = 0; i < digitalInputs.length; i++) {
        if (i != digitalInputs.length - 1) {
          printMe = printMe + digitalInputs[i] + ", ";
          }
          else {
            printMe = printMe + digitalInputs[i];
          }
      }
     return printMe;
  }

  /**
   * returns the analog inputs in a string, separated by ", "
   * @return String
   */
  public String getAnalogInputsString(){
    String printMe = "";
    for (int i = 0; i < analogInputs.length; i++) {
      if (i != analogInputs.length - 1) {
        printMe = printMe + analogInputs[i] + ", ";
      }
      else {
        printMe = printMe + analogInputs[i];
      }
    }
    return printMe;
  }

  /**
   * prints out the current values of the digital inputs
   */
  public void printDigitalInputStates(){
    for (int i = 0; i < digitalInputs.length; i++){
      System.out.println("Pin# " + i + " = " + digitalInputs[i]);
    }
  }

  /**
   * prints out the current values of the analog pins
   */
  public void printAnalogInputStates(){
    for (int i = 0; i<analogInputs.length; i++){
      System.out.println("Pin# " + i + " = " + analogInputs[i]);
    }
  }

// TEST METHOD
/**
   * @param args String[]
*/
public static void main(String[] args) {

    // The test loop opens device 0 and times 10000 full updates in milliseconds, then exits the
    // VM.
    EzioDevice theDevice = new EzioDevice( 0 );

  int count = 0;
  double startTime = System.currentTimeMillis();

  while ( count < 10000) {

    count++;

    theDevice.updateAllInputs();

    String digIns = theDevice.getDigitalInputsString();
    String anaIns = theDevice.getAnalogInputsString();

    System.out.println("DIG = " + digIns + "  ANA = " + anaIns);
  }

   double endTime = System.currentTimeMillis();
   System.out.println("endtime - starttime = " + ( endTime - startTime ));
   System.exit( 0 );
 }
}
