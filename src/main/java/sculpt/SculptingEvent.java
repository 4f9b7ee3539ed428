/*
 * A serializable message for sculpting listeners, holding a type bitmask and an int, float or
 * object payload. Each type constant is a single bit, produced by shifting one shared static
 * counter in declaration order. As a result the types are distinct powers of two, can be combined
 * with OR and can be tested with hasEventType. getEventTypes maps names to these values for the
 * input configuration dialog.
 */
package sculpt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

public class SculptingEvent implements java.io.Serializable {

	Object eventObjectData;
	float eventFloatData;
	int eventIntData;
	long eventType;
	/**
	 * Static initializers run in textual order, so SET_MEAN = 1, CLEAR_STROKES = 2, SET_ORIGIN =
	 * 4, and so on up to PARAMETER_ADJUSTED = 2^18. Reordering the lines reassigns the bits. After
	 * class initialization, id holds the last bit.
	 */
	static int id = 1;
	Object source;
	
	static long SET_MEAN = 					id;
	static long CLEAR_STROKES = 			id <<= 1;
	static long SET_ORIGIN = 				id <<= 1;
	static long RESET_SURFACE = 			id <<= 1;
	static long CHANGE_PRESET = 			id <<= 1;
	static long CALCULATION_TOGGLE = 		id <<= 1;
	static long STROKING = 					id <<= 1;
	static long STROKE_STARTED = 			id <<= 1;
	static long STROKE_ENDED = 				id <<= 1;
	static long CHANGE_TOOL = 				id <<= 1;
	static long STROKE_WEIGHT = 			id <<= 1;
	static long STROKE_WEIGHT_SCALE = 		id <<= 1;
	static long STROKE_SPREAD = 			id <<= 1;
	static long GRADIENT_STEP = 			id <<= 1;
	static long FLATTENING_AMOUNT = 		id <<= 1;
	static long ADD_TO_HISTORY = 			id <<= 1;
	static long TOGGLE_SPREAD_VISUALIZATION = id <<= 1;
	static long TOGGLE_DETAIL_MODE = 		id <<= 1;
	static long PARAMETER_ADJUSTED = 		id <<= 1;
	
	SculptingEvent(long type)
	{
		super();
		eventType = type;
	}
	SculptingEvent(long type, int data)
	{
		super();
		eventType = type;
		eventIntData = data;
	}
	SculptingEvent(long type, float data)
	{
		super();
		eventType = type;
		eventFloatData = data;
	}
	SculptingEvent(long type, Object data)
	{
		super();
		eventType = type;
		eventObjectData = data;
	}
	/**
	 * Both hooks defer to default serialization, so eventObjectData and source are written as well
	 * and must themselves be serializable, or writing throws NotSerializableException; the static
	 * type constants are not written.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
	}

	
	/**
	 * Builds a new table on each call, holding 16 of the 19 types; STROKE_STARTED, STROKE_ENDED
	 * and PARAMETER_ADJUSTED are not listed. Hashtable iteration does not follow insertion order.
	 */
	public static Hashtable getEventTypes()
	{
		Hashtable eventTypes = new Hashtable();
		
		eventTypes.put("SET_MEAN", new Long(SET_MEAN));
		eventTypes.put("ADD_TO_HISTORY", new Long(ADD_TO_HISTORY));
		eventTypes.put("CLEAR_STROKES", new Long(CLEAR_STROKES));
		eventTypes.put("SET_ORIGIN", new Long(SET_ORIGIN));
		eventTypes.put("RESET_SURFACE", new Long(RESET_SURFACE));
		eventTypes.put("CHANGE_PRESET", new Long(CHANGE_PRESET));
		eventTypes.put("CALCULATION_TOGGLE", new Long(CALCULATION_TOGGLE));
		eventTypes.put("STROKING", new Long(STROKING));
		eventTypes.put("CHANGE_TOOL", new Long(CHANGE_TOOL));
		eventTypes.put("STROKE_WEIGHT", new Long(STROKE_WEIGHT));
		eventTypes.put("STROKE_WEIGHT_SCALE", new Long(STROKE_WEIGHT_SCALE));
		eventTypes.put("STROKE_SPREAD", new Long(STROKE_SPREAD));
		eventTypes.put("GRADIENT_STEP", new Long(GRADIENT_STEP));
		eventTypes.put("FLATTENING_AMOUNT", new Long(FLATTENING_AMOUNT));
		eventTypes.put("TOGGLE_SPREAD_VISUALIZATION", new Long(TOGGLE_SPREAD_VISUALIZATION));
		eventTypes.put("TOGGLE_DETAIL_MODE", new Long(TOGGLE_DETAIL_MODE));

		return eventTypes;
	}
	
	public int getIntData() { return eventIntData; }
	public float getFloatData() { return eventFloatData; }
	public Object getObjectData() { return eventObjectData; }
	public long getEventType() { return eventType; }
	public void setIntData(int data) { eventIntData = data; }
	public void setFloatData(float data) { eventFloatData = data; }
	public void setObjectData(Object data) { eventObjectData = data; }
	public void setEventType(long type){ eventType = type; }
	/**
	 * True when any bit is shared; for an event typed STROKING|CHANGE_TOOL (64|512 = 576),
	 * hasEventType(64) gives 576 & 64 = 64 > 0. Every bit is below 2^31, so the result is never
	 * negative.
	 */
	public boolean hasEventType(long type){ return (eventType & type) > 0; }
}
