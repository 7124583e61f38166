package com.calnodex.classconnect;

/**
 * One row of tbl_ads. The constructor takes the columns in table order, without the timestamp,
 * which insertAd sets. ads_link is the first click target (getLink, getUrl, getOpenUrl) and
 * content_file the fallback document (getContentFile and its aliases). type is the charge type,
 * compared with AppSession.retryLevel / pendingLevel; ads_pri selects primary or secondary ads.
 */
public class AdItem {
	private int adId;
	private String schoolId;
	private String title;
	private String text;
	private String imageFile;
	private String contentFile;
	private String link;
	private int maxCount;
	private int runCount;
	private int currentCount;
	private int cycleCount;
	private int type;
	private int priority;
	private long expiry;
	private int flag;

	public AdItem(int adId, String schoolId, String title, String text, String imageFile,
			String contentFile, String link, int maxCount, int runCount, int currentCount,
			int cycleCount, int type, int priority, long expiry, int flag) {
		this.adId = adId;
		this.schoolId = schoolId;
		this.title = title;
		this.text = text;
		this.imageFile = imageFile;
		this.contentFile = contentFile;
		this.link = link;
		this.maxCount = maxCount;
		this.runCount = runCount;
		this.currentCount = currentCount;
		this.cycleCount = cycleCount;
		this.type = type;
		this.priority = priority;
		this.expiry = expiry;
		this.flag = flag;
	}
	public int getAdId() {
		return adId;
	}
	public int getId() {
		return adId;
	}
	public int getKey() {
		return adId;
	}
	public String getSchoolId() {
		return schoolId;
	}
	public String getTitle() {
		return title;
	}
	public String getText() {
		return text;
	}
	public String getImageFile() {
		return imageFile;
	}
	public String getLogoName() {
		return imageFile;
	}
	public String getImagePath() {
		return imageFile;
	}
	public String getContentFile() {
		return contentFile;
	}
	public String getLink() {
		return link;
	}
	public String getUrl() {
		return link;
	}
	public String getOpenUrl() {
		return link;
	}
	public String getFileName() {
		return contentFile;
	}
	public String getFilePath() {
		return contentFile;
	}
	public String getLinkFile() {
		return contentFile;
	}
	public String getAttachmentUrl() {
		return contentFile;
	}
	public String getPath() {
		return contentFile;
	}
	public String getAddress() {
		return contentFile;
	}
	public String getPhoneNumber() {
		return contentFile;
	}
	public int getMaxCount() {
		return maxCount;
	}
	public int getRunCount() {
		return runCount;
	}
	public int getCurrentCount() {
		return currentCount;
	}
	/**
	 * The count reported back to the server as current_count. ClassConnection stores the server's
	 * curcnt in run_count, which incrementAdRunCount raises, so this is the run count.
	 */
	public int getCount() {
		return runCount;
	}
	public int getCycleCount() {
		return cycleCount;
	}
	public int getType() {
		return type;
	}
	public int getLevel() {
		return type;
	}
	public int getStatus() {
		return type;
	}
	public int getChargeType() {
		return type;
	}
	public int getPriority() {
		return priority;
	}
	public long getExpiry() {
		return expiry;
	}
	public int getFlag() {
		return flag;
	}
}
