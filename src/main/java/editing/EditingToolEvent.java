package editing;

import java.util.Hashtable;

/**
 * An editing event holds:
 * -an event type
 * -possible event data (integer or float)
 *
 */
public class EditingToolEvent
{
        long eventType; //holds type of event
        float eventFloatData; //holds floating point data
	float eventIntData; //holds integer data

	//base id is 1; each following event type takes the next bit
	static int id = 1;

	//*** EVENT TYPES ***
        public static long SELECT               	= id;
        /**
         * Each type takes the next bit: SELECT is 1, FILL 2, DELETE 4, up to FLATTENING_AMOUNT at
         * 16384, so types can be combined with OR.
         */
        public static long FILL                 	= id <<= 1;
        public static long DELETE                	= id <<= 1;
        public static long RESET_SURFACE         	= id <<= 1;  //the reset surface button was hit
        public static long CHANGE_PRESET       	 	= id <<= 1;  //changed the preset
	public static long CALCULATION_TOGGLE    	= id <<= 1;  //turn on/off triggered geometry generation
	public static long STROKING             	= id <<= 1;  //made a stroke on screen
	public static long STROKE_STARTED       	= id <<= 1;  //started a stroke on screen
	public static long STROKE_ENDED         	= id <<= 1;  //ended a stroke on screen
	public static long CHANGE_TOOL          	= id <<= 1;  //changed the tool in use
	public static long STROKE_WEIGHT        	= id <<= 1;  //changed stroke weight
	public static long STROKE_WEIGHT_SCALE  	= id <<= 1;  //changed stroke weight scale
	public static long STROKE_SPREAD        	= id <<= 1;  //changed stroke spread
	public static long GRADIENT_STEP        	= id <<= 1;
	public static long FLATTENING_AMOUNT    	= id <<= 1;

	//*** FLAGS ***
	//event type modifiers
        public static long ADD_TO_HISTORY              = id <<= 1;

	/**
	 * Constructor
	 */
	EditingToolEvent(long type)
	{
		eventType = type;
	}

	/**
	 * Constructor
	 */
	EditingToolEvent(long type, int data)
	{
		eventType = type;
		eventIntData = data;
	}

        /**
         * Constructor
         */
        EditingToolEvent(long type, float data)
        {
                eventType = type;
                eventFloatData = data;
        }

	/**
	 * Returns a hashtable of event types and their names
	 */
    public static Hashtable getEventTypes()
	{
		Hashtable eventTypes = new Hashtable();

		// STROKE_STARTED, STROKE_ENDED and CHANGE_TOOL are not in this table.
		eventTypes.put("SELECT",             new Long(SELECT));
		eventTypes.put("ADD_TO_HISTORY",     new Long(ADD_TO_HISTORY));
		eventTypes.put("FILL",               new Long(FILL));
		eventTypes.put("DELETE",             new Long(DELETE));
		eventTypes.put("RESET_SURFACE",      new Long(RESET_SURFACE));
		eventTypes.put("CHANGE_PRESET",      new Long(CHANGE_PRESET));
		eventTypes.put("CALCULATION_TOGGLE", new Long(CALCULATION_TOGGLE));
		eventTypes.put("STROKING",           new Long(STROKING));
		eventTypes.put("STROKE_WEIGHT",      new Long(STROKE_WEIGHT));
		eventTypes.put("STROKE_WEIGHT_SCALE",new Long(STROKE_WEIGHT_SCALE));
		eventTypes.put("STROKE_SPREAD",      new Long(STROKE_SPREAD));
		eventTypes.put("GRADIENT_STEP",      new Long(GRADIENT_STEP));
		eventTypes.put("FLATTENING_AMOUNT",  new Long(FLATTENING_AMOUNT));

		return eventTypes;
	}

	/**
	 * Getter for event's integer data
	 */
	public float getIntData()
	{
		return eventIntData;
	}

        /**
         * Getter for event's floating point data
         */
        public float getFloatData()
        {
                return eventFloatData;
        }

        /**
	 * Getter for event type
	 */
	public long getEventType()
	{
		return eventType;
	}

	/**
	 * Setter for event's integer data
	 */
	public void setIntData(int data)
	{
		eventIntData = data;
	}

        /**
         * Setter for event's floating point data
         */
        public void setFloatData(float data)
        {
                eventFloatData = data;
        }

        /**
	 * Setter for event type
	 */
	public void setEventType(long type)
	{
		eventType = type;
	}

	/**
	 * Queries whether this event has the given event type
	 */
	public boolean hasEventType(long type)
	{
		// True if any bit of the given mask is set, so a combined mask matches events of any of
		// its types.
		return ((eventType & type)>0);
	}
}
