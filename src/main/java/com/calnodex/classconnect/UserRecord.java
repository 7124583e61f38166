package com.calnodex.classconnect;

/**
 * The single row of tbl_user. The constructor takes id, name, phone_num, sms_code, reg_code,
 * user_state and the role (u_type). userId is the UID and also the key for every encrypted column.
 * userType holds user_state.
 */
public class UserRecord {
	public String userId;
	public String name;
	public String phoneNum;
	public String smsCode;
	public String regCode;
	public int userType;
	private int role;

	public UserRecord(String userId, String name, String phoneNum, String smsCode,
			String regCode, int userType, int role) {
		this.userId = userId;
		this.name = name;
		this.phoneNum = phoneNum;
		this.smsCode = smsCode;
		this.regCode = regCode;
		this.userType = userType;
		this.role = role;
	}
	/**
	 * The key u_type is encrypted with. getUserData decrypts it with the id column, so it is the
	 * user id.
	 */
	public String getKey() {
		return userId;
	}
	public int getRole() {
		return role;
	}
	public String getUserKey() {
		return userId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhoneNum() {
		return phoneNum;
	}
	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}
	public String getMobileNumber() {
		return phoneNum;
	}
	public String getSmsCode() {
		return smsCode;
	}
	public void setSmsCode(String smsCode) {
		this.smsCode = smsCode;
	}
	public String getRegCode() {
		return regCode;
	}
	public void setRegCode(String regCode) {
		this.regCode = regCode;
	}
}
