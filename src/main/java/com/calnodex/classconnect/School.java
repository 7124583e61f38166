/*
 * Holds one school's settings as public and private fields set through two constructors, with
 * read-only accessors for the seven constructor columns and getter and setter pairs for the rest.
 * The short constructor fills only the seven public fields; the long one chains to it and then
 * sets eight private contact and location strings. Several accessors return the same field under
 * different names, so a caller gets the same value whichever one it uses.
 */
package com.calnodex.classconnect;

/**
 * One row of tbl_school. The constructors take the columns in table order; stype is stored
 * encrypted with the school id as key. stateFlags is school_flag: bit 4 marks normal-ad mode.
 */
public class School {
	/**
	 * Also returned by getId; both accessors read this one field, so they always agree.
	 */
	public String schoolId;
	public String schoolName;
	public String schoolUrl;
	/**
	 * Returned unchanged by four accessors: getServerUrl, getBaseUrl, getServerAddress and
	 * getServiceUrl.
	 */
	public String fileServer;
	public String schoolIcon;
	/**
	 * Read through getType, getSchoolType and getUserType, and all three return this value
	 * unchanged.
	 */
	public int stype;
	public int stateFlags;
	/**
	 * These eight strings stay null after the seven-argument constructor until their setters are
	 * called.
	 */
	private String schoolAddr;
	private String adsUrl;
	private String principal;
	private String principalPhone;
	private String email;
	private String city;
	private String state;
	private String country;
	/**
	 * Neither constructor sets idNorm or idPri, so both are 0 until setIdNorm or setIdPri runs.
	 */
	private int idNorm;
	private int idPri;

	public School(String schoolId, String schoolName, String schoolUrl, String fileServer,
			String schoolIcon, int stype, int stateFlags) {
		this.schoolId = schoolId;
		this.schoolName = schoolName;
		this.schoolUrl = schoolUrl;
		this.fileServer = fileServer;
		this.schoolIcon = schoolIcon;
		this.stype = stype;
		this.stateFlags = stateFlags;
	}
	public School(String schoolId, String schoolName, String schoolUrl, String fileServer,
			String schoolIcon, int stype, int stateFlags, String schoolAddr, String adsUrl,
			String principal, String principalPhone, String email, String city, String state,
			String country) {
		// Chaining first assigns the seven shared columns in one place, then the extra columns are
		// added on top.
		this(schoolId, schoolName, schoolUrl, fileServer, schoolIcon, stype, stateFlags);
		this.schoolAddr = schoolAddr;
		this.adsUrl = adsUrl;
		this.principal = principal;
		this.principalPhone = principalPhone;
		this.email = email;
		this.city = city;
		this.state = state;
		this.country = country;
	}
	public String getId() {
		return schoolId;
	}
	public String getSchoolId() {
		return schoolId;
	}
	public String getName() {
		return schoolName;
	}
	public String getSchoolName() {
		return schoolName;
	}
	public String getUrl() {
		return schoolUrl;
	}
	/**
	 * Gives the same value as getUrl; no host is parsed out of the URL.
	 */
	public String getHost() {
		return schoolUrl;
	}
	public String getServerUrl() {
		return fileServer;
	}
	public String getBaseUrl() {
		return fileServer;
	}
	public String getServerAddress() {
		return fileServer;
	}
	public String getServiceUrl() {
		return fileServer;
	}
	public String getSchoolImageUrl() {
		return schoolIcon;
	}
	public String getImageName() {
		return schoolIcon;
	}
	public int getType() {
		return stype;
	}
	public int getSchoolType() {
		return stype;
	}
	public int getUserType() {
		return stype;
	}
	public int getFlags() {
		return stateFlags;
	}
	public int getOptions() {
		return stateFlags;
	}
	public String getSchoolAddr() {
		return schoolAddr;
	}
	public void setSchoolAddr(String schoolAddr) {
		this.schoolAddr = schoolAddr;
	}
	public String getAdsUrl() {
		return adsUrl;
	}
	public void setAdsUrl(String adsUrl) {
		this.adsUrl = adsUrl;
	}
	public String getPrincipal() {
		return principal;
	}
	public void setPrincipal(String principal) {
		this.principal = principal;
	}
	public String getPrincipalPhone() {
		return principalPhone;
	}
	public void setPrincipalPhone(String principalPhone) {
		this.principalPhone = principalPhone;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public int getIdNorm() {
		return idNorm;
	}
	public void setIdNorm(int idNorm) {
		this.idNorm = idNorm;
	}
	public int getIdPri() {
		return idPri;
	}
	public void setIdPri(int idPri) {
		this.idPri = idPri;
	}
}
