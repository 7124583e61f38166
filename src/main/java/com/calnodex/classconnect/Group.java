package com.calnodex.classconnect;

/**
 * Display data for one group row. Thread counts are Strings so they go straight into
 * TextView.setText without being read as resource ids.
 */
public class Group {
	private String name = "";
	private String id = "";
	private String totalThreads = "";
	private String unreadThreads = "";

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the totalThreads
	 */
	public String getTotalThreads() {
		return totalThreads;
	}

	/**
	 * @param totalThreads the totalThreads to set
	 */
	public void setTotalThreads(String totalThreads) {
		this.totalThreads = totalThreads;
	}

	/**
	 * @return the unreadThreads
	 */
	public String getUnreadThreads() {
		return unreadThreads;
	}

	/**
	 * @param unreadThreads the unreadThreads to set
	 */
	public void setUnreadThreads(String unreadThreads) {
		this.unreadThreads = unreadThreads;
	}

}
