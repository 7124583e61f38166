package com.calnodex.classconnect;

//class defined for counters and labels
public class CountLabel {
	// the counter value
	public int count;
	// the label string
	public String label;
}
