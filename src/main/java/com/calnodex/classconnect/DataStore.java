/*
 * Stores the app's local data in one SQLite database and turns rows into the model objects the
 * rest of the app uses: the single user, schools, groups and the group list, messages, student and
 * user directory entries, calendar events, ads and per-school UI counters. Callers share one
 * instance from getInstance, whose first call also fixes the static context used for toasts and
 * for databaseFile. Each method fetches its connection through getWritableDatabase or
 * getReadableDatabase, so the schema is created or upgraded on first use. Readers map columns by
 * position, so the column order in onCreate and the index numbers in every reader must change
 * together. Several readers refill and return one of three shared list fields rather than a fresh
 * list.
 */
package com.calnodex.classconnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DataStore extends SQLiteOpenHelper {

	/* 
	 * **************************************************************************************************************************
	 *  HELPER METHODS
	 * **************************************************************************************************************************
	 */
	private static DataStore instance;
	/**
	 * Set only by the constructor on the first getInstance call; databaseFile and the toasts in
	 * addMessage, addMessageWithEvent, addAd and createCounter read it, so they need an instance
	 * to exist first.
	 */
	private static Context appContext;
	private DatabaseUtils dbUtils = new DatabaseUtils();
	/**
	 * Shared by getMessages, getRepliesForMessage and getTopLevelMessages: each call clears it and
	 * returns this same list object, so a list a caller got earlier is emptied and refilled by the
	 * next of these calls.
	 */
	private final ArrayList<MessageRecord> messageCache = new ArrayList<MessageRecord>();
	/**
	 * Shared the same way by getAllGroups, getGroupListForSchool and getGroupsForSchool, so a
	 * result from one of them changes when another runs.
	 */
	private final ArrayList<GroupRecord> groupCache = new ArrayList<GroupRecord>();
	/**
	 * Filled and returned only by getAllSchools, which clears it on every call.
	 */
	private final ArrayList<School> schoolCache = new ArrayList<School>();
	
	private DataStore(Context context) {
		// File name and schema version 14; raising the version makes the helper call onUpgrade,
		// which drops every table and all stored rows.
		super(context, "userData.Db", null, 14);
		appContext = context; 
	}
	
	/**
	 * Synchronized so two threads calling at once cannot build two helpers; only the first
	 * caller's context is kept, and contexts passed later are ignored.
	 */
	public synchronized static DataStore getInstance(Context context) {
        if (instance == null) {
            instance = new DataStore(context);
        }
        return instance;
    }
	
	/**
	 * Returns the platform API level as a float; the write methods compare it with 11 before
	 * turning on write-ahead logging.
	 */
	public static float getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * The database file, where the system keeps this app's databases. DatabaseBackup copies it.
	 */
	static java.io.File databaseFile() {
		// appContext is null until getInstance has run once, so this needs an instance to have
		// been created.
		return appContext.getDatabasePath("userData.Db");
	}
	
	// Close database connection
	public void closeDatabase() {
		try {
			// getReadableDatabase opens the connection if it is closed, so this call can open it
			// only to close it; any later getReadableDatabase or getWritableDatabase call reopens
			// it.
			SQLiteDatabase db = this.getReadableDatabase();
			if (db != null && db.isOpen())
				db.close();
		} 
		catch (SQLiteException se) {
			se.printStackTrace();
		}
		catch (Exception e ) {
			throw e;
		}
	}
	
	/*
	 * **************************************************************************************************************************
	 * DATABASE CREATE AND ROUTINES
	 * **************************************************************************************************************************
	 */

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
		// Read back by index in getUser: 0 id, 1 name, 2 phone_num, 3 sms_code, 4 reg_code, 5
		// u_type, 6 user_state; new columns belong at the end so those indexes hold.
		String createTable = "CREATE TABLE tbl_user(id TEXT PRIMARY KEY NOT NULL," 
				+ "name TEXT," 
				+ "phone_num TEXT,"
				+ "sms_code TEXT,"
				+ "reg_code TEXT, "
				+ "u_type TEXT, " 
				+ "user_state INT DEFAULT 0);";
		db.execSQL(createTable);

		// getAllSchools and getSchool read by position: 5 is school_stype, 6 to 13 the address
		// through country, 14 id_norm, 15 id_pri, 16 school_flag; school_image at 17 is read only
		// by getSchoolImage, by name.
		createTable = "CREATE TABLE tbl_school("
				+ "school_id TEXT PRIMARY KEY NOT NULL,"
				+ "school_name TEXT,"
				+ "school_url TEXT,"
				+ "school_file_server TEXT,"
				+ "school_icon TEXT DEFAULT NULL," 
				+ "school_stype TEXT DEFAULT NULL, " 
				+ "school_addr TEXT DEFAULT NULL, "
				+ "ads_url TEXT DEFAULT NULL, "
				+ "principal TEXT DEFAULT NULL, " 
				+ "principal_phone TEXT DEFAULT NULL, " 
				+ "email TEXT DEFAULT NULL, " 
				+ "city TEXT DEFAULT NULL, " 
				+ "state TEXT DEFAULT NULL, " 
				+ "country TEXT DEFAULT NULL, " 
				+ "id_norm INT DEFAULT 0, " 
				+ "id_pri INT DEFAULT 0, " 
				+ "school_flag INT DEFAULT 0, " 
				+ "school_image BLOB DEFAULT NULL "
				+ ");";
		db.execSQL(createTable);

		// getAllGroups and getGroup pass indexes 0 to 11 to GroupRecord in this order and read
		// new_count at 12 separately, so a column inserted in the middle shifts every later
		// argument.
		createTable = "CREATE TABLE tbl_group(groupid"
				+ " TEXT PRIMARY KEY NOT NULL,groupname"
				+ " TEXT,groupdesc TEXT,"
				+ "parentgroupid TEXT,school_id"
				+ " TEXT,group_pass"
				+ " TEXT DEFAULT NULL," 
				+ "group_oid TEXT DEFAULT NULL,"  
				+ "u_fname TEXT DEFAULT NULL," 
				+ "u_lname TEXT DEFAULT NULL," 
				+ "group_num_threads INT DEFAULT 0, " 
				+ "group_num_unread_msg INT DEFAULT 0," 
				+ "group_flag INT DEFAULT 0, "
				+ "new_count INT DEFAULT 0 "
				+ ");";
		db.execSQL(createTable);

		// Narrower than tbl_group: the list readers take columns 0 to 4 and group_flag at index 5,
		// filling the missing GroupRecord arguments with null or 0.
		createTable = "CREATE TABLE tbl_group_list(groupid"
				+ " TEXT PRIMARY KEY NOT NULL,groupname"
				+ " TEXT,groupdesc TEXT,"
				+ "parentgroupid TEXT DEFAULT NULL,"
				+ "school_id TEXT,"
				+ "group_flag"
				+ " INT DEFAULT 0 "
				 + ");";
		db.execSQL(createTable);
		
		// All 18 columns, indexes 0 to 17, go positionally into MessageRecord, with timestamp at
		// 14 read as a long; a NULL parent_msgid is what getTopLevelMessages treats as a top-level
		// message.
		createTable = "CREATE TABLE tbl_message(msgid"
				+ " TEXT PRIMARY KEY NOT NULL,parent_msgid"
				+ " TEXT DEFAULT NULL,content TEXT,"
				+ "filename TEXT DEFAULT NULL,"
				+ "sender_id TEXT,msggroup_id TEXT," 
				+ "r_gid TEXT DEFAULT NULL," 
				+ "m_gid TEXT DEFAULT NULL," 
				+ "r_uid TEXT DEFAULT NULL," 
				+ "school_id TEXT DEFAULT NULL," 
				+ "num_responses INT DEFAULT 0,"
				+ "num_unread_responses INT DEFAULT 0,"
				+ "from_name TEXT DEFAULT NULL," 
				+ "to_name TEXT DEFAULT NULL," 
				+ "timestamp LONG DEFAULT CURRENT_TIMESTAMP NOT NULL, " 
				+ "version INT DEFAULT 0, "  
				+ "msg_flag INT DEFAULT 0, " 
				+ "msgtype" 
				+ " INT DEFAULT 0 " 
				+ ");";
		db.execSQL(createTable);

		// addDirectoryStudent never sets timestamp, so each row gets the CURRENT_TIMESTAMP text in
		// UTC, which deleteOldStudentEntries compares with datetime('now', ...).
		createTable = "CREATE TABLE tbl_dir(student_id"
				+ " TEXT PRIMARY KEY NOT NULL," 
				+ "student_fname TEXT,"
				+ "student_lname TEXT DEFAULT NULL," 
				+ "groupid TEXT," 
				+ "school_id TEXT," 
				+ "parent1_id TEXT DEFAULT NULL," 
				+ "parent2_id TEXT DEFAULT NULL," 
				+ "timestamp LONG DEFAULT CURRENT_TIMESTAMP NOT NULL" 
				+ ");";
		db.execSQL(createTable);
	
		// Same layout rule as tbl_dir: addDirectoryUser leaves timestamp to its default, and
		// getUsersInGroup reads indexes 0 to 4 only.
		createTable = "CREATE TABLE tbl_u_dir(id"
				+ " TEXT PRIMARY KEY NOT NULL," 
				+ "u_fname TEXT,"
				+ "u_lname TEXT DEFAULT NULL," 
				+ "groupid TEXT," 
				+ "school_id TEXT," 
				+ "timestamp LONG DEFAULT CURRENT_TIMESTAMP NOT NULL" 
				+ ");";
		db.execSQL(createTable);
		
		// evt_id as INTEGER PRIMARY KEY is the rowid and is filled automatically because no insert
		// sets it; columns 1 to 15 follow in the order CalendarEvent's constructor takes them.
		createTable = "CREATE TABLE tbl_evt(evt_id"
				+ " INTEGER PRIMARY KEY," 
				+ "msgid TEXT NOT NULL," 
				+ "evt_uid TEXT NOT NULL," 
				+ "evt_name TEXT,"
				+ "evt_desc TEXT,"
				+ "evt_loc TEXT DEFAULT NULL,"
				+ "evt_color INT DEFAULT 5," 
				+ "evt_start INT DEFAULT 0," 
				+ "evt_end INT DEFAULT 0," 
				+ "evt_sday INT DEFAULT 0," 
				+ "evt_nday INT DEFAULT 0," 	
				+ "evt_mon_s INT DEFAULT 0," 
				+ "evt_mon_nd INT DEFAULT 0," 
				+ "evt_year_s INT DEFAULT 0," 
				+ "evt_year_nd INT DEFAULT 0,"
				+ " flag INT DEFAULT 0 " 				
				+ ");";
		db.execSQL(createTable);

		// The key (ad_id, timestamp) lets one ad_id be stored more than once with different
		// timestamps; addAd writes timestamp as epoch milliseconds, which hasExpiredAds and
		// deleteExpiredAds compare against. Readers take indexes 0 to 14 and leave timestamp at 15
		// unread.
		createTable = "CREATE TABLE tbl_ads(ad_id"
				+ " INTEGER,"  
				+ "school_id TEXT NOT NULL,"
				+ " ad_title TEXT,"
				+ "ads_text TEXT DEFAULT NULL,"
				+ "image_file TEXT DEFAULT NULL,"
				+ "content_file TEXT DEFAULT NULL,"
				+ "ads_link TEXT DEFAULT NULL,"	
				+ "max_count INT DEFAULT 0,"
				+ "run_count INT DEFAULT 0," 
				+ "current_count INT DEFAULT 0,"
				+ "cycle_count INT DEFAULT 0,"
				+ "type INT DEFAULT 0," 
				+ "ads_pri INT DEFAULT 0," 
				+ "time_expiry LONG DEFAULT 0,"
				+ "flag INT DEFAULT 0,"
				+ " timestamp LONG DEFAULT CURRENT_TIMESTAMP NOT NULL," 
				+ " PRIMARY KEY (ad_id,timestamp) "
				+ ");";
		db.execSQL(createTable);
		
		// One row per school, created by createCounter with every counter at 0; the counter
		// methods name these columns by string.
		createTable = "CREATE TABLE tbl_uicounter(" 
				+ "school_id TEXT PRIMARY KEY NOT NULL," 
				+ "bcast_total INT DEFAULT 0,"
				+ "bcast_unrd INT DEFAULT 0,"
				+ "ind_total INT DEFAULT 0,"
				+ "ind_unrd INT DEFAULT 0,"
				+ "num_evnt INT DEFAULT 0,"
				+ "num_nthread INT DEFAULT 0," 
				+ "num_rsp INT DEFAULT 0," 
				+ "bcast_rsp INT DEFAULT 0," 
				+ "ind_rsp INT DEFAULT 0 " 
				+ ");";
		db.execSQL(createTable);

		LogConfig.info(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "tbl_uicounter CREATED with SQL " + createTable);

		} catch(SQLiteException ex) {
			// Exceptions stop the remaining CREATE statements and are only logged, so tables
			// created before the failing one remain and the caller of getWritableDatabase sees no
			// error.
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "onCreate returned SQL error" + ex.toString());
			ex.printStackTrace();
		} catch (Exception e) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "non SQL error in onCreate()");
			e.printStackTrace();
		}
	}

	// Drops all tables and creates them again
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Every upgrade, whatever oldVersion is, discards all stored rows, including the
			// registered user, messages and ads, before the tables are recreated.
			db.execSQL("DROP TABLE IF EXISTS tbl_school");
			db.execSQL("DROP TABLE IF EXISTS tbl_user");
			db.execSQL("DROP TABLE IF EXISTS tbl_group");
			db.execSQL("DROP TABLE IF EXISTS tbl_group_list");
			db.execSQL("DROP TABLE IF EXISTS tbl_message");
			db.execSQL("DROP TABLE IF EXISTS tbl_dir");
			db.execSQL("DROP TABLE IF EXISTS tbl_u_dir");
			db.execSQL("DROP TABLE IF EXISTS tbl_evt");
			db.execSQL("DROP TABLE IF EXISTS tbl_ads");
			db.execSQL("DROP TABLE IF EXISTS tbl_uicounter");	
			// Reuses onCreate, so the schema is defined in one place for both a fresh install and
			// an upgrade.
			onCreate(db);
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in onUpgrade");
			ep.printStackTrace();
		} catch (Exception e) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "non SQL error in onUpgrade()");
			e.printStackTrace();
		}
	}

	/*
	 * **************************************************************************************************************************
	 *  SCHOOL TABLE ROUTINES
	 * **************************************************************************************************************************
	 */

	public void addSchool(School s) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			// Write-ahead logging is turned on only at API level 11 and above; the same check
			// precedes most writes in this class.
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();  // enableWriteAheadLogging() requires API level 11
				
			ContentValues values = new ContentValues();
			values.put("school_id", s.schoolId);
			values.put("school_name", s.schoolName);
			values.put("school_url", s.schoolUrl);
			values.put("school_file_server", s.fileServer);			
			values.put("school_icon", s.schoolIcon);
			// Encrypted through AppSession with the school id as key; getAllSchools and getSchool
			// decrypt it with column 0 and parse it back with Integer.valueOf, so the stored text
			// must be an integer once decrypted.
			values.put("school_stype", AppSession.encryptString(s.schoolId, String.valueOf(s.stype)));
			values.put("school_flag", s.stateFlags);
			values.put("school_addr", s.getSchoolAddr());
			values.put("ads_url", s.getAdsUrl());
			values.put("principal", s.getPrincipal());
			values.put("principal_phone", s.getPrincipalPhone());
			values.put("email", s.getEmail());
			values.put("city", s.getCity());
			values.put("state", s.getState());
			values.put("country", s.getCountry());		
			values.put("id_norm", s.getIdNorm());
			values.put("id_pri", s.getIdPri());
		
			// insert reports a failure such as an existing school_id by returning -1 rather than
			// throwing, and the result is not checked, so an existing school row is left as it
			// was.
			db.insert("tbl_school", null, values);
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in insertSchool");
			ep.printStackTrace();
		} catch (Exception e) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "non-SQL error in insertSchool");
			e.printStackTrace();
		}
	}

	/**
	 * Returns the shared schoolCache with every school, or null, not an empty list, when the table
	 * is empty or any step fails.
	 */
	public ArrayList<School> getAllSchools() {
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			
			// Cleared before the query, so a list returned by an earlier call is emptied even when
			// this call ends up returning null.
			schoolCache.clear();
			Cursor cursor = db.rawQuery("SELECT * FROM tbl_school", null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// A school_stype that does not decrypt to an integer throws
					// NumberFormatException, which the empty catch below swallows, so one bad row
					// makes the whole call return null.
					int stype = Integer.valueOf(AppSession.decryptString(cursor.getString(0),cursor.getString(5)));
					// The constructor takes id, name, url, file server, icon, the decrypted stype
					// and school_flag from index 16; the other columns come in through setters.
					School schRecord = new School(cursor.getString(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getString(4),
							stype,
							cursor.getInt(16)); 
					schRecord.setSchoolAddr(cursor.getString(6));
					schRecord.setAdsUrl(cursor.getString(7));
					schRecord.setPrincipal(cursor.getString(8));
					schRecord.setPrincipalPhone(cursor.getString(9));
					schRecord.setEmail(cursor.getString(10));
					schRecord.setCity(cursor.getString(11));
					schRecord.setState(cursor.getString(12));
					schRecord.setCountry(cursor.getString(13));
					schRecord.setIdNorm(cursor.getInt(14));
					schRecord.setIdPri(cursor.getInt(15));
					schoolCache.add(schRecord);
				} while (cursor.moveToNext());
				cursor.close();
				return schoolCache;
			}
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getAllSchools");
			ep.printStackTrace();
		} catch (Exception e) {
		}
		return null;
	}
	
	/* gets a single school record matching id passed 
	 * or the first one returned if no id passed
	*/
	public School getSchool(String sid) {
		School schRecord = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor;
			String selectSql;
			if (sid != null)
				selectSql = "SELECT * FROM tbl_school WHERE school_id = " + DatabaseUtils.sqlEscapeString(sid);
			else
				selectSql = "SELECT * FROM tbl_school";
			// Only the first row is read; with an id given, school_id is the primary key, so at
			// most one row matches.
			cursor = db.rawQuery(selectSql,null);
			if (cursor != null && cursor.moveToFirst()) {
				// Decrypting and parsing stype the same way as getAllSchools; a parse failure is
				// swallowed and yields null.
				int stype = Integer.valueOf(AppSession.decryptString(cursor.getString(0),cursor.getString(5)));
				schRecord = new School(cursor.getString(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						stype,
						cursor.getInt(16)); 
				schRecord.setSchoolAddr(cursor.getString(6));
				schRecord.setAdsUrl(cursor.getString(7));
				schRecord.setPrincipal(cursor.getString(8));
				schRecord.setPrincipalPhone(cursor.getString(9));
				schRecord.setEmail(cursor.getString(10));
				schRecord.setCity(cursor.getString(11));
				schRecord.setState(cursor.getString(12));
				schRecord.setCountry(cursor.getString(13));
				schRecord.setIdNorm(cursor.getInt(14));
				schRecord.setIdPri(cursor.getInt(15));
				cursor.close();
			}
			// null here means no matching school.
			return schRecord;
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getSchoolRecordForId");
			ep.printStackTrace();
		} catch (Exception e) {
		}
		return null;
	}
	
	public void updateSchoolNormId(String sid, int id_norm) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();
			// Writes id_norm and turns on bit value 4 of school_flag in one statement;
			// updateSchoolPriId writes id_pri and turns that bit off. Example: school_flag 1
			// becomes 5 here and goes back to 1 there.
			String str = "UPDATE tbl_school"
					+ " SET id_norm = '" + id_norm + "'"
					+ " , school_flag = school_flag | 4"
					+ " WHERE school_id = " + DatabaseUtils.sqlEscapeString(sid);
			db.execSQL(str);
		} catch (SQLiteException ep) {
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateSchoolPriId(String sid, int id_pri) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();
			// Clears only bit value 4: school_flag 7 becomes 3, and a flag without that bit keeps
			// its value.
			String str = "UPDATE tbl_school"
					+ " SET id_pri = '" + id_pri + "'"
					+ " , school_flag = school_flag & ~4"
					+ " WHERE school_id = " + DatabaseUtils.sqlEscapeString(sid);
			db.execSQL(str);
		} catch (SQLiteException ep) {
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public int getSchoolNormId(String sid) {
		// Stays 0 both when the school has no row and when the query fails.
		int id_norm = 0;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(
					"SELECT id_norm FROM tbl_school"
							+ " WHERE school_id = " + DatabaseUtils.sqlEscapeString(sid), null);
			if (cursor != null && cursor.moveToFirst()) {
				id_norm = cursor.getInt(0);
			}
		} catch (SQLiteException ep) {
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id_norm;
	}

	public int getSchoolPriId(String sid) {
		// Stays 0 when no school row matches or the query fails, the same rule as getSchoolNormId.
		int id_pri = 0;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT id_pri FROM "
							+ "tbl_school WHERE school_id = " + DatabaseUtils.sqlEscapeString(sid), null);

			if (cursor != null && cursor.moveToFirst())	id_pri = cursor.getInt(0);
		} catch (SQLiteException ep) {
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id_pri;
	}
	
	public void updateSchoolFlag(String sid, int flag) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();
			ContentValues values = new ContentValues();
			// Replaces the whole flag value, including the bit that updateSchoolNormId sets and
			// updateSchoolPriId clears.
			values.put("school_flag", flag);
			db.update("tbl_school", values, "school_id = ?", new String[] { String.valueOf(sid) });
		} catch (SQLiteException ep) {
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateSchoolType(String schoolId, int type) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();
			ContentValues values = new ContentValues();
			// Encrypted with the school id in the same way as addSchool, so getAllSchools and
			// getSchool can decrypt and parse it.
			values.put("school_stype", AppSession.encryptString(schoolId,String.valueOf(type)));
			db.update("tbl_school", values, "school_id = ?", new String[] { String.valueOf(schoolId) });
		} catch (SQLiteException ep) {
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void saveSchoolImage(String schoolId, Bitmap imageBitmap) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 0 has no effect; the bytes land in
			// school_image, which only getSchoolImage reads back.
			imageBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
			ContentValues values = new ContentValues();
			values.put("school_image", stream.toByteArray());
			// A school id with no row updates nothing and reports nothing.
			db.update("tbl_school", values, "school_id = ?", new String[] { String.valueOf(schoolId) });
		} catch (SQLiteException ep) {
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Bitmap getSchoolImage(String schoolId) {
		Bitmap schoolIcon = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor;
			String selectSql;
			selectSql = "SELECT school_image FROM tbl_school WHERE school_id = " + DatabaseUtils.sqlEscapeString(schoolId);
			cursor = db.rawQuery(selectSql,null);
			if (cursor != null && cursor.moveToFirst()) {
				// A school never given an image has NULL here, and the method returns null, as it
				// also does for a missing school.
				byte[] imgByte = cursor.getBlob(0);
				if (imgByte != null)
					schoolIcon = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
				return schoolIcon;
			} 
		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL  error" + ep.getStackTrace()[0].getMethodName() + ep.toString() );
			ep.printStackTrace();
		}  catch (NullPointerException ex) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "error at" + ex.getStackTrace()[0].getMethodName() + ex.toString() );
			ex.printStackTrace();
		} catch (Exception e) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "error at" + e.getStackTrace()[0].getMethodName() + e.toString() );
			e.printStackTrace();
		} 
		return schoolIcon;
	}

	/* 
	 * **************************************************************************************************************************
	 *  USER TABLE ROUTINES  
	 * **************************************************************************************************************************
	 */

	public void updateUserRecord(int type, UserRecord uR) {
		// Fetched outside the try, so an error opening the database reaches the caller instead of
		// being logged.
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();

		ContentValues values = new ContentValues();

		try {
			// type is matched as a whole value, so each call performs one action; a combination
			// such as 6 (2 and 4 together) falls to the default branch and changes nothing.
			switch (type) {
			// initial insert of the user row
			case 1:
				// Inserts the user row; name, phone, SMS code and registration code are encrypted
				// with the user id as key and stay NULL when absent.
				values.put("id", uR.userId);
				values.put("user_state", uR.userType);
				// u_type is keyed by uR.getKey(), while getUser decrypts it with the stored id, so
				// the role reads back only when the two keys are equal.
				values.put("u_type", AppSession.encryptString(uR.getKey(),String.valueOf(uR.getRole())));
				if (uR.name != null)
					values.put("name", AppSession.encryptString(uR.userId, uR.name));
				if (uR.phoneNum != null)
					values.put("phone_num", AppSession.encryptString(uR.userId,uR.phoneNum));
				if (uR.smsCode != null)
					values.put("sms_code", AppSession.encryptString(uR.userId,uR.smsCode));
				if (uR.regCode != null)
					values.put("reg_code", AppSession.encryptString(uR.userId,uR.regCode));
				db.insert("tbl_user", null, values);
				break;
			case 2:
				// The update cases skip a null value, so they can set a column but never clear it.
				if (uR.phoneNum != null) {
					values.put("phone_num",AppSession.encryptString(uR.userId,uR.phoneNum));
					db.update("tbl_user", values, "id = ?",new String[] { String.valueOf(uR.userId) });
				}
				break;
			case 4:
				if (uR.name != null) {
					values.put("name", AppSession.encryptString(uR.userId, uR.name));
					db.update("tbl_user", values, "id = ?", new String[] { String.valueOf(uR.userId) });
				}
				break;
			case 8:
				if (uR.smsCode != null) {
					values.put("sms_code",AppSession.encryptString(uR.userId,uR.smsCode));
					db.update("tbl_user", values, "id = ?", new String[] { String.valueOf(uR.userId) });
				}
				break;
			case 16:
				if (uR.regCode != null) {
					values.put("reg_code",AppSession.encryptString(uR.userId,uR.regCode));
					db.update("tbl_user", values, "id = ?",new String[] { String.valueOf(uR.userId) });
				}
				break;
			case 32:
				// user_state takes uR.userType here, the same field case 1 inserts into that
				// column.
				values.put("user_state",uR.userType);
				db.update("tbl_user", values, "id = ?",
						new String[] { String.valueOf(uR.userId) });
				break;
			case 64:
				// Removes every user row, after which getUser returns null until another case 1
				// insert.
				db.execSQL("DELETE FROM tbl_user");
			break;
			default:
				LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", String.valueOf(type) + "is unhandled in updateUserRecord");
			}
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in UpdateUserRecord");
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetched outside the try, so a failure to open the database reaches the caller.
	 */
	public UserRecord getUser() {
		SQLiteDatabase db = this.getReadableDatabase();
		UserRecord uR;
		try {
			// Only the first row of tbl_user is used; each non-null secret is decrypted with the
			// stored id, the key updateUserRecord encrypted it with.
			Cursor cursor = db.rawQuery("SELECT * FROM tbl_user", null);
			if (cursor != null	&& cursor.moveToFirst()) {
				// A role that does not parse throws NumberFormatException, which is caught below,
				// so getUser returns null as if no user were stored.
				int role = Integer.valueOf(AppSession.decryptString(cursor.getString(0), cursor.getString(5)));
				uR = new UserRecord(  cursor.getString(0), 
								 		cursor.getString(1),
								 		cursor.getString(2),
								 		cursor.getString(3), 
								 		cursor.getString(4), 
								 		cursor.getInt(6), 
								 		role);
				if (uR.name != null)
					uR.setName(AppSession.decryptString(uR.userId,uR.getName()));
				if (uR.phoneNum != null)
					uR.setPhoneNum(AppSession.decryptString(uR.userId, uR.getPhoneNum())); 
				if (uR.regCode != null)
					uR.setRegCode(AppSession.decryptString(uR.userId, uR.getRegCode()));
				if (uR.smsCode != null)
					uR.setSmsCode(AppSession.decryptString(uR.userId, uR.getSmsCode()));
				cursor.close();
				return uR;
			}
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getUserData" + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * **************************************************************************************************************************
	 *  Group TABLE ROUTINES 
	 * **************************************************************************************************************************
	 */
	public void insertGroup(String gid, String gname, String gdesc, String pgid, String sid, String gpass, String other_caller_id, 
			String other_caller_fname, String other_caller_lname, int group_flag) {
		// Fetched outside the try, and exceptions other than SQLiteException are rethrown, so both
		// kinds of failure reach the caller.
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();

		ContentValues values = new ContentValues();

		try {
			values.put("groupid", gid);
			values.put("groupname", gname);
			values.put("groupdesc", gdesc);
			values.put("parentgroupid", pgid);
			values.put("school_id", sid);
			values.put("group_pass", gpass);
			values.put("group_oid", other_caller_id);
			values.put("u_fname", other_caller_fname);
			values.put("u_lname", other_caller_lname);	
			values.put("group_flag", group_flag);
			// insert returns -1 for an existing groupid without throwing, so an existing group row
			// is kept as it was.
			db.insert("tbl_group", null, values);
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL  error in insertGroup:" + ep.getMessage());
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
	}
	
	public ArrayList<GroupRecord> getAllGroups(String sid) {
		try {
			SQLiteDatabase db = this.getReadableDatabase();

	        String selectQuery;
	        // A null school id lists the groups of every school.
	        if (sid != null)
	        	selectQuery = "SELECT * FROM tbl_group WHERE school_id = " + DatabaseUtils.sqlEscapeString(sid);
	        else
	        	selectQuery = "SELECT * FROM tbl_group";
	        // Sorted by group_flag ascending; groups with equal flags come in no set order.
	        selectQuery += " ORDER BY group_flag";
	        // Cleared before the query, so a list from getGroupListForSchool or getGroupsForSchool
	        // held by a caller is emptied too.
	        groupCache.clear();
			Cursor cursor = db.rawQuery(selectQuery, null);	
			
			if(cursor != null && cursor.moveToFirst()) {
				do  {
					GroupRecord grp = new GroupRecord(cursor.getString(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getString(4),
							cursor.getString(5),
							cursor.getString(6),
							cursor.getString(7),
							cursor.getString(8),
							cursor.getInt(9),
							cursor.getInt(10),
							cursor.getInt(11));
					// new_count is not a constructor argument, so it is assigned after
					// construction.
					grp.newCount = cursor.getInt(12);
					groupCache.add(grp);
				} while (cursor.moveToNext());
				cursor.close();
				return groupCache;				
			}
		} catch (SQLiteException ep) {
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
		// null, not an empty list, when no group matches or a SQL error occurs.
		return null;
    }
	
	// get the full group info matching gid from local db
	public GroupRecord getGroup(String gid) {
		GroupRecord grp = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();

			Cursor cursor	=	db.rawQuery("SELECT * FROM tbl_group WHERE " +
							"groupid = " + DatabaseUtils.sqlEscapeString(gid), null);
			if (cursor != null && cursor.moveToFirst()) {
				grp = new GroupRecord(cursor.getString(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getString(5),
						cursor.getString(6),
						cursor.getString(7),
						cursor.getString(8),
						cursor.getInt(9),
						cursor.getInt(10),
						cursor.getInt(11));
				grp.newCount = cursor.getInt(12);
				cursor.close();
			}
			// null when no group has this id.
			return grp;
		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getGroupForId: " + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
		return null;
	}
	 
		public ArrayList<GroupRecord> getGroupListForSchool(String sid) {
			try {
				SQLiteDatabase db = this.getReadableDatabase();
				String selectQuery;
				// A null school id returns null before groupCache is touched, so earlier results
				// stay intact in that case.
				if (sid != null) {
					selectQuery = "SELECT * FROM tbl_group_list" 
							+ " WHERE school_id = " + DatabaseUtils.sqlEscapeString(sid);
				} else
					return null;
				groupCache.clear();
				Cursor cursor = db.rawQuery(selectQuery, null);	
				
				if(cursor != null && cursor.moveToFirst()) {
					do  {
						// tbl_group_list has no password, other-party or count columns, so those
						// arguments are null or 0 and group_flag comes from index 5.
						GroupRecord grp = new GroupRecord(cursor.getString(0),
								cursor.getString(1),
								cursor.getString(2),
								cursor.getString(3),
								cursor.getString(4),
								null,
								null,
								null,
								null,
								0,
								0,
								cursor.getInt(5));
						groupCache.add(grp);
					} while (cursor.moveToNext());
					cursor.close();
					return groupCache;				
				}
			} catch (SQLiteException ep) {
				LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getAllGroupsFromList: " + ep.toString());
				ep.printStackTrace();
			} catch (Exception e) {
				throw e;
			}
			return null;
	    }

		public ArrayList<GroupRecord> getGroupsForSchool(String sid, int flag) {
			try {
				SQLiteDatabase db = this.getReadableDatabase();
				String selectQuery;
				if (sid != null) {
					// Same as getGroupListForSchool but with an exact group_flag match: flag 3
					// does not return rows flagged 1 or 2.
					selectQuery = "SELECT * FROM tbl_group_list" 
							+ " WHERE school_id = " + DatabaseUtils.sqlEscapeString(sid)
							+ " AND group_flag = " + flag;
				} else
					return null;
				groupCache.clear();
				Cursor cursor = db.rawQuery(selectQuery, null);	
				
				if(cursor != null && cursor.moveToFirst()) {
					do  {
						GroupRecord grp = new GroupRecord(cursor.getString(0),
								cursor.getString(1),
								cursor.getString(2),
								cursor.getString(3),
								cursor.getString(4),
								null,
								null,
								null,
								null,
								0,
								0,
								cursor.getInt(5));
						groupCache.add(grp);
					} while (cursor.moveToNext());
					cursor.close();
					return groupCache;				
				}
			} catch (SQLiteException ep) {
				LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getAllGroupsFromList: " + ep.toString());
				ep.printStackTrace();
			} catch (Exception e) {
				throw e;
			}
			return null;
	    }

	public void addGroupToList(GroupRecord grp) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();

			ContentValues values = new ContentValues();
			values.put("groupid", grp.groupId);
			values.put("groupname", grp.groupName);
			values.put("groupdesc", grp.groupDesc);
			// A parent id of one character or less is left out, so the column keeps its NULL
			// default.
			if (grp.parentGid != null && grp.parentGid.length() > 1)
				values.put("parentgroupid", grp.parentGid);
			values.put("school_id", grp.schoolId);
			values.put("group_flag", grp.getGroupFlag());			
			// An existing groupid makes insert return -1 without an exception, so the existing
			// list entry stays.
			db.insert("tbl_group_list", null, values);
		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in insertGroupToList: " + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
	}
	
	/* Deletes group info from the group list table. 
	 * Other tables keep their entries for the group.
	 */
	public void deleteGroupFromList(String gid) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();
		try {
			db.delete("tbl_group_list", "groupid = ?", new String[] { String.valueOf(gid) });
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in deleteGroupFromList");
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
	}
	
	/* Deletes all messages belonging to a group and the group itself
	 * in one transaction
	 */
	public void deleteGroupAndMessages(String gid) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Turned on here without the API level check the other writers use.
		db.enableWriteAheadLogging();
		
		try {
			if (gid != null) {
				// The message delete and the group delete commit together or are both rolled back
				// by endTransaction.
				db.beginTransactionNonExclusive();
				db.delete("tbl_message", "msggroup_id = ?", new String[] { String.valueOf(gid) });
				// deleteGroup gets the same connection, so its delete runs inside this
				// transaction; it catches its own SQLiteException, so a failure there still lets
				// the message delete commit. tbl_group_list and tbl_evt rows for the group are
				// untouched.
				deleteGroup(gid);
				db.setTransactionSuccessful(); 
			} else {
				LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "Groupid passed null in deleteGroupAndMessages");
			}
		} catch(SQLiteException se) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in deleteGroupAndMessages: " + se.toString());
		    se.printStackTrace();
		} catch (Exception e) {
			throw e;		
		} finally {
			// a transaction was only started for a non-null group id
			if (gid != null)
				db.endTransaction(); 
		}
	}
	
	/**
	 * Removes only the tbl_group row; messages of the group remain unless deleteGroupAndMessages
	 * is used.
	 */
	public void deleteGroup(String gid) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();

		try {
			db.delete("tbl_group", "groupid = ?", new String[] { String.valueOf(gid) });
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL  error in deleteGroup:" + ep.getMessage());
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
	}

	public void updateGroupNewCount(String gid, int num) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();

		// Content values is used to create (Key,Value) pair to be stored
		ContentValues values = new ContentValues();
		try {
			// A groupid with no row updates zero rows and nothing is reported; the same holds for
			// the other group update methods.
			values.put("new_count", num);
			db.update("tbl_group", values, "groupid = ?",
					new String[] { String.valueOf(gid) });
		} catch (SQLiteException ep) {
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
	}

	public void updateGroupThreads(String gid, int num) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();

		ContentValues values = new ContentValues();
		try {
			// Overwrites the thread count with num; it is not added to the stored value.
			values.put("group_num_threads", num);
			db.update("tbl_group", values, "groupid = ?", new String[] { String.valueOf(gid) });
		} catch (SQLiteException ep) {
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void updateGroupUnreadCount(String gid, int num) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();
		ContentValues values = new ContentValues();
		try {
			// Overwrites the unread count with num; no arithmetic is done on the stored value.
			values.put("group_num_unread_msg", num);
			db.update("tbl_group", values, "groupid = ?", new String[] { String.valueOf(gid) });
		} catch (SQLiteException ep) {
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void updateGroupFlag(String gid, int flag) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();
		ContentValues values = new ContentValues();
		try {
			// Replaces the whole flag value, which getAllGroups sorts by and getGroupsForSchool
			// filters on.
			values.put("group_flag", flag);
			db.update("tbl_group", values, "groupid = ?", new String[] { String.valueOf(gid) });
		} catch (SQLiteException ep) {
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateGroupPassword(String gid, String s) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();
		ContentValues values = new ContentValues();
		try {
			// Stored as given, unlike the user fields, which updateUserRecord encrypts.
			values.put("group_pass", s);
			db.update("tbl_group", values, "groupid = ?", new String[] { String.valueOf(gid) });
		} catch (SQLiteException ep) {
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
	}
	

	/* 
	 * **************************************************************************************************************************
	 * MESSAGE TABLE ROUTINES  
	 * **************************************************************************************************************************
	 */

	public boolean addMessage(MessageRecord mR) {
		boolean status = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();
			ContentValues values = new ContentValues();

			// MessageRecord fields map to columns as they stand: sender to parent_msgid,
			// attachmentName to content, category to sender_id, kind to msggroup_id, altKey to
			// r_gid, bodyType to m_gid, group to r_uid, key to school_id, size to version, flags
			// to msg_flag.
			values.put("msgid", mR.messageId);
			values.put("msgtype", mR.getMsgType());
			// Optional text of one character or less is not put and stays NULL; for parent_msgid
			// this makes the row top-level for getTopLevelMessages and keeps it out of
			// getRepliesForMessage.
			if (mR.sender != null && mR.sender.length() > 1)
				values.put("parent_msgid", mR.sender);
			values.put("content", mR.attachmentName);
			if (mR.fileName != null && mR.fileName.length() > 1)
				values.put("filename", mR.fileName);
			values.put("sender_id", mR.category);
			values.put("msggroup_id", mR.kind);
			if (mR.altKey != null && mR.altKey.length() > 1)
				values.put("r_gid", mR.altKey);
			if (mR.bodyType != null && mR.bodyType.length() > 1)
				values.put("m_gid", mR.bodyType);
			if (mR.group != null && mR.group.length() > 1)
				values.put("r_uid", mR.group);
			if (mR.key != null && mR.key.length() > 1)
				values.put("school_id", mR.key);
			if (mR.getFromName() != null)
				values.put("from_name", mR.getFromName());
			if (mR.getToName() != null)
				values.put("to_name", mR.getToName());
			values.put("version", mR.size);
			values.put("msg_flag", mR.flags);
			// timestamp is always supplied, so the CURRENT_TIMESTAMP default never applies to rows
			// from this method; every message reader orders by this value, newest first.
			values.put("timestamp", mR.timestamp);
			
			// insert returns -1 on failure, for example a duplicate msgid, and that case returns
			// false.
			long id = db.insert("tbl_message", null, values);
			if (id < 0)
				LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", " Error inserting row in message table");
			else
				status = true;
		} catch (SQLiteFullException ex) {
			// A full database is shown to the user through appContext and the method returns
			// false.
			Toast.makeText(appContext, "Database full; Message cannot be saved. Please delete old messages", Toast.LENGTH_LONG).show();
		}
		catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL  error in addMessage:" + ep.getMessage());
			ep.printStackTrace();
		} catch (Exception e) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", " addMessage error:" + e.getMessage());
		}
		return status;
	}
	
	public boolean addMessageWithEvent(MessageRecord mR, CalendarEvent evt) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();
		// Both value sets are built before the transaction opens, so the transaction covers only
		// the two inserts.
		ContentValues values = new ContentValues();
		ContentValues valuesEvt = new ContentValues();
		values.put("msgid", mR.messageId);
		values.put("msgtype", mR.getMsgType());
		if (mR.sender != null && mR.sender.length() > 1)
			values.put("parent_msgid", mR.sender);
		values.put("content", mR.attachmentName);
		if (mR.fileName != null && mR.fileName.length() > 1)
			values.put("filename", mR.fileName);
		values.put("sender_id", mR.category);
		values.put("msggroup_id", mR.kind);
		if (mR.altKey != null && mR.altKey.length() > 1)
			values.put("r_gid", mR.altKey);
		if (mR.bodyType != null && mR.bodyType.length() > 1)
			values.put("m_gid", mR.bodyType);
		if (mR.group != null && mR.group.length() > 1)
			values.put("r_uid", mR.group);
		if (mR.key != null && mR.key.length() > 1)
			values.put("school_id", mR.key);
		if (mR.getFromName() != null)
			values.put("from_name", mR.getFromName());
		if (mR.getToName() != null)
			values.put("to_name", mR.getToName());
		values.put("version", mR.size);
		values.put("msg_flag", mR.flags);
		values.put("timestamp", mR.timestamp);
	
		// deleteMessageWithEvent and updateEvent find events by message id, so evt.getMsgId() has
		// to equal mR.title for the two rows to stay linked.
		valuesEvt.put("evt_uid", evt.getUid());
		valuesEvt.put("msgid", evt.getMsgId());
		valuesEvt.put("evt_name", evt.getName());
		if (evt.getDesc() != null)
			valuesEvt.put("evt_desc", evt.getDesc());
		if (evt.getLocation() != null)
			valuesEvt.put("evt_loc", evt.getLocation());
		valuesEvt.put("evt_color", evt.getColor());
		valuesEvt.put("evt_start", evt.getStart());
		valuesEvt.put("evt_end", evt.getEnd());
		valuesEvt.put("evt_sday", evt.getStartDay());
		valuesEvt.put("evt_nday", evt.getEndDay());
		valuesEvt.put("evt_mon_s", evt.getStartMonth());
		valuesEvt.put("evt_mon_nd", evt.getEndMonth());
		valuesEvt.put("evt_year_s", evt.getStartYear());
		valuesEvt.put("evt_year_nd", evt.getEndYear());
		valuesEvt.put("flag", evt.getFlag());
	
		db.beginTransaction(); 
		/* begin transaction insures that the message is updated only if the event(child)
		* is updated. if not rollback */
		boolean status = false;
		try {
			// The message row goes in first; the event is inserted only after it succeeds.
			long id = db.insert("tbl_message", null, values);

			// Returning inside the try still runs the finally; without setTransactionSuccessful,
			// endTransaction rolls the work back. Example: the message insert gives id 12 and the
			// event insert gives -1, so false is returned and no message row remains.
			if (id < 0) {
					LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", " Error inserting row in message table");	
					return status;
			}
			// evt_id is not put, so SQLite assigns the next rowid.
			long id1 = db.insert("tbl_evt", null, valuesEvt);
			if (id1 < 0) {
				return status;
			}
			status = true;
		  	db.setTransactionSuccessful();
			LogConfig.info(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", " inserting event in Event table");
			return true;
		} catch(SQLiteFullException ex) {
			Toast.makeText(appContext, "Database full; operation abandoned. Please delete old messages", Toast.LENGTH_LONG).show();
		}
		catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL  error in addEvent:" + ep.getMessage());
			ep.printStackTrace();
		} catch (Exception e) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", " addEvent error:" + e.getMessage());
		} finally {
		    db.endTransaction(); 
		}
		return status;
	}

	public ArrayList<MessageRecord> getMessages(int mflag, int limitf, int offsetf, String colname, String colvalue) {
		try {
            messageCache.clear();  

			SQLiteDatabase db = this.getReadableDatabase();

            String selectQuery;
            // colname is placed into the SQL as written and must be a tbl_message column name;
            // only colvalue is escaped.
            if (colname != null)
            	selectQuery = "SELECT * FROM tbl_message WHERE " 
            			+ colname +	" = " + DatabaseUtils.sqlEscapeString(colvalue) + " AND ";
            else 
            	selectQuery = "SELECT * FROM tbl_message WHERE ";
            
            /* any of the requested flag bits set, none of the bits in 57344 set */
           selectQuery += "msg_flag & " + mflag + " AND "
            			+ "NOT (msg_flag & 57344)" 
            			+ " ORDER BY timestamp DESC"
            			+ " LIMIT " + limitf + " OFFSET " 	+ offsetf;
			// Example: mflag 2, limit 20, offset 40, colname msggroup_id, value g1 selects rows of
			// group g1 with bit 2 set and none of the excluded bits, newest first, rows 41 to 60.
			// With mflag 0, msg_flag & 0 is always 0, so nothing matches.
			Cursor cursor = db.rawQuery(selectQuery, null);	
			
			if(cursor != null && cursor.moveToFirst()) {
				do  {	
					MessageRecord msgRecord = new MessageRecord(cursor.getString(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getString(4),
							cursor.getString(5),
							cursor.getString(6),
							cursor.getString(7),
							cursor.getString(8),
							cursor.getString(9),
							cursor.getInt(10),
							cursor.getInt(11),
							cursor.getString(12),
							cursor.getString(13),
							cursor.getLong(14),
							cursor.getInt(15),
							cursor.getInt(16),
							cursor.getInt(17)); 
					messageCache.add(msgRecord);
				} while (cursor.moveToNext());
				cursor.close();
				return messageCache;
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
		}
		// null, not an empty list, when nothing matches or on any error, since the generic catch
		// is empty.
		return null;
	}
	
	/* Gets the responses for a message, matching limits provided */
	public ArrayList<MessageRecord> getRepliesForMessage(String pmsgid, int limitf, int offsetf) {
		try {
            messageCache.clear();
			SQLiteDatabase db = this.getReadableDatabase();
			// Matches only rows whose parent_msgid is this id, so replies to replies are not
			// included. Example: limit 10, offset 10 gives the second page of ten, newest first.
			String selectQuery = "SELECT * FROM tbl_message" 
					+ " WHERE parent_msgid = " + DatabaseUtils.sqlEscapeString(pmsgid) 
					+ " ORDER BY timestamp DESC"
					+ " LIMIT " + limitf + " OFFSET " + offsetf;

			Cursor cursor = db.rawQuery(selectQuery, null);
			if(cursor != null && cursor.moveToFirst()) {
				do  {	
					MessageRecord msgRecord = new MessageRecord(cursor.getString(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getString(4),
							cursor.getString(5),
							cursor.getString(6),
							cursor.getString(7),
							cursor.getString(8),
							cursor.getString(9),
							cursor.getInt(10),
							cursor.getInt(11),
							cursor.getString(12),
							cursor.getString(13),
							cursor.getLong(14),
							cursor.getInt(15),
							cursor.getInt(16),
							cursor.getInt(17)); 
					messageCache.add(msgRecord);
				} while (cursor.moveToNext());
				cursor.close();
				return messageCache;
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
		return null;
	}

	/* Gets the top level threads allowed for display and matching limits for the user and group supplied */
	public ArrayList<MessageRecord> getTopLevelMessages(String gid, int limitf, int offsetf, String other_gid1, int msg_flag) {
		try {
            messageCache.clear();  

			SQLiteDatabase db = this.getReadableDatabase();

            String selectQuery;
            // Here msg_flag is an exclusion mask: in SQLite & binds tighter than =, so a row
            // passes only when none of those bits are set. Example: with msg_flag 6, a row flagged
            // 4 is dropped and a row flagged 1 is kept.
            if (other_gid1 == null) { 
            	selectQuery = 
            			"SELECT * FROM tbl_message" 
            			+ " WHERE (msg_flag & " 
            			+ msg_flag + " = 0) AND " 
            			+ "msggroup_id" 
            			+ " = " + DatabaseUtils.sqlEscapeString(gid)
            			+ " AND parent_msgid IS NULL" 
            			+ " ORDER BY timestamp DESC"
            			+ " LIMIT " + limitf + " OFFSET " + offsetf;
            } else {
            	// With a second group id, top-level messages of both groups are merged into one
            	// page ordered by timestamp.
            	selectQuery = 
            			"SELECT * FROM tbl_message" 
            			+ " WHERE (msg_flag & "		+ msg_flag + " = 0) AND (" 
            			+ "msggroup_id = " +  DatabaseUtils.sqlEscapeString(gid) 
            			+ " OR msggroup_id" 
            			+ " = " + DatabaseUtils.sqlEscapeString(other_gid1) 	
            			+ ") AND parent_msgid IS NULL"					
            			+ " ORDER BY timestamp DESC"
            			+ " LIMIT " 				+ limitf 						+ " OFFSET " 		+ offsetf;
            }
			Cursor cursor = db.rawQuery(selectQuery, null);	
			
			if(cursor != null && cursor.moveToFirst()) {
				do  {	
					MessageRecord msgRecord = new MessageRecord(cursor.getString(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getString(4),
							cursor.getString(5),
							cursor.getString(6),
							cursor.getString(7),
							cursor.getString(8),
							cursor.getString(9),
							cursor.getInt(10),
							cursor.getInt(11),
							cursor.getString(12),
							cursor.getString(13),
							cursor.getLong(14),
							cursor.getInt(15),
							cursor.getInt(16),
							cursor.getInt(17)); 
					messageCache.add(msgRecord);
				} while (cursor.moveToNext());
				cursor.close();
				return messageCache;
			}
		} catch (SQLiteException ex) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getMessageTopLevel: " + ex.toString());
			ex.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
		return null;
	}
	
	// Getting the single Message record from message table
	public MessageRecord getMessage(String mid) {
		MessageRecord msgRecord = null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			
			Cursor cursor = db.rawQuery("SELECT * FROM tbl_message" 
							+ " WHERE msgid = " + DatabaseUtils.sqlEscapeString(mid), null);
			if (cursor != null && cursor.moveToFirst()) {
				msgRecord = new MessageRecord(cursor.getString(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getString(5),
						cursor.getString(6),
						cursor.getString(7),
						cursor.getString(8),
						cursor.getString(9),
						cursor.getInt(10),
						cursor.getInt(11),
						cursor.getString(12),
						cursor.getString(13),
						cursor.getLong(14),
						cursor.getInt(15),
						cursor.getInt(16),
						cursor.getInt(17)); 
				cursor.close();
			}
			// null when no message has this id.
			return msgRecord;
		} catch (SQLiteException ex) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getMessageForId");
			ex.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
		return null;
	}

	public void updateMessageTimestamp(String mid, long timestamp) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();
			ContentValues values = new ContentValues();
			// Changing timestamp moves the message within every list the readers order by
			// timestamp.
			values.put("timestamp", timestamp);
			db.update("tbl_message", values, "msgid = ?",	new String[] { String.valueOf(mid) });
		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "updateMessage returned error for " + mid	+ ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void updateMessageInt(String pmid, String field_name, int attr_value) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();
			ContentValues values = new ContentValues();
			// field_name is used as the column name directly; a name not in tbl_message makes
			// update throw SQLiteException, which is logged.
			values.put(field_name, attr_value);
			db.update("tbl_message", values, "msgid = ?",	new String[] { String.valueOf(pmid) });
		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in updateMessage: " + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
	}

	public void updateMessageField(String pmid, String field_name, String str) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();
			ContentValues values = new ContentValues();
			// Same column-name rule as updateMessageInt, for text columns such as content or
			// filename.
			values.put(field_name, str);
			db.update("tbl_message", values, "msgid = ?",	new String[] { String.valueOf(pmid) });
		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in updateMessageStr: " + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
	}
	
	public void setMessageFlag(String pmid, int attr_value) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();
			
			// ORs the bits in: msg_flag 5 with attr_value 2 becomes 7, and bits already set stay
			// set.
			String str = "UPDATE tbl_message" 
					+ " SET msg_flag = msg_flag |" + attr_value
					+ " WHERE msgid = " + DatabaseUtils.sqlEscapeString(pmid);
			 db.execSQL(str);

		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in setMessageFlag: " + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
		}
	}
	
    public void clearMessageFlag(String pmid, int attr_value) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();
			
			// Clears only the given bits: msg_flag 7 with attr_value 4 becomes 3.
			String str = "UPDATE tbl_message" 
					+ " SET msg_flag = msg_flag & ~" + attr_value
					+ " WHERE msgid = " + DatabaseUtils.sqlEscapeString(pmid);
			 db.execSQL(str);

		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in clearMessageFlag" + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
    }

	// delete existing message; if none found do fail silently
	public void deleteMessage(String mid) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();
			// Removes only this row; replies naming it as parent and its tbl_evt rows stay, which
			// deleteMessageReplies and deleteMessageWithEvents handle.
			db.delete("tbl_message", "msgid = ?",
					new String[] { String.valueOf(mid) });
		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler",
					"SQL returned error in deleteMessage" + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
	}

	// delete a message together with its calendar events in one transaction
	public void deleteMessageWithEvents(String mid) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();
		// The event rows are deleted before the message, and both deletes commit only if neither
		// throws.
		db.beginTransaction();
		try {
			db.delete("tbl_evt", "msgid = ?", new String[] { String.valueOf(mid) });
			db.delete("tbl_message", "msgid = ?", new String[] { String.valueOf(mid) });
			db.setTransactionSuccessful();
		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler",
					"SQL returned error in deleteMessage" + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	// delete all replies to the message identified by pmid 
	// pmid passed null deletes every message
	public void deleteMessageReplies(String pmid) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();
			// A null pmid deletes every row in tbl_message, not only replies.
			if (pmid != null)
				db.delete("tbl_message", "parent_msgid = ?",
					new String[] { String.valueOf(pmid) });
			else
				db.delete("tbl_message", null, null);
			
		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler",
					"SQL returned error in deleteAllMessage: " + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		}
	}
	
	// Return list of attachment filenames of all replies to a message
	public ArrayList<String> getAttachmentFilenames(String pmid) {
		// null both for a null id and when no reply has a filename; an empty list is never
		// returned.
		if (pmid == null)
			return null;
		try {
			SQLiteDatabase db = this.getReadableDatabase();
			// Skips NULL and empty names; addMessage already stores names of one character or less
			// as NULL.
			Cursor cursor  =	db.rawQuery("SELECT filename FROM tbl_message"
					+ " WHERE parent_msgid = " + DatabaseUtils.sqlEscapeString(pmid) + " AND NOT ("
					+ "filename IS  NULL " 
					+ " OR filename = '' )", null);

			if (cursor != null && cursor.moveToFirst()) {
				ArrayList<String> mlist = new ArrayList<String>();
				do  {
					mlist.add(cursor.getString(0));
				} while (cursor.moveToNext());
				cursor.close();
				return mlist;
			}
			return null;
		} catch (SQLiteException ep) {
			ep.printStackTrace();
			return null;
		} catch (Exception e) {
			throw e;
		}
   }

	/* 
	 * **************************************************************************************************************************
	 * DIRECTORY TABLE ROUTINES
	 * **************************************************************************************************************************
	 */

	public void addDirectoryStudent(DirectoryStudent ds) {
		// Fetched outside the try, so a failure to open the database reaches the caller.
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();

		ContentValues values = new ContentValues();
		try {
			values.put("student_id", ds.getId());
			values.put("student_fname", ds.getFirstName());
			values.put("student_lname", ds.getLastName());
			values.put("groupid", ds.getGroupId());
			values.put("school_id", ds.getSchoolId());
			// Parent ids are encrypted with the student id as key, and getStudentsInGroup decrypts
			// them with column 0, so the stored student id is what makes them readable.
			String p1 = AppSession.encryptString(ds.getId(), ds.getParent1());
			String p2 = AppSession.encryptString(ds.getId(), ds.getParent2());
			values.put("parent1_id", p1);
			values.put("parent2_id", p2);
			// timestamp is left to its default, the UTC text that deleteOldStudentEntries
			// compares; an existing student_id makes insert return -1 and the old row stays.
			db.insert("tbl_dir", null, values);
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in addOnetoDirectory");
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// delete student directory entries older than the given number of days
	public void deleteOldStudentEntries(int days) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.enableWriteAheadLogging();
		try {
			// Example: days 30 removes rows stored more than 30 days before now; CURRENT_TIMESTAMP
			// and datetime('now') are both UTC, so the comparison lines up.
			db.execSQL("DELETE FROM tbl_dir" 
						+" WHERE datetime(timestamp) < datetime('now',  '-" 
						+ days + " day' )");
		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL  error"
					+ ep.getStackTrace()[0].getMethodName() + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "error at"
					+ e.getStackTrace()[0].getMethodName() + e.toString());
			throw e;
		}
	}

	public void addDirectoryUser(DirectoryUser du) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();

		ContentValues values = new ContentValues();

		try {
			values.put("id", du.getId());
			values.put("u_fname", du.getFirstName());
			values.put("u_lname", du.getLastName());
			values.put("groupid", du.getGroupId());
			values.put("school_id", du.getSchoolId());

			// An existing id makes insert return -1 and keeps the old row with its old timestamp.
			db.insert("tbl_u_dir", null, values);

		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in addRowtoUDirectory");
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// delete user directory entries older than the given number of days
	public void deleteOldUserEntries(int days) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.enableWriteAheadLogging();
		try {
			// Same age test as deleteOldStudentEntries, applied to tbl_u_dir.
			db.execSQL("DELETE FROM tbl_u_dir" 
					+" WHERE datetime(timestamp) < datetime('now',  '-" 
					+ days + " day' )");
		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL  error"
					+ ep.getStackTrace()[0].getMethodName() + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "error at"
					+ e.getStackTrace()[0].getMethodName() + e.toString());
			throw e;
		}
	}

	// Get Students from Database for viewing in App groups screen
	public ArrayList<DirectoryStudent> getStudentsInGroup(String sid, String gid) {
		ArrayList<DirectoryStudent> studentList = new ArrayList<DirectoryStudent>();
	 	SQLiteDatabase db = this.getReadableDatabase();
		// Both the school and group ids must match; a student filed under another group or school
		// is not returned.
		String selectQuery	=	"SELECT * FROM tbl_dir WHERE school_id" 
				+ " = " + DatabaseUtils.sqlEscapeString(sid) 
				+ " AND groupid = " + DatabaseUtils.sqlEscapeString(gid);
		try {
			Cursor cursor	=	db.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				do  {
					// Only non-null values are decrypted, so a NULL column gives a null parent id.
					String parent1_id_enc = cursor.getString(5);
					String parent1_id = null ;
					String parent2_id = null ;
					String parent2_id_enc = cursor.getString(6);
		 			if (parent1_id_enc != null) 
		 				parent1_id = AppSession.decryptString(cursor.getString(0), parent1_id_enc);
		 			if (parent2_id_enc != null) 
		 				parent2_id = AppSession.decryptString(cursor.getString(0), parent2_id_enc);
		 			DirectoryStudent ds = new DirectoryStudent(
		 					cursor.getString(0),
		 					cursor.getString(1),
		 					cursor.getString(2),
		 					cursor.getString(3),
		 					cursor.getString(4),
		 					parent1_id,
		 					parent2_id);		 			
					studentList.add(ds);
				} while (cursor.moveToNext());	
			}
			cursor.close();
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getAllStudentsGroup" + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Always a list, empty when nothing matches or an error occurs.
		return studentList;
	}

	// Get list of users belonging to a group
	public ArrayList<DirectoryUser> getUsersInGroup(String sid, String gid) {
		ArrayList<DirectoryUser> userList = new ArrayList<DirectoryUser>();		 
	 	SQLiteDatabase db = this.getReadableDatabase();

		// The subquery drops any directory entry whose id is in tbl_user, so the local user never
		// appears in the result.
		String selectQuery =	"SELECT * FROM tbl_u_dir"
			   	+ " WHERE school_id = " + DatabaseUtils.sqlEscapeString(sid) 
			   	+ " AND groupid = " + DatabaseUtils.sqlEscapeString(gid) 
			   	+ "AND id NOT IN"
				+ " ( SELECT id FROM tbl_user)"; 
		try {
			Cursor cursor	=	db.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				do  {	
				DirectoryUser du = new DirectoryUser(
					cursor.getString(0),
					cursor.getString(1),
					cursor.getString(2),
					cursor.getString(3),
					cursor.getString(4));		 			
				userList.add(du);
				} while (cursor.moveToNext());	
			}
			cursor.close();
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getAllUsersGroup" + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userList;
	}
	
	/* 
	 * **************************************************************************************************************************
	 * CALENDAR TABLE ROUTINES
	 * **************************************************************************************************************************
	 */	
	
	// update on editing an event: new message content and event fields in one transaction
	public void updateEvent(String msgid, String content, CalendarEvent evt) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();
		
		db.beginTransaction(); 

		ContentValues mvalues = new ContentValues();
		try {
			// tbl_evt rows are matched by msgid, so every event of that message receives the same
			// values.
			mvalues.put("content", content);
			db.update("tbl_message", mvalues, "msgid = ?",
					new String[] { String.valueOf(msgid) });

			ContentValues values = new ContentValues();
			values.put("evt_name", evt.getName());
			// A null description or location is left out, so the stored value stays rather than
			// being cleared.
			if (evt.getDesc() != null)
				values.put("evt_desc", evt.getDesc());
			if (evt.getLocation() != null)
				values.put("evt_loc", evt.getLocation());
			values.put("evt_color",evt.getColor());
			values.put("evt_start", evt.getStart());
			values.put("evt_end", evt.getEnd());
			values.put("evt_sday", evt.getStartDay());
			values.put("evt_nday", evt.getEndDay());
			values.put("evt_mon_s", evt.getStartMonth());
			values.put("evt_mon_nd", evt.getEndMonth());
			values.put("evt_year_s", evt.getStartYear());
			values.put("evt_year_nd", evt.getEndYear());
			values.put("flag", evt.getFlag());
			// If no event row has this msgid, zero rows change and the transaction still commits
			// the content update.
			db.update("tbl_evt", values, "msgid = ?",
					new String[] { String.valueOf(msgid) });
	        db.setTransactionSuccessful(); 
		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in updateEvent: " + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			throw e;
		} finally {
		    db.endTransaction(); 
		}
	}
	
	public ArrayList<CalendarEvent> getEventsForDate(int day, int month, int year) {
		ArrayList<CalendarEvent> eventList = new ArrayList<CalendarEvent>();

		SQLiteDatabase db = this.getReadableDatabase();

	    // Matches only the start-date columns, so an event spanning several days is returned only
	    // for its first day. Example: an event with evt_sday 3 and evt_mon_s 5 is returned for day
	    // 3 of month 5, not day 4.
	    String selectQuery = "SELECT * FROM tbl_evt" 
	    		+ " WHERE evt_sday = " + day 
	    		+ " AND evt_mon_s = " + month 
	    		+ " AND evt_year_s = " + year;
		try {
			Cursor cursor	=	db.rawQuery(selectQuery, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				do  {
					// Columns 0 to 15 map in order: evt_id as an int, msgid through evt_loc as
					// strings, then evt_color through flag as ints.
					CalendarEvent eRecord = new CalendarEvent(cursor.getInt(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getString(4),
							cursor.getString(5),
							cursor.getInt(6),
							cursor.getInt(7),
							cursor.getInt(8),
							cursor.getInt(9),
							cursor.getInt(10),
							cursor.getInt(11),
							cursor.getInt(12),
							cursor.getInt(13),
							cursor.getInt(14),
							cursor.getInt(15));
					eventList.add(eRecord);
				} while (cursor.moveToNext());
			}		
			cursor.close();
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getEvt " + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eventList;
	}

	public ArrayList<CalendarEvent> getEventsForMessage(String mid) {
		ArrayList<CalendarEvent> eventList = new ArrayList<CalendarEvent>();

		SQLiteDatabase db = this.getReadableDatabase();

	    // Returns every event linked to the message, empty when none.
	    String selectQuery = "SELECT * FROM tbl_evt" 
	    		+ " WHERE msgid = " + DatabaseUtils.sqlEscapeString(mid);
		try {
			Cursor cursor	=	db.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				do  {
					CalendarEvent eRecord = new CalendarEvent(cursor.getInt(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getString(4),
							cursor.getString(5),
							cursor.getInt(6),
							cursor.getInt(7),
							cursor.getInt(8),
							cursor.getInt(9),
							cursor.getInt(10),
							cursor.getInt(11),
							cursor.getInt(12),
							cursor.getInt(13),
							cursor.getInt(14),
							cursor.getInt(15));
					eventList.add(eRecord);
				} while (cursor.moveToNext());
			}		
			cursor.close();
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getEvt " + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return eventList;
	}
	
	// Clears the flag of all events starting on a date
	public void clearEventFlags(int day, int month, int year) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();
		try {
			ContentValues values = new ContentValues();
			values.put("flag", 0); 		
			// Uses the same start-date match as getEventsForDate, so it resets flag to 0 on
			// exactly the events that method returns for the date.
			db.update("tbl_evt", values, "evt_sday = '" + day + "'" +
					" AND evt_mon_s = '" + month + "'" +
					" AND evt_year_s = '" + year + "'", null);	
		} catch (SQLiteException ep) {
			LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in setEventFlag: " + ep.toString());
			ep.printStackTrace();
		}
	}
	
	/* 
	 * **************************************************************************************************************************
	 * AD TABLE ROUTINES
	 * **************************************************************************************************************************
	 */
	
	public boolean addAd(AdItem ai) {
		boolean result = true;
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();

		ContentValues values = new ContentValues();
		values.put("ad_id", ai.getAdId());
		values.put("school_id", ai.getSchoolId());
		values.put("ad_title", ai.getTitle());
		if (ai.getText() != null)
			values.put("ads_text", ai.getText());
		if (ai.getImageFile() != null)
			values.put("image_file", ai.getImageFile());
		if (ai.getContentFile() != null)
			values.put("content_file", ai.getContentFile());
		if (ai.getLink() != null)
			values.put("ads_link", ai.getLink());
		values.put("max_count", ai.getMaxCount());
		values.put("run_count", ai.getRunCount());
		values.put("current_count", ai.getCurrentCount());
		values.put("cycle_count", ai.getCycleCount());
		values.put("type", ai.getType());
		values.put("ads_pri", ai.getPriority());
		values.put("time_expiry", ai.getExpiry());	
		values.put("flag", ai.getFlag());
		// Epoch milliseconds, which hasExpiredAds and deleteExpiredAds compare with Calendar
		// times.
		values.put("timestamp", new Date().getTime());
		try {
			
			// Because the key is (ad_id, timestamp), adding the same ad_id at a different
			// millisecond gives a second row.
			long id = db.insert("tbl_ads", null, values);
			if (id < 0) {
				LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", " Error inserting row in Ad table");
				result = false;
			}
		} catch(SQLiteFullException ex) {
			Toast.makeText(appContext, "No space left in the device", Toast.LENGTH_LONG).show();
			result = false;
		}  
		catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL  error in insertAd:" + ep.getMessage());
			ep.printStackTrace();
			result = false;
		} catch (Exception e) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", " insertAd error:" + e.getMessage());
			result = false;
		} 
		return result;
	}
	
	public int getLastAdId(int priority) {
		int b_ad_id = 0;
		SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery;
        selectQuery = "SELECT MAX(ad_id)" 
        		+" FROM tbl_ads" 
        		+" WHERE ads_pri =   '" + priority + "'";
		try {
            Cursor cursor =	db.rawQuery(selectQuery, null);
             		
			if (cursor != null && cursor.moveToFirst()) {
				b_ad_id	= cursor.getInt(0);
				cursor.close();
			}
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getLastAd" + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b_ad_id;
    }
	
	public boolean hasNoAdsForSchool(String sid) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		String selectQuery		=	"SELECT * FROM tbl_ads WHERE school_id" 
				+ " = " + DatabaseUtils.sqlEscapeString(sid);
		// Returns true also when the query fails, so an error reads the same as having no ads.
		try {
			Cursor cursor	=	db.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				cursor.close();
				return false;		 			
			}
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in noAdsForSchool" + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return true;
	}
	
	public AdItem getAd(int id) {
		AdItem ad = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// ad_id is not unique on its own, so this returns the first row among any that share it.
		String selectQuery = "SELECT * FROM tbl_ads WHERE ad_id = '" + id + "'";
		
		try {
			Cursor cursor = db.rawQuery(selectQuery, null);
			if (cursor != null && cursor.moveToFirst()) {
				// AdItem takes columns 0 to 14; the stored timestamp at 15 is not passed.
				ad = new AdItem(cursor.getInt(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4),	
						cursor.getString(5),
						cursor.getString(6),
						cursor.getInt(7),
						cursor.getInt(8),
						cursor.getInt(9),
						cursor.getInt(10),
						cursor.getInt(11),
						cursor.getInt(12),
						cursor.getLong(13),
						cursor.getInt(14));
				cursor.close();
			}
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in geAd" + ep.toString());
			ep.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ad;
	}
	
	// true when the stored normal ad of a school is older than 23 hours
	public boolean hasExpiredAds() {
		boolean stat = false;
		SQLiteDatabase db = this.getReadableDatabase();
		// Joins each school's id_norm to ads with that ad_id; only the first joined row is
		// checked, so with several schools or repeated ad_ids the answer comes from one of them.
		String sql = 
			"SELECT timestamp" 
			+ " FROM tbl_ads,tbl_school" 
			+ " WHERE tbl_school.id_norm" 
			+ " = tbl_ads.ad_id";

		try {
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				long timestamp = cursor.getLong(0);
				Calendar cal = Calendar.getInstance();
				// Example: checked at 12:00, the limit is 13:00 the previous day; an ad stored at
				// 12:30 the previous day is older, so the result is true. No joined row leaves the
				// result false.
				cal.add(Calendar.HOUR_OF_DAY, -1*23);
				Date dateLim = cal.getTime();
				if(timestamp < dateLim.getTime())
					stat = true;
			}
			cursor.close();
		} catch(SQLiteException ex) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in checkAds " + ex.toString());
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}			 
		return stat;
	}
	
	// deletes ads stored more than 12 hours ago
	public void deleteExpiredAds() {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();
  		Calendar cal = Calendar.getInstance();
		// Example: at 18:00 the limit is 06:00 the same day, and every ad stored before it is
		// removed whatever its school, priority or time_expiry.
		cal.add(Calendar.HOUR_OF_DAY, -1*12);
		Date dateLim = cal.getTime();
		
		// Not wrapped in a try, so a SQL error here reaches the caller.
		db.execSQL("DELETE FROM tbl_ads WHERE " + 
				"timestamp < '" + dateLim.getTime() + "'");
	}

	public void incrementAdRunCount(int ad_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();		
		// Adds one to every row with this ad_id, which can be more than one row given the
		// composite key; errors reach the caller.
		String str = "UPDATE tbl_ads"
				+ " SET run_count = run_count + 1"
				+ "  WHERE ad_id = '" + ad_id + "'";
				 db.execSQL(str);
	}

	  public ArrayList<AdItem> getAdsByPriority(boolean prime) {
			ArrayList<AdItem> adList = new ArrayList<AdItem>();
			SQLiteDatabase db = this.getReadableDatabase();
			int priValIndex;
			// prime selects ads_pri 2 and otherwise 1, so ads with any other priority are never
			// returned here.
			if (prime)
				priValIndex = 2;
			else 
				priValIndex = 1;
			
			String selectQuery = "SELECT * FROM tbl_ads"
	        		    		+ " WHERE ads_pri = '" + priValIndex + "'";
	        		    
			try {
				Cursor cursor	=	db.rawQuery(selectQuery, null);
				if (cursor != null && cursor.moveToFirst()) {
					do  {
						AdItem adi = new AdItem(cursor.getInt(0),
								cursor.getString(1),
								cursor.getString(2),
								cursor.getString(3),
								cursor.getString(4),	
								cursor.getString(5),
								cursor.getString(6),
								cursor.getInt(7),
								cursor.getInt(8),
								cursor.getInt(9),
								cursor.getInt(10),
								cursor.getInt(11),
								cursor.getInt(12),
								cursor.getLong(13),
								cursor.getInt(14));
						adList.add(adi);
					} while (cursor.moveToNext());
				}		
			cursor.close();
			} catch (SQLiteException ep) {
				LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getAdsStat " + ep.toString());
				ep.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return adList;
		}
	  
		public AdItem getNextAd(String schoolId, int lastAdid, int adType) { 
			AdItem ad = null;
			SQLiteDatabase db = this.getReadableDatabase();
		    	
			// Returns one ad of this school and priority with an ad_id above lastAdid, or null
			// when there is none. Example: ids 3, 5 and 8 with lastAdid 5 can only return 8.
			// Without ORDER BY, which qualifying row comes first is up to SQLite.
			String selectQuery = "SELECT * FROM tbl_ads" 
	    		    		 	+ " WHERE school_id = " + DatabaseUtils.sqlEscapeString(schoolId) 
	    		    		 	+ " AND ads_pri = '" + adType + "'" 
	    		    		 	+ " AND ad_id > '" + lastAdid + "'"
	    		    		 	+ " LIMIT 1";
			try {
				Cursor cursor = db.rawQuery(selectQuery, null);
				if (cursor != null && cursor.moveToFirst()) {
					ad = new AdItem(cursor.getInt(0),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getString(4),	
							cursor.getString(5),
							cursor.getString(6),
							cursor.getInt(7),
							cursor.getInt(8),
							cursor.getInt(9),
							cursor.getInt(10),
							cursor.getInt(11),
							cursor.getInt(12),
							cursor.getLong(13),
							cursor.getInt(14));
					cursor.close();
				}
			} catch (SQLiteException ep) {
				LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getNextAd" + ep.toString());
				ep.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ad;
		}
	
/* 
 * **************************************************************************************************************************
 *  UICOUNTER TABLE ROUTINES  
 * **************************************************************************************************************************
 */
	public boolean createCounter(String sid) {
		boolean result = true;
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();

		ContentValues values = new ContentValues();
		// Only school_id is set, so every counter column starts at its default 0.
		values.put("school_id", sid);
	
		try {
			// A second call for the same school hits the primary key, insert returns -1 and the
			// result is false.
			long id = db.insert("tbl_uicounter", null, values);
			if (id < 0) {
				LogConfig.warning(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", " Error inserting row in tbl_uicounter");
				result = false;
			}
		} catch(SQLiteFullException ex) {
			Toast.makeText(appContext, "No space left in the device", Toast.LENGTH_LONG).show();
			result = false;
		} catch (SQLiteException ep) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL  error in createCounter:" + ep.getMessage());
			ep.printStackTrace();
			result = false;
		} catch (Exception e) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", " createCounter error:" + e.getMessage());
			result = false;
		} 
		return result;
	}

	 public void incrementSchoolCounter(String sid, String colName) {
			SQLiteDatabase db = this.getWritableDatabase();
			if (getSdkVersion() >= 11)
				db.enableWriteAheadLogging();
			
			// colName goes into the SQL unescaped and must name a counter column; a school without
			// a createCounter row is not changed, and SQL errors reach the caller.
			String sql = "UPDATE tbl_uicounter" 
					+ " SET " + colName + " = " + colName + " + 1"
					+ " WHERE school_id = " + DatabaseUtils.sqlEscapeString(sid);
			db.execSQL(sql);
	    }
	 
	 public int getCounter(String sid, String flag_name) {
			SQLiteDatabase db = this.getReadableDatabase();
			// flag_name is placed into the SQL as written; 0 is returned when the school has no
			// counter row or the query fails.
			String selectQuery = "SELECT " + flag_name + " FROM tbl_uicounter"
					+ " WHERE school_id =  " + DatabaseUtils.sqlEscapeString(sid);
			int flag = 0;
			try {
				Cursor cursor = db.rawQuery(selectQuery, null);

				if (cursor != null && cursor.moveToFirst()) {
					flag = cursor.getInt(0);
					cursor.close();
				}
			} catch (SQLiteException ep) {
				LogConfig.error(LogConfig.Module.MOD_DB, "CC_DatabaseHandler", "SQL returned error in getCounter" + ep.toString());
				ep.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return flag;
	    }
	
	public void setCounter(String sid, String flag_name, int count) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (getSdkVersion() >= 11)
			db.enableWriteAheadLogging();
		    // Overwrites the named counter; count is quoted, but the INT column stores it as a
		    // number, and SQL errors reach the caller.
		    String str = "UPDATE tbl_uicounter SET " + flag_name + " = '" + count + "'" 
		    						+ " WHERE school_id = " + DatabaseUtils.sqlEscapeString(sid);
		    db.execSQL(str);
	}

}
