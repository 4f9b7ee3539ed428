/*
 * Holds a cost with a key and an optional previous key, and orders such states by cost.
 */
package gartevia;

import java.io.Serializable;

public class BuildState implements Serializable {

	double cost;
	Long key;
	/**
	 * Stays null unless the three-argument constructor or a setter supplies it, and toString then
	 * prints null.
	 */
	public Long lastkey;
	
	public BuildState( double cost, long key ) {
		this.cost = cost;
		this.key = new Long( key );
	}
	
	public BuildState( double cost, long key, long lastkey ) {
		this( cost, key);
		this.lastkey = new Long( lastkey );
	}
	
	/**
	 * Ascending by cost, giving 0 only on exact equality; if either cost is NaN, the difference is
	 * NaN and the result is -1.
	 */
	public int compareTo( BuildState anotherbuildState ) {
		
		double result = cost - anotherbuildState.getCost();
		int a = (result > 0) ? 1 : -1;
		return (result == 0) ?  0 : a; 
	}
	
	public double getCost() {
		return cost;
	}
	
	public void setCost( double cost ) {
		this.cost = cost;
	}
	
	public Long getKey() {
		return key;
	}
	
	public void setKey( long key ) {
		this.key = new Long( key );
	}

	public Long getLastKey() {
		return lastkey;
	}
	
	public void setLastKey( long lastkey ) {
		this.lastkey = new Long( lastkey );
	}
	
	public void setLastKey( Long lastkey ) {
		this.lastkey = lastkey;
	}
	
	@Override
	public String toString() {
		String str = new String("");
		
		str +=  "Buildstate (cost=" + cost + ", key=" + key + ", lastkey=" + lastkey + ")\n";
		
		return str;
	}
}
