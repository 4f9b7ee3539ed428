package zenvano;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import math.Matrix;

/**
 *  MicroscribeDevice : Microscribe microscribing arm 3D digitizer for the serial port
 */
public class MicroscribeDevice extends SerialPort {

	//	bauds
	public static final byte SET_BAUD_115200 = 0;
	public static final byte SET_BAUD_57600 = 1;
	public static final byte SET_BAUD_38400 = 16;	// MicroScribe
	public static final byte SET_BAUD_28800 = 2;
	public static final byte SET_BAUD_19200 = 17;
	public static final byte SET_BAUD_14400 = 3;
	public static final byte SET_BAUD_9600 = 18;	// DEFAULT
	
	//	Command repertoire
	//	Constants
	public static final char Command_CONFIG_MIN	= 0xC0;	//	minimum
	public static final char Command_GET_PARAMS	= 0xC0;	//	packet that contains arm parameters
	public static final char Command_GET_HOME_REF = 0xC1;	//	get potentiometer home references
	public static final char Command_HOME_POS = 0xC2;	//	get encoder home positions
	public static final char Command_SET_HOME = 0xC3;	//	set current position as home
	public static final char Command_SET_BAUD = 0xC4;	//	set new baud rate
	public static final char Command_END_SESSION = 0xC5;	//	re-lock the interface
	public static final char Command_GET_MAXES = 0xC6;	//	obtain maximum encoder/sensor values
	public static final char Command_SET_PARAMS = 0xC7;	//	send new arm parameters
	public static final char Command_GET_PROD_NAME = 0xC8;	//	read product name
	public static final char Command_GET_PROD_ID = 0xC9;	//	get product-specific serial number
	public static final char Command_GET_MODEL_NAME = 0xCA;
	public static final char Command_GET_SERNUM = 0xCB;	//	read sernum
	public static final char Command_GET_COMMENT = 0xCC;	//	read comment
	public static final char Command_GET_PRM_FORMAT = 0xCD;	//	read string descrbing format of arm parameter block
	public static final char Command_GET_VERSION = 0xCE;	//	read firmware version string
	public static final char Command_REPORT_MOTION	= 0xCF;	//	send current angle of waist plate to host if necessary, returns
	public static final char Command_SET_HOME_REF = 0xD0;	//	set/clear potentiometer home references
	public static final char Command_RESTORE_FACTORY = 0xD1;	//	restore original parameters at factory
	public static final char Command_INSERT_MARKER = 0xD2;	//	stick next status packet into queue (unless full) and notify
	public static final char Command_GET_EXT_PARAMS = 0xD3;	//	read extended length parameters (options above 16 bytes)

	// 	Reports
	//	Constants
	public static final char Command_PACKET_MARKER = 0x80;
	public static final char Command_CONFIG_BIT = 0x40;	//	if set then it is a configuration packet
	public static final char Command_TIMER_BIT = 0x20;	//	if set then timer is included
	public static final char Command_FUTURE_BIT = 0x10;	//	future expansion
	public static final char Command_ANALOG_BITS = 0x0C;	//	0x0C
	public static final char Command_ANALOG_HI_BIT = 0x08;	//	if set, then there are four analog values
	public static final char Command_ANALOG_LO_BIT = 0x04;	//	if set, then at least two analog values are present
	public static final char Command_ENCODER_BITS = 0x03;	//	0x03 (if any are set then there are encoders to report
	public static final char Command_ENCODER_HI_BIT = 0x02;	//	unit has seven axes
	public static final char Command_ENCODER_LO_BIT = 0x01;	//	unit has 6 axes

	//	String definitions
	/****
	*  Error Code Constants
		SUCCESS,					Function completed successfully
		CON_TIMED_OUT		,		Timed out waiting for reply
		CON_BAD_PACKET		,		Command reply packet improperly formatted 	
		CON_NO_PACKET_YET	,		Function incomplete; packet not yet ready
		CON_TRY_AGAIN		,		Function was unable to complete; try again
		CON_BAD_PORT_NUM	,		Specified COM port number out of range
		CON_NO_HCI			, 		Couldn't find a Human Computer Interface
		CON_CANT_BEGIN		,		Couldn't get session started
		CON_CANT_OPEN_PORT  ,		Couldn't access specified COM port
		CON_BAD_PASSWORD	,		Failed password challenge when trying to access config functions
		CON_BAD_VERSION		,		Firmware version number doesn't support this feature
		CON_BAD_FORMAT		 		Firmware included incompatible parameter block
	****/
	public static final String SUCCESS			= new String ("Success");
	public static final String NO_PACKET_YET	= new String ("Current packet not yet complete");
	public static final String TRY_AGAIN		= new String ("Try this HCI operation again");
	public static final String TIMED_OUT		= new String ("Timed out waiting for packet");
	public static final String BAD_PORT_NUM		= new String ("Port number out of range");
	public static final String BAD_PACKET		= new String ("Corrupted packet");
	public static final String NO_HCI			= new String ("Unable to find HCI");
	public static final String CANT_BEGIN		= new String ("Found HCI but can't begin session");
	public static final String CANT_OPEN_PORT	= new String ("Unable to open serial port");
	public static final String BAD_PASSWORD		= new String ("Password rejected during config command");
	public static final String BAD_VERSION		= new String ("Firmware version does not support this feature");
	public static final String BAD_FORMAT		= new String ("Unknown firmware parameter format");

	//  Unit Constants, Units in which the API can return measurements to user
	public static final String INCHES	= new String ("inches");
	public static final String MM		= new String ("mm");
	public static final String RADIANS	= new String ("radians");
	public static final String DEGREES	= new String ("degrees");
	public static final String XYZ_FIXED	= new String ("xyz fixed");
	public static final String ZYX_FIXED	= new String ("zyx fixed");
	public static final String YXZ_FIXED	= new String ("yxz fixed");
	public static final String ZYX_EULER	= new String ("zyx Euler");
	public static final String XYZ_EULER	= new String ("xyz Euler");
	public static final String ZXY_EULER	= new String ("zxy Euler");

	//	Low Level Serial Port Communication Variables
	int port_num;
	int baud_rate;
	float slow_timeout;
	float fast_timeout;

	//	packet information
	class Packet {
		boolean 	parsed;
		int			error;
		int			num_bytes_needed;
		char		cmd_byte;	// packet start byte
		char[]		data=new char[MAX_PACKET_SIZE];
		int			data_ptr;
	}

	//	arm state variables
	Packet  packet =new Packet();	// received packet
	int 	packets_expected;	// number of packets we expect to get

	//	analog and button state variables
	int		marker;			// marker
	int		marker_updated;		// "How many triggers since last received button update"
	public int buttons;		// buttons - true if pressed
	int[] button = new int[NUM_BUTTONS];

	//	timer
	long timer;			// timer tick variable

	//	analog state variables
	int[] analog  = new int[NUM_ANALOGS];
	int[] encoder = new int[NUM_ENCODERS];

	//	ranges and derived ranges of arm
	int[] button_supported = new int[NUM_BUTTONS];
	int max_timer;			// maximum counter value for timestamp counter
	int[] max_analog = new int[NUM_ANALOGS];		// the maximum values the analog channels can return
	int[] max_encoder = new int[NUM_ENCODERS];	// the maximum values the encoder channels can return
	int timer_updated;		// number of timer updates since last received
	int[] analog_updated  = new int[NUM_ANALOGS];		// number of analog senor updates since last received
	int[] encoder_updated = new int[NUM_ENCODERS];		// number of encoder updates since last received

	//	arm configuration parameters
	int[] home_pos = new int[NUM_ENCODERS];			// home position (encoders)
	int[] home_ref = new int[NUM_ENCODERS];			// home reference (analog sensors)
	char[] serial_number = new char[MAX_STRING_SIZE];	// serial number string
	char[] product_name  = new char[MAX_STRING_SIZE];	// product name string
	char[] product_id    = new char[MAX_STRING_SIZE];	// product id string
	char[] model_name    = new char[MAX_STRING_SIZE];	// model name string
	char[] comment 	     = new char[MAX_STRING_SIZE];	// comment string
	char[] param_format  = new char[MAX_STRING_SIZE];	// format string
	char[] version 	     = new char[MAX_STRING_SIZE];	// version string

	//	arm digitizing variables
	public static final int NUM_DOF = 6;
	public static final int QUICK_3DOF_POINTS = 4;
	public static final int STD_3DOF_POINTS = 4;
	public static final int NUM_TABLE_POS	= 4;
	public static final int PARAM_BLOCK_SIZE	= 40;
	public static final int EXT_PARAM_BLOCK_SIZE	= 10;
	public static final float PI = 3.1415926535897932384626433832795F;
	public static final int RIGHT_PEDAL = 1;
	public static final int LEFT_PEDAL = 2;
	public static final int BOTH_PEDALS = 3;

	byte[] param_block =new byte[PARAM_BLOCK_SIZE];	// device parameter block (read from device)
	int		p_block_size;	// size of standard param block
	byte[] 		ext_param_block =new byte[EXT_PARAM_BLOCK_SIZE]; // storage for the extended parameters
	int		ext_p_block_size; // size of extended parameter block
	
	//	used to display current digitized endpoint and the angle of the stylus in a spin panel
	float[]			JOINT_RADIANS_FACTOR = new float[NUM_DOF];
	float[]			JOINT_DEGREES_FACTOR = new float[NUM_DOF];
	public String	len_units;
	public String	ang_units;
	public String	ang_format;
	//	endpoint transformation matrix, compounded from the M matrices
	Matrix T = new Matrix(4,4);

	Matrix[] 	M = new Matrix[NUM_DOF];	// transform matrices between coordinate frames
	int		timer_report;		// boolean: if true, continuously report timer
	int 	anlg_reports;		// #analogs to continuously report
	int 	num_points;		// number of points taken thus far

	//	Local storage for arm calculations
	float[]			D = new float[NUM_DOF];
	float[]			A = new float[NUM_DOF];
	float[]			ALPHA = new float[NUM_DOF];
	float	BETA;

	float[] 		cs = new float[NUM_DOF];
	float[]		sn = new float[NUM_DOF];
	float[]		csALPHA = new float[NUM_DOF];
	float[]		snALPHA = new float[NUM_DOF];

	//Here are the results from the endpoint calculation

	public Point3f 	stylus_tip = new Point3f();	// xyz position of stylus tip (offset included)
	public Vector3f	stylus_dir = new Vector3f();	// roll,pitch,yaw angles of endpoint
	Point3f[]	endpoint = new Point3f[NUM_DOF];	// this holds the actual digitized points

	float[]			joint_rad = new float[NUM_DOF];	// joint angles in radians
	float[] 		joint_deg = new float[NUM_DOF];	// joint angles in degrees

	private String initializeSync_Poll = "IMMC";
	private String initializeSync_Response = "IMMC";
	private String beginSession_Poll = "BEGIN";
	private String beginSession_Response = "MSCR";
	
	/* wait time is in millisecond units, derived from the baud rate
	 * (see setDeviceDataWaitTimeFromBaudRate)
	*/

	private int mWaitTime = 0;

	// Serial port timeouts in msec
	private static final int TIMEOUT = 3000;
	private static final int MAXSYNCTRIES = 25;
	private static final int MAXRETRIES = 25;
	
	//
	// Known baud rates for the microscribe
	//

	public static final int  MICROSCRIBE_BAUD = 38400;
	public static final int MICROSCRIBE_BAUD_CMD = SET_BAUD_38400;
	public static final int MICROSCRIBE_DATABITS = 8;
	public static final int MICROSCRIBE_STOPBITS = 1;
	public static final int MICROSCRIBE_PARITY = 0;

	public boolean initOK=false;


	/*
	 * constructors: open the serial port device and start a session with the arm
	 *   (8 data bits, 1 stop bit, no parity; 38400 baud unless given)
	 */

	public MicroscribeDevice(String deviceName) {
		// Opens the port at 38400 baud, 8 data bits, 1 stop bit, no parity. The wait time must be
		// set before initialize() because the sync loop sleeps for that long after every poll.
		super(deviceName, MICROSCRIBE_BAUD, MICROSCRIBE_DATABITS, MICROSCRIBE_STOPBITS, MICROSCRIBE_PARITY);
		int baudrate = MICROSCRIBE_BAUD;
		setDeviceDataWaitTimeFromBaudRate(baudrate);
		//	connect to the arm
		initOK=initialize();
	}
	public MicroscribeDevice (int deviceNum) {
		super(deviceNum, MICROSCRIBE_BAUD, MICROSCRIBE_DATABITS, MICROSCRIBE_STOPBITS, MICROSCRIBE_PARITY);
		int baudrate = MICROSCRIBE_BAUD;
		setDeviceDataWaitTimeFromBaudRate(baudrate);
		//	connect to the arm
		initOK=initialize();
		}
	public MicroscribeDevice (int deviceNum, int baudrate) {
		// The caller's baud rate is used both for the port and for choosing the read wait time. It
		// must match the rate the arm is currently running at, or the sync poll never gets an
		// answer.
		super(deviceNum, baudrate, MICROSCRIBE_DATABITS, MICROSCRIBE_STOPBITS, MICROSCRIBE_PARITY);
		setDeviceDataWaitTimeFromBaudRate(baudrate);
		//	connect to the arm
		initOK=initialize();
		}

	public byte[] toBytes(byte a){
		byte[] bytes = new byte[1];
		bytes[0]=a;
		return (bytes);
	}
	public byte[] toBytes(char a){
		byte[] bytes = new byte[1];
		bytes[0]=(byte)a;
		return (bytes);
	}


	/**
	 * computes the number of msec for the parser to wait before timing out on
	 * read operations. This is based on the baud rate for device communication
	 */
	public void setDeviceDataWaitTimeFromBaudRate(int baudRate) {
		if(115200<=baudRate) { setDeviceDataWaitTime(10);}
		else if(38400<=baudRate) { setDeviceDataWaitTime(20);}
		else if(19200<=baudRate) {setDeviceDataWaitTime(50);}
		else {setDeviceDataWaitTime(100);}
		return;
	}

	public void setDeviceDataWaitTime(int time) {
		mWaitTime =time;
	}
	public int getDeviceDataWaitTime() { return mWaitTime;}

	public char readChar() {
		// The mask turns the signed byte into an unsigned value from 0 to 255, so command bytes of
		// 0x80 and above compare correctly with the char constants.
		byte b = readByte();
		return (char)(b & 0x00FF);
	}

	/*
		General Utility Functions
	*/

	/** sync with the device and begin a session; true if the device answered */
	public boolean initialize() {
		boolean debug = false;
		int waitTime = getDeviceDataWaitTime();
		int writeAttempts = 0;

		// Resets the packet state so the first build after connecting reads a fresh command byte
		// instead of continuing a stale one.
		hci_clear_packet();

		/** make sure you're talking to device**/
		String syncResponse;
		// Sends at most MAXSYNCTRIES (25) polls, sleeping one wait time after each. At 38400 baud,
		// a silent device costs about 25 × 20 ms = 0.5 s before giving up.
		do {
			write(initializeSync_Poll);
			writeAttempts++;
			waitTime(waitTime);
			syncResponse = read(initializeSync_Response.length());
			if (debug) System.out.println("sync response = " + syncResponse);
		} while (!syncResponse.equals(initializeSync_Response) && (writeAttempts < MAXSYNCTRIES));


		/** check if all is well **/
		if (writeAttempts >= MAXSYNCTRIES) {
			System.out.println("Could not open device");
			return false;}
		write(beginSession_Poll);
		waitTime(waitTime);
		String sessionResponse = read(beginSession_Response.length());
		if (debug) System.out.println("session response = " + sessionResponse);

		if (sessionResponse.equals(beginSession_Response))
		{ System.out.println("all is well for init"); return true;}
		else {
			return false;
		}
	}


	void hci_clear_packet() {
		packet.num_bytes_needed=0;
		packet.cmd_byte=0;
		packet.parsed=true;
		packet.error=0;
		packet.data_ptr=0;
		packets_expected=0; // assume we aren't currently expecting any configuration packets
	}

	/*
	 *  Generic Component Constants
	*/
	public static final int	MAX_PACKET_SIZE = 42;
	public static final int	NUM_ENCODERS = 7;
	public static final int	NUM_ANALOGS = 8;
	public static final int	NUM_BUTTONS = 7;

	public static final int	HCI_CHECK_FGND = 1;
	public static final int 	HCI_CHECK_BGND = 2;
	public static final int	HCI_CHECK_MOTION = 3;

	public static final int 	MAX_STRING_SIZE = 32;


	/****
	*  String functions
	*  Downloaded Strings Available
	*
	*  product name string
	*  product id string
	*  model name string
	*  serial number string
	*  comment string
	*  format string
	*  version string
	*****/

	/**
	* hci_get_strings()    Reads all of the above strings, stopping at the first failure
	* @return String SUCCESS or the first failure
	*/
	public String hci_get_strings() {
		String result;
		// get the product name string
		result=hci_string_cmd(Command_GET_PROD_NAME);
		// get product ID string
		if (result == SUCCESS) result = hci_string_cmd(Command_GET_PROD_ID);
		// get model name string
		if (result == SUCCESS) result = hci_string_cmd(Command_GET_MODEL_NAME);
		// get serial number string
		if (result == SUCCESS) result = hci_string_cmd(Command_GET_SERNUM);
		// get the comment string
		if (result == SUCCESS) result = hci_string_cmd(Command_GET_COMMENT);
		// get format string
		if (result == SUCCESS) result = hci_string_cmd(Command_GET_PRM_FORMAT);
		// get version string
		if (result == SUCCESS) result = hci_string_cmd(Command_GET_VERSION);

		else {
			System.out.println(result);
		}

		return result;
	}

	/**
	* hci_string_cmd()     Return string from device.
	* @param cmnd char for command string we want
	* @return String result.
	*/
	public String hci_string_cmd(char cmnd) {
		boolean debug=false;

		int waitTime = getDeviceDataWaitTime();

		int ch;
		int readAttempts=0;

		write(toBytes(cmnd));
		if(true==debug) System.out.println("response to command " + Integer.toHexString(cmnd));

		// skip PING or junk if necessary
		ch=readChar();
		// The arm echoes the command byte before the string. Any other byte seen first is
		// discarded.
		while ((ch!=cmnd) && (readAttempts<MAXRETRIES)) {
			readAttempts++;
			if(true==debug) {System.out.print(Integer.toHexString((byte)ch & 0x00ff) + " ");
				if((readAttempts % MAX_PACKET_SIZE)==0) System.out.println(); }
			ch=readChar();
		}

		if(ch != cmnd) {
			return TIMED_OUT;
		}
		else {
			String result;
			switch(cmnd) {
			case Command_GET_PROD_NAME :
				result = hci_read_string(product_name);
				break;
			case Command_GET_PROD_ID :
				result = hci_read_string(product_id);
				break;
			case Command_GET_MODEL_NAME :
				result = hci_read_string(model_name);
				break;
			case Command_GET_SERNUM :
				result = hci_read_string(serial_number);
				break;
			case Command_GET_COMMENT :
				result = hci_read_string(comment);
				break;
			case Command_GET_PRM_FORMAT :
				result = hci_read_string(param_format);
				break;
			case Command_GET_VERSION :
				result = hci_read_string(version);
				break;
			default:
				// Commands without a string field still report SUCCESS once their echo has been
				// seen.
				result = SUCCESS;
				break;
			}
			return result;
		}
	}

	/** hci_read_string() read string from device
	* @param str char[] array to hold the characters. Address is passed so the call can specify its own array
	* @return String SUCCESS once the terminating zero is read
	*
	*/
	public String hci_read_string(char[] str) {
		boolean debug=false;

		int ch;
		int readAttempts=0;
		int i=0;

		while (readAttempts<MAXRETRIES) {
			ch=readByte();
			if(-1==ch) readAttempts++; //bad or no char
			else {		// got a char
				if(i<str.length) str[i++]=(char)(ch & 0x00FF);
				if (ch==0) {
					if(true==debug) System.out.println("Read string = " + new String(str));
					return SUCCESS;
				}
			}

		}

		return TIMED_OUT;
	}
	/****
	*  General Status Packet Functions
	*  hci_get_maxes()      get maximum ranges of encoder, analog and timer
	*
	*****/

	/**
	* hci_get_maxes()      get maximum ranges of encoder, analog and timer
	* @return String result of waiting for the packet
	*/
	String hci_get_maxes() {
		hci_simple_cfg_cmd(Command_GET_MAXES);
		return (hci_wait_packet());
	}


	/**
	 * Builds a report-request command byte. The analog count maps as follows: 0 sets no bits, 1–2
	 * set the LO bit, 3–4 set the HI bit, and more than 4 set both. The encoder count maps as
	 * follows: 0 sets no bits, 1–5 set the LO bit, 6 sets both bits (0x03), and 7 sets the HI bit.
	 * For example, CMD_BYTE(0,0,6) = 0x03.
	 */
	public byte CMD_BYTE (int t, int anlg, int encd) {
		return (byte)(((t!=0) ? Command_TIMER_BIT : 0) |
			  ((anlg>4) ? Command_ANALOG_HI_BIT|Command_ANALOG_LO_BIT :
				(anlg>2) ? Command_ANALOG_HI_BIT : (anlg!=0) ? Command_ANALOG_LO_BIT : 0) |
			  ((encd>6) ? Command_ENCODER_HI_BIT :
				(encd>5) ? Command_ENCODER_BITS : (encd!=0) ? Command_ENCODER_LO_BIT : 0)); }

	/****
	*  General Request Functions
	*  hci_std_cmd()         general command for report packet
	*  hci_simple_cfg_cmd()  simple configuration commands:
	*     GET_PROD_NAME,GET_PROD_ID,GET_MODEL_NAME,GET_SERIAL_NUM
	*     GET_MAXES,END_SESSION
	*
	*****/

	/** hci_std_cmd() Send a Standard HCI command for report packet
	*
	* @param timer_flag Toggle, true if sending timer info
	* @param analog_reports 0 to NUM_ANALOGS, # of analog signals to return
	* @param encoder_reports either 0, NUM_ENCODERS -  1 or NUM_ENCODERS, #encoders to return
	* @return void nothing is done with any returns from serial port write
	*/
	void hci_std_cmd(int timer_flag, int analog_reports, int encoder_reports) {
		byte cmnd;
		cmnd=CMD_BYTE(timer_flag, analog_reports, encoder_reports);
		write(toBytes(cmnd)); // I'm throwing away the returns
		// The short wait is made only when nothing else is outstanding, so back-to-back requests
		// are not each delayed.
		if(packets_expected==0) hci_fast_timeout();
		packets_expected++;
	}

	/** hci_simple_cfg_cmd() Send a simple configuration command to the HCI
	*
	* @param cmnd command byte to send
	* @return void return value ignored, just sends command without any checking for packet return
	*/
	void hci_simple_cfg_cmd(char cmnd){
		write(toBytes(cmnd));

		if(packets_expected==0) hci_fast_timeout();
		packets_expected++;
	}

	/** hci_wait_packet()
	*  hci_wait_packet()    wait up to a timeout for a packet to be received
	*  Only call after one or more requests for report or config packets have
	*  been sent.
	*
	* @return String success or failure
	*/
	String hci_wait_packet() {
		String result;
		int retries=0;

		hci_fast_timeout();

		while(((result=hci_check_packet(HCI_CHECK_FGND)) == NO_PACKET_YET) && (retries++ < MAXRETRIES)) hci_slow_timeout();
		// retries goes up by 1 here each time through loop

		if(retries >= MAXRETRIES) {
			return TIMED_OUT;
		}
		else {
			return result;
		}
	}

	/** hci_check_packet()
	*  hci_check_packet()   check the receive queue for a packet
	*
	* @param checkType HCI_CHECK_FGND or HCI_CHECK_BGND
	* @return String success or failure
	*/
	String hci_check_packet(int checkType) {
		String result;

		if((result=hci_build_packet(checkType)) == SUCCESS) {
			if((result=hci_parse_packet()) == SUCCESS) return SUCCESS;
			else {
				System.out.println(result);
				return(result);
			}
		}
		else if (result == TIMED_OUT) { //got a timeout, maybe a packet was corrupted
			System.out.println(result);
			return TIMED_OUT;
		}
		else return NO_PACKET_YET;
	}
	/**
	* changeBaud() sends the new baud rate to the device and ends the session
	* @param baudrate the desired baud rate; unknown rates fall back to 9600
	*/
	public void changeBaud(int baudrate) {
		int waitTime = getDeviceDataWaitTime();
		byte cmdVal=0;
		switch(baudrate){
			case 115200:
				cmdVal=SET_BAUD_115200;
				break;
			case 57600:
				cmdVal=SET_BAUD_57600;
				break;
			case 38400:
				cmdVal=SET_BAUD_38400;
				break;
			case 28800:
				cmdVal=SET_BAUD_28800;
				break;
			case 14400:
				cmdVal=SET_BAUD_14400;
				break;
			case 9600:	// DEFAULT
				cmdVal=SET_BAUD_9600;
				break;
			default:
				cmdVal=SET_BAUD_9600;
				System.out.println("setting baud to default speed 9600.");
		}
		// The command byte and the rate byte are sent separately, with a wait after each.
		write(toBytes(Command_SET_BAUD));
		waitTime(waitTime);
		write(toBytes(cmdVal));
		waitTime(waitTime);
		endSession();
	}

	/** hci_fast_timeout()
	*
	* wait for one device data wait time (msec)
	*
	*/
	public void hci_fast_timeout() {
		int waitTime = getDeviceDataWaitTime();
		waitTime(waitTime);
		return;
	}

	/** hci_slow_timeout()
	*
	* wait for ten times the device data wait time (msec)
	*
	*/
	public void hci_slow_timeout() {
		// For example, at 38400 baud this waits 20 ms × 10 = 200 ms.
		int waitTime = getDeviceDataWaitTime()*10;
		waitTime(waitTime);
		return;
	}

	/**
	* endSession() tells the Microscribe we want to close the port
	* and then closes the serial port
	*/
	public void endSession(){
		int waitTime = getDeviceDataWaitTime();
		write(toBytes(Command_END_SESSION));
		waitTime(waitTime);
		close(); // in serial port base
		waitTime(waitTime);
	}

	/**
	* dumpInput() simple byte-level routine that dumps all input to console
	* @param numBytes number of bytes to read from input stream
	* This routine is indended for debugging low level serial port interaction
	*/
	public void dumpInput(int numBytes) {
		int waitTime = getDeviceDataWaitTime();
		int readAttempts=0;
		byte ch;
		while (readAttempts<numBytes){
			ch=readByte();
			readAttempts++;
			System.out.print(ch+ " ");
			if((readAttempts % MAX_PACKET_SIZE)==0) System.out.println();
		}

	}
	/** hci_build_packet() parse the packet from serial port data
	*
	* Build the packet in the packet field.
	*
	* @param checkType HCI_CHECK_FGND reads the rest of the packet at once, otherwise byte by byte
	* @return String success or failure
	*/
	public String hci_build_packet(int checkType) {
		boolean debug = false;
		char ch;
		byte b;
		byte[] pktWords;
		if (packet.parsed) {
			if ((b=readByte())==-1)
				return NO_PACKET_YET; // no packet ready
			ch=(char)(b & 0x00FF);
			packet.cmd_byte=ch;
			// Any byte below 0x80 cannot start a packet. The packet is flagged as corrupted rather
			// than waited on, so the parser reports BAD_PACKET and the next call starts again from
			// a new command byte.
			if(ch < Command_PACKET_MARKER) {
				System.out.println("Packet ERROR!");
				packet.error=1; //corrupted packet
				return SUCCESS; //packet parsed, so we won't return until we sync
			}
			packet.parsed=false;
			packet.error=0; // assume this packet is ok
			packet.data_ptr=0;
			// For config commands whose length is not fixed, packet_size returns -1.
			// hci_parse_packet then treats the packet as BAD_PACKET.
			packet.num_bytes_needed=packet_size((int)ch);
			if(debug) System.out.println("expecting packet of size " + packet.num_bytes_needed);
			packets_expected--;
			if(checkType==HCI_CHECK_BGND) hci_fast_timeout();
		}
		if((!packet.parsed) && (packet.num_bytes_needed>0)) {

				// this app can only receive from one serial port at a time so this is fine
				if(checkType!=HCI_CHECK_FGND) {
					while((b=readByte())!=-1) {
						ch=(char)(b & 0x00FF);
						if(debug) {System.out.print(Integer.toHexString(ch)+ " ");
							if(((packet.data_ptr+1) % 40)==0) System.out.println(); }
						packet.data[packet.data_ptr++]=ch;
						if((--packet.num_bytes_needed)==0) break;
					}
					if(packet.num_bytes_needed>0)
						if (checkType==HCI_CHECK_BGND)
							return TIMED_OUT;
						else return NO_PACKET_YET;
					return SUCCESS;
				}
			else { // foreground, read all of packet at once if possible
				// A foreground read asks for the whole remainder at once, with a 100 ms limit.
				// num_bytes_needed is then cleared regardless of how many bytes came back.
				pktWords = readBytes(packet.num_bytes_needed, 100L);
				for(int i=0; i<pktWords.length; i++){
					//pktWords is in unit byte and packet is in unit char
					packet.data[packet.data_ptr++] = (char)(pktWords[i]& 0x00ff);
					if(true==debug){
						System.out.print(Integer.toHexString(packet.data[packet.data_ptr-1]) + " ");
						if((packet.data_ptr % 40)==0) System.out.println();
					}
				}
				packet.num_bytes_needed = 0;

				if(packet.num_bytes_needed == 0) {
					if(debug) System.out.println();
					return SUCCESS; // packet built

				}
				else return TIMED_OUT;

			}
		}
		return SUCCESS;
	}

	/**
	* packet_size(cmd) Return size of packet with byte cmd
	*
	* @param cmd char command byte
	* @return int based on the size of the packet, -1 if it can't be told yet
	*/
	private int packet_size(int cmd) {
		int size = 1;		// the button byte

		if(cmd < Command_CONFIG_MIN) {
			if((cmd & Command_TIMER_BIT) != 0)  size += 2;
			if((cmd & Command_ANALOG_BITS) == Command_ANALOG_LO_BIT) size += 3;
			else if((cmd & Command_ANALOG_BITS) == Command_ANALOG_HI_BIT) size += 5;
			else if((cmd & Command_ANALOG_BITS) == Command_ANALOG_BITS) size += 9;
			if((cmd & Command_ENCODER_BITS) == Command_ENCODER_LO_BIT) size += 10;
			else if((cmd & Command_ENCODER_BITS) == Command_ENCODER_HI_BIT) size += 14;
			else if((cmd & Command_ENCODER_BITS) == Command_ENCODER_BITS) size += 12;
		}

		else {
			switch(cmd) {
				case Command_GET_PARAMS :
				case Command_SET_HOME :
				case Command_SET_PARAMS :
				case Command_GET_PROD_NAME :
				case Command_GET_PROD_ID :
				case Command_GET_MODEL_NAME :
				case Command_GET_SERNUM :
				case Command_GET_COMMENT :
				case Command_GET_PRM_FORMAT :
				case Command_GET_VERSION :
				case Command_SET_HOME_REF :
				case Command_RESTORE_FACTORY :
				case Command_GET_EXT_PARAMS :
					size = -1;	// can't tell yet
					break;
				case Command_GET_HOME_REF :
					size = 12;
					break;
				case Command_HOME_POS :
				case Command_END_SESSION :
				case Command_REPORT_MOTION :
					size = 0;
					break;
				case Command_SET_BAUD :
				case Command_INSERT_MARKER :
					size = 1;
					break;
				case Command_GET_MAXES :
					size = 24;
					break;
			}
		}

		return(size);

	}

	/** hci_invalidate_fields() Since fields may get parsed somewhere else
	*
	*/
	void hci_invalidate_fields() {
		timer_updated = 0;
		analog_updated[0] = 0;
		analog_updated[1] = 0;
		analog_updated[2] = 0;
		analog_updated[3] = 0;
		analog_updated[4] = 0;
		analog_updated[5] = 0;
		analog_updated[6] = 0;
		analog_updated[7] = 0;
		encoder_updated[0] = 0;
		encoder_updated[1] = 0;
		encoder_updated[2] = 0;
		encoder_updated[3] = 0;
		encoder_updated[4] = 0;
		encoder_updated[5] = 0;
		encoder_updated[6] = 0;
		marker_updated = 0;
	}

	/** hci_parse_packet()
	*  Parse the packet in the packet field and write its data to the global data
	*  buffers. If the packet is bad, this routine just marks it as parsed, so it can be deleted.
	*
	* @return String either SUCCESS or Failure value
	*/
	String hci_parse_packet() {

		int cmd;
		String result;
		boolean debug = false;

		cmd = 0xff & packet.cmd_byte;
		// first handle the case of an incomplete or corrupted packet

		result=SUCCESS;

		if(packet.num_bytes_needed!=0) { // packet is not complete yet
			if(packet.num_bytes_needed < 0) { result=BAD_PACKET; packet.parsed=true; }
			else return NO_PACKET_YET;
		}

		if(packet.error!=0) {
			result=BAD_PACKET;
			System.out.println(result);
		}

		if(result==SUCCESS) {
			//packet complete and no error, go ahead and parse
			if(debug)
			{
				System.out.println("Parsing successful command packet id 0x" + Integer.toHexString(cmd) + " packet data follows :");
				for(int i=0; i<packet.data_ptr; i++)
				{
					System.out.print(Integer.toHexString(packet.data[i]) + " ");
					if(((i+1) % 40)==0) System.out.println();
				}
			}
			hci_invalidate_fields();

			// initially all fields are marked as not updated
			int dp = 0;	// offset into packet array for parsing
			int p  = 0;	// offset into parameter array for writing
			int q  = 0;	// offset into updated array for writing
			int bits;	// extracted data bits
			int temp;

			// REPORT PACKETS //
			if(cmd < Command_CONFIG_MIN) {		// timer, analog, encoder report
				if(debug) System.out.println("CONFIG_MIN (read encoders and analog inputs) packet being parsed.... ");
				// Bit i of the button byte goes to button[i] in its masked position. For example,
				// the value for button 2 is 4, not 1.
				bits = packet.data[dp++];   // parse list of button bits into buttons bit-array
				buttons=bits;
				for (int i=0; i < NUM_BUTTONS; i++)  button[i] = (bits & (0x01<<i));

				if((cmd & Command_TIMER_BIT) != 0) {
					// The timer arrives as two 7-bit bytes. For example, 0x03 then 0x05 gives 3 ×
					// 128 + 5 = 389.
					temp = packet.data[dp++] << 7;
					temp += packet.data[dp++];
					timer = temp; // parse timer counter
					timer_updated = 1;
				}
				// The two analog bits give the number of pairs: 1, 2 or 3 (3 means all four
				// pairs). Each value byte holds the upper 7 bits, so it is shifted left by 1.
				bits = (cmd & Command_ANALOG_BITS) >> 2;
				if(bits-- != 0) { // bits counts the analog pairs still to read
					if(true==debug) System.out.println("analog bits parsed");
					p=0; q=0;
					analog[p++] = packet.data[dp++] << 1; analog[p++] = packet.data[dp++] << 1;		// both analog
					analog_updated[q++] = 1; analog_updated[q++] = 1;
					if(bits-- != 0) {
						analog[p++] = packet.data[dp++] << 1; analog[p++] = packet.data[dp++] << 1;		// both analog
						analog_updated[q++] = 1; analog_updated[q++] = 1;
						if(bits-- != 0) {
							analog[p++] = packet.data[dp++] << 1; analog[p++] = packet.data[dp++] << 1;	// all four analog
							analog[p++] = packet.data[dp++] << 1; analog[p++] = packet.data[dp++] << 1;
							analog_updated[q++] = 1; analog_updated[q++] = 1;
							analog_updated[q++] = 1; analog_updated[q++] = 1;
						}
					}

					// the low bit of each analog value comes in a separate byte
					// after all analog values have been read
					p=0;	// reset analog index pointer so we can just |= them

					// The trailing byte holds one low bit per channel, starting at 0x40 for
					// channel 0. Only seven channels get a low bit here.
					analog[p++] |= (packet.data[dp] & 0x40) != 0 ? 1 : 0;
					analog[p++] |= (packet.data[dp] & 0x20) != 0 ? 1 : 0;
					analog[p++] |= (packet.data[dp] & 0x10) != 0 ? 1 : 0;
					analog[p++] |= (packet.data[dp] & 0x08) != 0 ? 1 : 0;
					analog[p++] |= (packet.data[dp] & 0x04) != 0 ? 1 : 0;
					analog[p++] |= (packet.data[dp] & 0x02) != 0 ? 1 : 0;
					analog[p++] |= (packet.data[dp] & 0x01) != 0 ? 1 : 0;
					dp++;

				}
				bits = cmd & Command_ENCODER_BITS;
				if(bits != 0)
				{
					if(debug) System.out.println("encoder bits parsed");
					p=0;q=0;
					// parse the first five encoders
					// 1st
					encoder[p]  = packet.data[dp++] << 7; encoder[p++] += (packet.data[dp++]);
					// 2nd
					encoder[p]  = packet.data[dp++] << 7; encoder[p++] += (packet.data[dp++]);
					// 3rd
					encoder[p]  = packet.data[dp++] << 7; encoder[p++] += (packet.data[dp++]);
					// 4th
					encoder[p]  = packet.data[dp++] << 7; encoder[p++] += (packet.data[dp++]);
					// 5th
					encoder[p]  = packet.data[dp++] << 7; encoder[p++] += (packet.data[dp++]);
					encoder_updated[q++] = 1; encoder_updated[q++] = 1;
					encoder_updated[q++] = 1; encoder_updated[q++] = 1; encoder_updated[q++] = 1;
					// The HI bit means at least six axes. Seven axes are present only when the HI
					// bit is set without the LO bit, which matches CMD_BYTE's encoding.
					if((bits & Command_ENCODER_HI_BIT) != 0)			// 6th axis
					{
						encoder[p]  = packet.data[dp++] << 7; encoder[p++] += (packet.data[dp++]);
						encoder_updated[q++] = 1;
						if(bits == Command_ENCODER_HI_BIT) 		// 7th axis
						{
							encoder[p]  = packet.data[dp++] << 7; encoder[p++] += (packet.data[dp++]);
							encoder_updated[q++] = 1;
						}
					}

				}
			}

			else result = hci_parse_cfg_packet(); // parse all the larger packets

			// mark as parsed, so it can be deleted
			packet.parsed = true;
		}
		return(result);
	}
	/** hci_parse_cfg_packet()
	*  Sub-function to handle parsing configuration packets coming from hci_parse packet
	*
	* @return String SUCCESS, or BAD_PACKET for unhandled packets
	*/
	String hci_parse_cfg_packet() {
		int p;		// parameter index for writing analog,encoder values to data arrays
		int dp;		// packet index for reading data bytes from packet array
		boolean debug = false;
		String result;

		result = SUCCESS;
		p = 0;
		dp = 0;

		switch(packet.cmd_byte)
		{
			case Command_GET_MAXES:
				// parse the button_supported[] entries: one bit per button
				if(debug) System.out.println("GET_MAXES packet being parsed.... ");

				// Each flag keeps the bit in its own position (0x01 … 0x40), so a supported button
				// reads as nonzero, not as 1.
				button_supported[p++] = packet.data[dp] & 0x01;
				button_supported[p++] = packet.data[dp] & 0x02;
				button_supported[p++] = packet.data[dp] & 0x04;
				button_supported[p++] = packet.data[dp] & 0x08;
				button_supported[p++] = packet.data[dp] & 0x10;
				button_supported[p++] = packet.data[dp] & 0x20;
				button_supported[p++] = packet.data[dp++] & 0x40;

				// parse timer
				max_timer  = packet.data[dp++] << 8; max_timer  |= packet.data[dp++]; // max_duration count for timer
				// parse analog channel maximum values
				p=0;
				// Analog maximums follow the report layout: 7 upper bits per byte, plus one shared
				// byte of low bits.
				max_analog[p++] = packet.data[dp++];	// max analog input
				max_analog[p++] = packet.data[dp++];	// max analog input
				max_analog[p++] = packet.data[dp++];
				max_analog[p++] = packet.data[dp++];
				max_analog[p++] = packet.data[dp++];
				max_analog[p++] = packet.data[dp++];
				max_analog[p++] = packet.data[dp++];
				max_analog[p++] = packet.data[dp++];
				// low bits of the analog maximums
				p = 0;
				max_analog[p++] |= (packet.data[dp] & 0x40) != 0 ? 1 : 0;
				max_analog[p++] |= (packet.data[dp] & 0x20) != 0 ? 1 : 0;
				max_analog[p++] |= (packet.data[dp] & 0x10) != 0 ? 1 : 0;
				max_analog[p++] |= (packet.data[dp] & 0x08) != 0 ? 1 : 0;
				max_analog[p++] |= (packet.data[dp] & 0x04) != 0 ? 1 : 0;
				max_analog[p++] |= (packet.data[dp] & 0x02) != 0 ? 1 : 0;
				max_analog[p++] |= (packet.data[dp++] & 0x01) != 0 ? 1 : 0;
				// parse the maximum values of the encoders
				p = 0;
				max_encoder[p]  = packet.data[dp++] << 8; max_encoder[p++] += packet.data[dp++];
				max_encoder[p]  = packet.data[dp++] << 8; max_encoder[p++] += packet.data[dp++];
				max_encoder[p]  = packet.data[dp++] << 8; max_encoder[p++] += packet.data[dp++];
				max_encoder[p]  = packet.data[dp++] << 8; max_encoder[p++] += packet.data[dp++];
				max_encoder[p]  = packet.data[dp++] << 8; max_encoder[p++] += packet.data[dp++];
				max_encoder[p]  = packet.data[dp++] << 8; max_encoder[p++] += packet.data[dp++];
				max_encoder[p]  = packet.data[dp++] << 8; max_encoder[p++] += packet.data[dp++];
				break;

			case Command_GET_HOME_REF:
				if(debug) System.out.println("GET_HOME_REF packet being parsed.... ");
				home_ref[p]  = packet.data[dp++] << 8; home_ref[p++] += packet.data[dp++]; //home pot value
				home_ref[p]  = packet.data[dp++] << 8; home_ref[p++] += packet.data[dp++];	// home pot value
				home_ref[p]  = packet.data[dp++] << 8; home_ref[p++] += packet.data[dp++];	// home pot value
				home_ref[p]  = packet.data[dp++] << 8; home_ref[p++] += packet.data[dp++];	// home pot value
				home_ref[p]  = packet.data[dp++] << 8; home_ref[p++] += packet.data[dp++];	// home pot value
				home_ref[p]  = packet.data[dp++] << 8; home_ref[p++] += packet.data[dp++];	// home pot value
				home_ref[p]  = packet.data[dp++] << 8; home_ref[p++] += packet.data[dp++]; // home pot value
				break;

			case Command_HOME_POS:
			case Command_REPORT_MOTION:
				// these packets are ignored
				break;
			case Command_INSERT_MARKER:
				if(debug) System.out.println("INSERT_MARKER packet being parsed.... ");
				marker = packet.data[dp];
				marker_updated = 1;
				break;

			/** GET_PARAMS is handled by hci_get_params() **/

			default: result = BAD_PACKET;
		}


		return(result);
	}
	/** hci_read_block() Read a block of bytes one byte at a time
	* @param block array receiving the bytes
	* @param num_bytes number of bytes to read, negative if the first byte gives the count
	* @return String success or failure
	*/
	String hci_read_block(byte[] block, int num_bytes) {
		boolean debug=false;
		char ch;
		int count = num_bytes;
		num_bytes=0;
		int ptr, retries;

		for(ptr=0, retries=0; retries<MAXRETRIES;) {
			if(count>=0) {
				// readBytes tells a missing byte from a 0xFF byte, which may be part of the block.
				byte[] got=readBytes(1, 100L);
				if(got.length==0) retries++;
				else
				{
					ch=(char)(got[0] & 0x00FF);
					if(debug) {System.out.print(Integer.toHexString(ch)+ " ");
						if((num_bytes % 40)==0) System.out.println(); }
					retries = 0;
					block[ptr++]=(byte)ch;
					num_bytes++;
					if((--count)==0) return SUCCESS;
				}
			}
			else count=readChar(); // length byte precedes the block
		}
		return TIMED_OUT;	// timed out
	}
	/** hci_get_params() read current device parameter block
	*
	* @param block contains the byte block of parameters
	* @param block_size ignored; the length is read from the device
	* @return String the result of calling hci_read_block which will be SUCCESS if success, otherwise timed out
	*/
	String hci_get_params(byte[] block, int block_size) {
		boolean debug=false;
		char ch;
		int retries=0;

		// write the command byte
		write(toBytes(Command_GET_PARAMS));

		hci_fast_timeout();
		if(true==debug) System.out.println("response to command " + Integer.toHexString(Command_GET_PARAMS));
		// skip PING or junk if necessary
		while((ch=readChar()) != Command_GET_PARAMS && retries<MAXRETRIES) {
			retries++;
			if(debug) {System.out.print(Integer.toHexString(ch) + " ");
				if( (retries % 50) == 0) System.out.println(); }
			hci_slow_timeout();
		}
		if (ch != Command_GET_PARAMS) {
			System.out.println(TIMED_OUT);
			return TIMED_OUT;
		}
		else {
			// Passing -1 makes hci_read_block take the first byte as the length. The block must be
			// large enough for that length; param_block holds PARAM_BLOCK_SIZE (40) bytes.
			block_size=-1;	// length comes from the device
			return hci_read_block(block, block_size);
		}
	}
	/** hci_get_ext_params() read current device extended parameter block
	 *
	* @param block contains the byte block of extended parameters
	* @param block_size ignored; the length is read from the device
	* @return String the result of calling hci_read_block which will be SUCCESS if success, otherwise timed out
	*/
	String hci_get_ext_params(byte[] block, int block_size) {
		char ch;
		int retries=0;

		// write the command byte
		write(toBytes(Command_GET_EXT_PARAMS));

		hci_fast_timeout();

		// skip PING or junk if necessary
		while((ch=readChar()) != Command_GET_EXT_PARAMS && retries<MAXRETRIES) {
			retries++;
			hci_fast_timeout();
		}

		if (ch != Command_GET_EXT_PARAMS) {
			System.out.println(TIMED_OUT);
			return TIMED_OUT;
		}

		else
		{
			block_size=-1;	// length comes from the device
			// ext_param_block holds EXT_PARAM_BLOCK_SIZE (10) bytes, so the device's length byte
			// must not exceed that.
			return hci_read_block(block, block_size);
		}
	}


	/*
		Arm Communication Functions
			arm_convert_params() - convert downloaded parameters to floating point values
			arm_convert_ext_params() - same function for the extended parameter returns
			arm_get_constants() - all of the above

			arm_init() - initializes arm parameters to defaults
			arm_stylus_6DOF_bckg() - sends digitization request as a background operation
			arm_check_bckg() - main routine to call while waiting for digitization request to return
	*/
	/**
	* arm_convert_params() converts params to floating point.
	* @return String SUCCESS if the format is known, otherwise BAD_FORMAT
	*/
	String arm_convert_params() {
		boolean converted=false;
		// call the conversion for the known format, otherwise return BAD_FORMAT
		String formatStr = new String(param_format);
		System.out.println(formatStr);
		if(formatStr.indexOf(new String("Format DH0.5")) != -1)
			converted = arm_params_DH0_5();

		if(converted) arm_calc_params();

		return (converted) ? SUCCESS : BAD_FORMAT;
	}

	// This converts the parameters found in the param_block.
	// The parameters are converted to floating point
	// units and stored in the arrays ALPHA, D, A.
	boolean arm_params_DH0_5() {
		int i;
		int temp;
		float len_factor;
		boolean debug = false;

		len_factor = (len_units == INCHES) ? 1.0f : 25.4f;

		if(debug) {
			for(i=0; i<35; i++) {
				if(i%2==0)System.out.println(param_block[i]);
				else System.out.println(param_block[i]& 0x00ff);}
		}

		// The high byte is a signed Java byte, so each 16-bit value is signed. Angles scale so
		// that 32768 corresponds to PI. For example, 16384 gives PI/2, and -16384 gives -PI/2.
		temp  = param_block[0]  << 8;	temp += (param_block[1]& 0x00ff); ALPHA[0] = temp / 32768.0f * PI;
		temp  = param_block[2]  << 8;	temp += (param_block[3]& 0x00ff); ALPHA[1] = temp / 32768.0f * PI;
		temp  = param_block[4]  << 8;	temp += (param_block[5]& 0x00ff); ALPHA[2] = temp / 32768.0f * PI;
		temp  = param_block[6]  << 8;	temp += (param_block[7]& 0x00ff); ALPHA[3] = temp / 32768.0f * PI;
		temp  = param_block[8]  << 8;	temp += (param_block[9]& 0x00ff); ALPHA[4] = temp / 32768.0f * PI;
		temp  = param_block[10] << 8;	temp += (param_block[11]& 0x00ff); ALPHA[5] = temp / 32768.0f * PI;

		// Lengths are stored in thousandths of an inch. For example, 1500 gives 1.5 in, or 38.1 mm
		// when the length unit is not inches.
		temp  = param_block[12] << 8;	temp += (param_block[13]& 0x00ff); A[0] = temp / 1000.0f * len_factor;
		temp  = param_block[14] << 8;	temp += (param_block[15]& 0x00ff); A[1] = temp / 1000.0f * len_factor;
		temp  = param_block[16] << 8;	temp += (param_block[17]& 0x00ff); A[2] = temp / 1000.0f * len_factor;
		temp  = param_block[18] << 8;	temp += (param_block[19]& 0x00ff); A[3] = temp / 1000.0f * len_factor;
		temp  = param_block[20] << 8;	temp += (param_block[21]& 0x00ff); A[4] = temp / 1000.0f * len_factor;
		temp  = param_block[22] << 8;	temp += (param_block[23]& 0x00ff); A[5] = temp / 1000.0f * len_factor;

		temp  = param_block[24] << 8;	temp += (param_block[25]& 0x00ff); D[0] = temp / 1000.0f * len_factor;
		temp  = param_block[26] << 8;	temp += (param_block[27]& 0x00ff); D[1] = temp / 1000.0f * len_factor;
		temp  = param_block[28] << 8;	temp += (param_block[29]& 0x00ff); D[2] = temp / 1000.0f * len_factor;
		temp  = param_block[30] << 8;	temp += (param_block[31]& 0x00ff); D[3] = temp / 1000.0f * len_factor;
		temp  = param_block[32] << 8;	temp += (param_block[33]& 0x00ff); D[4] = temp / 1000.0f * len_factor;
		temp  = param_block[34] << 8;	temp += (param_block[35]& 0x00ff); D[5] = temp / 1000.0f * len_factor;

		return true;
	}

	/**
	 * The ALPHA sines and cosines are fixed per arm, so they are computed once here rather than
	 * for every reading in arm_calc_M.
	 */
	void arm_calc_params() {  // precompute the ALPHA trig values outside the 3D loop

		int dof;
		System.out.println("HERE!");
		for (dof = 0; dof < NUM_DOF; dof++) {
			csALPHA[dof] = (float)Math.cos(ALPHA[dof]);
			snALPHA[dof] = (float)Math.sin(ALPHA[dof]);
		}
	}
	/**
	* arm_convert_ext_params() This Arm function converts the extended parameters to floating point.
	* This code simply activates one additional axis.
	* @return String always SUCCESS
	*/
	String arm_convert_ext_params() {

		int temp;

		// only the additional axis is parameterized

		temp  = ext_param_block[0] << 8; temp += (ext_param_block[1]& 0x00ff); BETA = temp / 32768.0f * PI;

		return SUCCESS;
	}
	/**
	* arm_get_constants()  This Arm function reads all of the parameters from the arm that do not change and are
	* read only once at the start of a program. These include the scaling constants A,D,ALPHA and the
	* conversion between encoder steps and radian/degrees. The guts of this function are in hci_xxx and arm_convert_xxx
	*/
	public String arm_get_constants(){
		boolean debug = false;
		String result = new String("");

		// get the strings
		result = hci_get_strings();
		if(debug) System.out.println("hci_get_strings() " + result);

		// get the maximum values for encoders and buttons
		if(result == SUCCESS)
		{
			result=hci_get_maxes();
		}

		if(debug) System.out.println("hci_get_maxes() " + result);


		// get arm parameters
		if(result == SUCCESS) result = hci_get_params(param_block, p_block_size);


		if(debug) System.out.println("hci_get_params() " + result);

		// get extended arm parameters, if the comment string names Beta
		if((result == SUCCESS) && (new String(comment).indexOf(new String("Beta"))!=-1)) {
			result = hci_get_ext_params(ext_param_block, ext_p_block_size);
			if(debug) System.out.println("hci_get_ext_params() " + result);
		}

		// convert arm parameters into useful floating point format
		if(result == SUCCESS) result = arm_convert_params();
		if(debug) System.out.println("arm_convert_params() " + result);

		// convert extended arm parameters into useful floating point format
		if( (result == SUCCESS) && (new String(comment).indexOf(new String("Beta"))!=-1)) {
			result = arm_convert_ext_params();
			if(debug) System.out.println("arm_convert_ext_params() "+ result);
		}

		// factors converting encoder steps to radians or degrees
		if(result == SUCCESS)
		{
			// this code assumes that there are no holes in the encoder ranges
			JOINT_RADIANS_FACTOR[0] = 2.0f * PI / (max_encoder[0] + 1);
			JOINT_RADIANS_FACTOR[1] = 2.0f * PI / (max_encoder[1] + 1);
			JOINT_RADIANS_FACTOR[2] = 2.0f * PI / (max_encoder[2] + 1);
			JOINT_RADIANS_FACTOR[3] = 2.0f * PI / (max_encoder[3] + 1);
			JOINT_RADIANS_FACTOR[4] = 2.0f * PI / (max_encoder[4] + 1);
			JOINT_RADIANS_FACTOR[5] = 2.0f * PI / (max_encoder[5] + 1);

			JOINT_DEGREES_FACTOR[0] = 360.0f / (max_encoder[0] + 1);
			JOINT_DEGREES_FACTOR[1] = 360.0f / (max_encoder[1] + 1);
			JOINT_DEGREES_FACTOR[2] = 360.0f / (max_encoder[2] + 1);
			JOINT_DEGREES_FACTOR[3] = 360.0f / (max_encoder[3] + 1);
			JOINT_DEGREES_FACTOR[4] = 360.0f / (max_encoder[4] + 1);
			JOINT_DEGREES_FACTOR[5] = 360.0f / (max_encoder[5] + 1);
		}

		return result;
	}
	/**
	* arm_init() Initialize arm parameters that are not set by arm_get_constants():
	* units, angle format, the M matrices and endpoints
	*/
	public void arm_init() {
		int i;

		len_units = INCHES;
		ang_units = DEGREES;
		ang_format = XYZ_FIXED;

		for(i=0; i<NUM_DOF; i++) {
			M[i] = new Matrix(4,4);
			M[i].clear();
			endpoint[i] = new Point3f(0,0,0);
		}
		timer_report=0; anlg_reports=0;
		num_points = -1;
		BETA=0.0f;
	}
	/**
	* arm_check_bckg() checks for the packet requested by a background operation and,
	* when it has arrived, computes the joint angles and stylus position
	*/
	public String arm_check_bckg() {
		String result;

		if((result=hci_check_packet(HCI_CHECK_BGND)) == SUCCESS)
		{
			arm_calc_joints();
			// T is calculated here
			arm_calc_stylus_6DOF();

		}
		return result;
	}
	/**
	* arm_stylus_6DOF_bckg() sends digitization request as a background operation
	*/
	public void arm_stylus_6DOF_bckg(){
		// Requests six encoders, which CMD_BYTE encodes as 0x03 in the command byte.
		hci_std_cmd(timer_report, anlg_reports, NUM_ENCODERS-1);
	}

	/**
	* arm_calc_joints() calc joint angles
	*/
	void arm_calc_joints() {
		int 	hex;
		int r_fac=0,d_fac=0,encd=0;
		int	r_jnt=0,d_jnt=0;
		int	max=0;

		// calculate all six joint angles in degrees and radians
		if (encoder_updated[2] != 0) {
			hex = encoder[encd++]&max_encoder[max++];
			joint_deg[d_jnt++] = (JOINT_DEGREES_FACTOR[d_fac++] * hex);
			joint_rad[r_jnt++] = (JOINT_RADIANS_FACTOR[r_fac++] * hex);

			hex = encoder[encd++]&max_encoder[max++];
			joint_deg[d_jnt++] = (JOINT_DEGREES_FACTOR[d_fac++] * hex);
			joint_rad[r_jnt++] = (JOINT_RADIANS_FACTOR[r_fac++] * hex);

			hex = encoder[encd++]&max_encoder[max++];
			joint_deg[d_jnt++] = (JOINT_DEGREES_FACTOR[d_fac++] * hex);
			joint_rad[r_jnt++] = (JOINT_RADIANS_FACTOR[r_fac++] * hex);
		}

		if (encoder_updated[5] != 0) {
			hex = encoder[encd++]&max_encoder[max++];
			joint_deg[d_jnt++] = (JOINT_DEGREES_FACTOR[d_fac++] * hex);
			joint_rad[r_jnt++] = (JOINT_RADIANS_FACTOR[r_fac++] * hex);

			hex = (encoder[encd++]&max_encoder[max++]);
			joint_deg[d_jnt++] = (JOINT_DEGREES_FACTOR[d_fac++] * hex);
			joint_rad[r_jnt++] = (JOINT_RADIANS_FACTOR[r_fac++] * hex);

			hex = (encoder[encd++]&max_encoder[max++]);
			joint_deg[d_jnt++] = (JOINT_DEGREES_FACTOR[d_fac++] * hex);
			joint_rad[r_jnt++] = (JOINT_RADIANS_FACTOR[r_fac++] * hex);
		}
	}
	/**
	* arm_calc_stylus_6DOF() computes the endpoint locations as well as the stylus position
	* and angles from the current joint angles.
	*/
	public void arm_calc_stylus_6DOF() {
		// calculate the output of the trig functions of the joint angles
		arm_calc_trig();

		// build the M matrices from the current joint angles
		arm_calc_M();

		// compound the M matrices to get endpoint locations and transformation matrices to each joint
		arm_calc_T();

		// calculate endpoint position relative to world_frame
		stylus_tip.x =(float) T.data[0][3];
		stylus_tip.y =(float) T.data[1][3];
		stylus_tip.z =(float) T.data[2][3];

		// calculate roll-pitch-yaw etc angles of stylus relative to world frame
		arm_calc_stylus_dir();
	}
	/**
	* arm_calc_trig()     calculate trigonometric functions of working angles once at beginning for efficiency
	*
	*/

	void arm_calc_trig() {
		int i,snd,jnt;

		for(jnt=0, i=0, snd=0; i<3; i++,snd++,jnt++) {
			sn[snd] = (float)Math.sin(joint_rad[jnt]);
			cs[snd] = (float)Math.cos(joint_rad[jnt]); }

		if (encoder_updated[5] != 0)
			for(i=3; i<6; i++,snd++,jnt++) {
				sn[snd] = (float)Math.sin(joint_rad[jnt]);
				cs[snd] = (float)Math.cos(joint_rad[jnt]); }
	}
	/**
	* arm_calc_T()     compound the M[6] matrices into T, recording each joint endpoint
	*/
	void arm_calc_T() {
		int i=0;
		Matrix temp = new Matrix(M[i]);

		endpoint[i].x =(float) temp.data[0][3];
		endpoint[i].y =(float) temp.data[1][3] ;
		endpoint[i].z =(float) temp.data[2][3] ;

		for(i=1; i<6; i++) {
			T = (Matrix.multiply(temp,M[i]));
			Matrix.equate(temp,T);
			endpoint[i].x =(float) temp.data[0][3];
			endpoint[i].y =(float) temp.data[1][3] ;
			endpoint[i].z =(float) temp.data[2][3] ;
		}
	}
	/**
	* arm_calc_M()  get M[i] matrices from current joint angles
	*/
	void arm_calc_M() {

		int i;

		for(i=0; i<6; i++) {
			float c = cs[i];
			float s = sn[i];
			float ca = csALPHA[i];
			float sa = snALPHA[i];

			if(i!=2) {
				M[i].data[0][0] =  c;
				M[i].data[0][1] = -s;
				M[i].data[0][2] =  0.0;
				M[i].data[0][3] =  A[i];

				M[i].data[1][0] =  s * ca;
				M[i].data[1][1] =  c * ca;
				M[i].data[1][2] = -sa;
				M[i].data[1][3] = -sa * D[i];

				M[i].data[2][0] =  s * sa;
				M[i].data[2][1] =  c * sa;
				M[i].data[2][2] =  ca;
				M[i].data[2][3] =  ca * D[i];

				M[i].data[3][0] =  0.0;
				M[i].data[3][1] =  0.0;
				M[i].data[3][2] =  0.0;
				M[i].data[3][3] =  1.0;
			}
			else {
				// Joint 2 adds an extra rotation by BETA. With BETA = 0 this reduces to the same
				// form as the other joints.
				float cb = (float)Math.cos(BETA); // extra BETA rotation only for the third joint
				float sb = (float)Math.sin(BETA);

				M[i].data[0][0] =  c * cb;
				M[i].data[0][1] = -s * cb;
				M[i].data[0][2] =  sb;
				M[i].data[0][3] =  sb * D[i] + A[i];

				M[i].data[1][0] =  s * ca + sa * sb * c;
				M[i].data[1][1] =  c * ca - sa * sb * s;
				M[i].data[1][2] = -sa * cb;
				M[i].data[1][3] = -sa * cb * D[i];

				M[i].data[2][0] =  s * sa - ca * sb * c;
				M[i].data[2][1] =  c * sa + s * sb * ca;
				M[i].data[2][2] =  ca * cb;
				M[i].data[2][3] =  cb * ca * D[i];

				M[i].data[3][0] =  0.0;
				M[i].data[3][1] =  0.0;
				M[i].data[3][2] =  0.0;
				M[i].data[3][3] =  1.0;
			}
		}
	}

	/**
	* Compute the yaw, pitch, roll angles from endpoint transformation
	* matrix for the rotation order in ang_format.
	*/
	void arm_calc_stylus_dir() {
		//generate stylus_dir for each different rotation order

		if(ang_format==XYZ_FIXED | ang_format==ZYX_EULER){
			stylus_dir.x = (float)Math.atan2(T.data[2][1],T.data[2][2]);
			stylus_dir.y = (float)Math.atan2(-T.data[2][0],Math.sqrt(T.data[0][0]*T.data[0][0]
				+ T.data[1][0]*T.data[1][0]));
			stylus_dir.z = (float)Math.atan2(T.data[1][0],T.data[0][0]);

		}
		if(ang_format==YXZ_FIXED | ang_format==ZXY_EULER){
			stylus_dir.x = (float)Math.atan2(-T.data[1][2],Math.sqrt(T.data[0][2]*T.data[0][2]
				+ T.data[2][2]*T.data[2][2]));
			stylus_dir.y = (float)Math.atan2(T.data[0][2],T.data[2][2]);
			stylus_dir.z = (float)Math.atan2(T.data[1][0],T.data[1][1]);
		}
		if(ang_format==ZYX_FIXED | ang_format==XYZ_EULER){
			stylus_dir.x = (float)Math.atan2(-T.data[1][2],T.data[2][2]);
			stylus_dir.y = (float)Math.atan2(T.data[0][2],Math.sqrt(T.data[1][2]*T.data[1][2]
				+ T.data[2][2]*T.data[2][2]));
			stylus_dir.z = (float)Math.atan2(-T.data[0][1],T.data[0][0]);
		}

		// if units are degrees convert angles
		if(ang_units == DEGREES) {
			// Multiplying by 180/PI converts radians to degrees. For example, PI/2 becomes 90.
			stylus_dir.x*=180/PI; stylus_dir.y*=180/PI; stylus_dir.z*=180/PI;
		}
	}
	/**
	* This function displays the current state of the program. It displays the contents
	* of many state variables that change as the serial port and microscribe interact.
	* It prints these to System.out for low-level debugging.
	*/
	public void dumpParams() {
		// The level is fixed at 0xC6, so every section with a lower threshold prints, and the
		// sections testing == 0xC6 print as well.
		int debug_level = 0xC6;
		int i;
		if (debug_level >= 1) {
			System.out.println("encoder updated array:");
			for(i=0; i<encoder_updated.length; i++)
				System.out.print(Integer.toHexString(encoder_updated[i]) + " ");
			System.out.println();
		}
		if (debug_level >= 2) {
			System.out.println("encoder array:");
			for(i=0; i<encoder.length; i++)
				System.out.print(Integer.toHexString(encoder[i]) + " ");
			System.out.println();
		}
		if (debug_level >= 2) {
			System.out.println("analog array:");
			for(i=0; i<analog.length; i++)
				System.out.print(Integer.toHexString(analog[i]) + " ");
			System.out.println();
		}
		if (debug_level == 0xC6) {
			System.out.println("max_encoder array:");
			for(i=0; i<max_encoder.length; i++)
				System.out.print(Integer.toHexString(max_encoder[i]) + " ");
			System.out.println();
		}
		if (debug_level == 0xC6) {
			System.out.println("max_analog array:");
			for(i=0; i<max_analog.length; i++)
				System.out.print(Integer.toHexString(max_analog[i]) + " ");
			System.out.println();
		}
		if (debug_level == 0xC6) {
			System.out.println("button_supported array:");
			for(i=0; i<button_supported.length; i++)
				System.out.print(Integer.toHexString(button_supported[i]) + " ");
			System.out.println();
		}
		if (debug_level >= 10) {
			System.out.println("buttons updated byte:");
			System.out.print(Integer.toHexString(buttons) + " ");
			System.out.println();
		}
		if (debug_level >= 11) {
			System.out.println("button array:");
			for(i=0; i<button.length; i++)
				System.out.print(Integer.toHexString(button[i]) + " ");
			System.out.println();
		}
		if (debug_level > 20) {
			for(i=0; i<6; i++)	System.out.println("M["+i+"] = "+M[i]);
			System.out.println("BETA = "+BETA);
			for(i=0; i<6; i++)
				System.out.println("ALPHA["+i+"] = "+ALPHA[i]);
			for(i=0; i<6; i++)
				System.out.println("A["+i+"] = "+A[i]);
			for(i=0; i<6; i++)
				System.out.println("D["+i+"] = "+D[i]);
			for(i=0; i<6; i++)
				System.out.println("JOINT_DEGREES_FACTOR["+i+"] = "+JOINT_DEGREES_FACTOR[i]);
			for(i=0; i<6; i++)
				System.out.println("JOINT_RADIANS_FACTOR["+i+"] = "+JOINT_RADIANS_FACTOR[i]);
			for(i=0; i<6; i++)
				System.out.println("joint_rad["+i+"] = "+joint_rad[i]);
			for(i=0; i<6; i++)
				System.out.println("joint_deg["+i+"] = "+joint_deg[i]);
			for(i=0; i<6; i++)
				System.out.println(	"cs["+i+"] = "+cs[i]);
			for(i=0; i<6; i++)
				System.out.println("sn["+i+"] = "+sn[i]);

			for(i=0; i<6; i++)
				System.out.println("endpoint["+i+"] = "+endpoint[i]);
		}
	}



	public static void main(String[] args) {


		// Microscribe Test Code

		MicroscribeDevice theDevice = new MicroscribeDevice(1,115200);

		theDevice.arm_init();
		theDevice.len_units = INCHES;
		theDevice.ang_units = RADIANS;
		theDevice.ang_format = XYZ_FIXED;
		theDevice.arm_get_constants();

		int	count=0;
		double startTime = System.currentTimeMillis();
		String result=new String("");
		while(count<10000){
			++count;
			//	Start background function and check back to return values
			theDevice.arm_stylus_6DOF_bckg();
			result = theDevice.arm_check_bckg();
			if(result == SUCCESS)
			{
				// arm_check_bckg has already done this calculation on SUCCESS, so this repeats it
				// with the same joint angles.
				theDevice.arm_calc_stylus_6DOF();
				theDevice.dumpParams();
				System.out.println("stylus_tip = " + theDevice.stylus_tip);
				System.out.println("stylus_angles = " + theDevice.stylus_dir);
			}

			// wait for user input before the next reading
			try {
				System.out.print("Press any key to get the next 3D data (q to Quit)---->");
				BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
				String input = br.readLine();
				if (input.indexOf("q") != -1) {
					theDevice.endSession();
					double endTime = System.currentTimeMillis();
					System.out.println("endtime - starttime = "+(endTime-startTime));
					System.exit(0);
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		double endTime = System.currentTimeMillis();
		System.out.println("endtime - starttime = "+(endTime-startTime));
		System.exit(0);

	}

}
