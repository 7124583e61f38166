/*
 * Plain holder whose getters each return one field, many under several names (getColor,
 * getEventType and getType all give color). Its only setter changes flag. Because Gson serialises
 * by field, renaming or adding a field changes the message content, while adding a getter alias
 * does not.
 */
package com.calnodex.classconnect;

/**
 * One row of tbl_evt. It is also the content of an event message: AppSession.toJson/fromJson
 * serialise it with Gson, so the field names below are the JSON format of that content.
 * start and end are hhmm time codes; color holds the event type.
 */
public class CalendarEvent {
	private int id;
	private String msgId;
	private String uid;
	private String name;
	private String desc;
	private String location;
	private int color;
	/**
	 * An hhmm code: 14:30 is stored as 14*100+30 = 1430; end uses the same form.
	 */
	private int start;
	private int end;
	/**
	 * The event runs from startDay/startMonth/startYear to endDay/endMonth/endYear, each date part
	 * kept as its own int.
	 */
	private int startDay;
	private int endDay;
	private int startMonth;
	private int endMonth;
	private int startYear;
	private int endYear;
	private int flag;

	/**
	 * Arguments follow the field order; msgId is the value CC_Cal_List passes to CC_Cal_CMV as the
	 * msgid extra.
	 */
	public CalendarEvent(int id, String msgId, String uid, String name, String desc,
			String location, int color, int start, int end, int startDay, int endDay,
			int startMonth, int endMonth, int startYear, int endYear, int flag) {
		this.id = id;
		this.msgId = msgId;
		this.uid = uid;
		this.name = name;
		this.desc = desc;
		this.location = location;
		this.color = color;
		this.start = start;
		this.end = end;
		this.startDay = startDay;
		this.endDay = endDay;
		this.startMonth = startMonth;
		this.endMonth = endMonth;
		this.startYear = startYear;
		this.endYear = endYear;
		this.flag = flag;
	}
	public int getId() {
		return id;
	}
	public String getMsgId() {
		return msgId;
	}
	public String getMessageId() {
		return msgId;
	}
	public String getKey() {
		return msgId;
	}
	public String getUid() {
		return uid;
	}
	public String getOwnerId() {
		return uid;
	}
	public String getTag() {
		return uid;
	}
	public String getName() {
		return name;
	}
	public String getTitle() {
		return name;
	}
	public String getLabel() {
		return name;
	}
	public String getDesc() {
		return desc;
	}
	public String getDetails() {
		return desc;
	}
	public String getDescription() {
		return desc;
	}
	public String getNote() {
		return desc;
	}
	public String getLocation() {
		return location;
	}
	public String getPlace() {
		return location;
	}
	public int getColor() {
		return color;
	}
	public int getEventType() {
		return color;
	}
	public int getType() {
		return color;
	}
	public int getStart() {
		return start;
	}
	public int getStartTime() {
		return start;
	}
	public int getStartTimeCode() {
		return start;
	}
	public int getEnd() {
		return end;
	}
	public int getEndTime() {
		return end;
	}
	public int getEndTimeCode() {
		return end;
	}
	public int getStartDay() {
		return startDay;
	}
	public int getEndDay() {
		return endDay;
	}
	public int getStartMonth() {
		return startMonth;
	}
	public int getEndMonth() {
		return endMonth;
	}
	public int getStartYear() {
		return startYear;
	}
	public int getEndYear() {
		return endYear;
	}
	public int getFlag() {
		return flag;
	}
	public int getFlags() {
		return flag;
	}
	/**
	 * Changes only this object's field; nothing here writes it back to tbl_evt.
	 */
	public void setFlags(int flag) {
		this.flag = flag;
	}
}
