/*
 * Holds two int values, first and second, through plain getters and setters; both start at zero
 * whatever the constructor receives.
 */
package com.calnodex.classconnect;

public class IntPair {
	private int first;
	private int second;
	public IntPair(long id, long start, long end) {
	}
	
	public int getFirst() {
		return first;
	}
	public void setFirst(int first) {
		this.first = first;
	}
	public void setLabel(String string) {
		
	}
	public int getSecond() {
		return second;
	}
	public void setSecond(int second) {
		this.second = second;
	}
	public void setNote(String string) {
		
	}
	public void setTag(String string) {
		
	}


}
