package com.calnodex.classconnect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Calendar;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Copies the user database into one of three rotating slot files under external storage, and
 * restores it from a chosen file.
 */
public class DatabaseBackup {

    private static final String backupDir = Environment.getExternalStorageDirectory()
            + "/backup";
    /**
     * Shared static state, rewritten by every getBackupPath and backupDatabase call, so it holds
     * the key from the latest call.
     */
    protected static String dbFileKey;

    // 0th slot      
    //     backup/0.dbFileKey      
    // 1st slot      
    //     backup/1.dbFileKey      
    // 2nd slot      
    //     backup/2.dbFileKey

    /**
     * The user must pass in 0 or 1 or 2, which represents the slot from which
     * the backup must be read.
     *
     * @param slot
     *
     * @return The path corresponding to the slot, or null on error.  
     * @throws  NoSuchProviderException  
     * If the file key cannot be computed.
     * @throws  InvalidKeyException      
     * If the file key cannot be computed.
     * @throws BadPaddingException 
     * If the file key cannot be computed.
     * @throws IllegalBlockSizeException 
     * If the file key cannot be computed.
     * @throws NoSuchAlgorithmException 
     * If the file key cannot be computed.
     * @throws NoSuchPaddingException 
     * If the file key cannot be computed.
     */
    public static String getBackupPath(int slot, String userKey)
            throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // File names depend on userKey, so a backup can only be located again with the same key.
        dbFileKey = AppSession.encryptToHex(userKey,
                "userData.Db");

        // Any slot outside 0 to 2 returns null. The key is computed first, so its exceptions can
        // still be thrown for a bad slot.
        switch (slot) {
            case 0:
                return backupDir + "/0." + dbFileKey;
            case 1:    
                return backupDir + "/1." + dbFileKey;
            case 2:  
                return backupDir + "/2." + dbFileKey;
            default:
                return null;
        }

    }

    /**
     * Schedule a daily inexact alarm at 21:30 (GMT+05:30), which fires intent
     * with action "android.intent.action.CC_BACKUP", which causes
     * CC_AlarmReceiver to execute and the backup to be performed. An existing
     * backup pending intent is reused.
     *
     * @param myContext
     */
    public static void scheduleBackup(Context myContext) {

        Intent alarmIntent = new Intent(myContext, CC_AlarmReceiver.class);
        alarmIntent.setAction("android.intent.action.CC_BACKUP");
        // reuse the pending intent if it already exists
        PendingIntent pendIntentCheck = PendingIntent.getBroadcast(myContext, 0,
                alarmIntent, PendingIntent.FLAG_NO_CREATE);

        // otherwise get a new pending intent reference 
        if (pendIntentCheck == null) {
            pendIntentCheck = PendingIntent.getBroadcast(myContext, 0,
                    alarmIntent, 0);
        }

        // Set the alarm to start 
        Calendar calendar = Calendar.getInstance(TimeZone
                .getTimeZone("GMT+05:30"));
        // Only hour, minute and second are set, so the date and milliseconds stay at now. Called
        // after 21:30 there, the first trigger is already past and AlarmManager fires it soon.
        calendar.set(Calendar.HOUR_OF_DAY, 21);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 00);
        AlarmManager am = (AlarmManager) myContext
                .getSystemService(Context.ALARM_SERVICE);
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. Delivery is inexact and may drift.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), 24 * 60 * 60 * 1000, pendIntentCheck);

        LogConfig.logInfo(LogConfig.Module.MOD_MAIN, "CC_DB_Backup_Restore", "the alarm set at " + calendar.getTime());
    }

    /**
     * Handy method for copying files from src to dst.
     *
     * @param src source file
     * @param dst destination file
     *
     * @throws IOException
     */
    private static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        // FileOutputStream truncates dst, so the copy replaces any old content.
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Returns true if the external storage is mounted.
     *
     * @return
     */
    public static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * backup the userDatabase to backupDir/n.dbFileKey
     * this is where n is ((timeInDays) % 3), where timeInDays denotes
     * the number of days since 1-1-1970.
     *
     * @return                     
     * true if the backup is successful.
     */
    public static boolean backupDatabase(String userKey) {

        try {

            // if there is no external storage mounted, give up
            if (!DatabaseBackup.isExternalStorageMounted())
                return false;

            File sourceFile = DataStore.databaseFile();
            File destFile = new File(backupDir);

            // Same key derivation as getBackupPath, so paths built there match files written here.
            dbFileKey = AppSession.encryptToHex(userKey,
                    "userData.Db");

            // the name of the backup file, using a unique naming scheme.
            String destFilePath = backupDir + "/"
                    + backupSlot() + "."
                    + dbFileKey;

            // Make the backup directory if it does not exist
            // If we cannot write, then give up.
            if (!destFile.exists())
                destFile.mkdirs();
            // This checks the backup directory, not the file.
            if (!destFile.canWrite())
                return false;

            // Delete the destination file if it exists
            destFile = new File(destFilePath);
            // Deleting first means createNewFile below starts from a fresh empty file.
            if (destFile.exists())
                destFile.delete();

            // create the destination file, or give up if we are unable to do so
            if (!destFile.createNewFile())
                return false;

            // finally, copy the file.
            copyFile(sourceFile, destFile);
            return true;
        } catch (SQLiteFullException e) {
            // out of space
            return false;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    // computes which slot the current backup should be placed in
    private static int backupSlot() {
        // current time in milliseconds
        long createdTimeInMillis = System.currentTimeMillis();

        // Subtracting the remainder and then dividing equals plain division, counting whole UTC
        // days. For example, 1,000,000,000,000 ms is day 11574, and 11574 % 3 = 0, so slot 0. The
        // next day goes to slot 1, and the slot changes at UTC midnight.
        long timeDiffInMillis = createdTimeInMillis
                - (createdTimeInMillis % 86400000L);

        long timeInDays = timeDiffInMillis / (86400000L);

        // map the day count onto one of the three slots
        int backupSlot = (int) (timeInDays % 3);

        return backupSlot;
    }

    /**
     * Returns true if the file opens as a database and passes the integrity
     * check.
     *
     * @param fileName
     * @return
     */
    protected static boolean isValidDatabase(String fileName) {
        // A null name returns false. A file that is not a database makes openDatabase throw
        // SQLiteException, which restoreDatabase catches.
        if (fileName != null) {
            // try opening the database, and see if there is any integrity
            // violation.  
            SQLiteDatabase uDb = SQLiteDatabase.openDatabase(fileName, null,
                    SQLiteDatabase.OPEN_READONLY);
            if (uDb.isDatabaseIntegrityOk()) {
                uDb.close();
                return true;
            }
        }
        return false;
    }

    /**
     * Restores the database file from the specified sourcePath
     * to dbFile.
     *
     * @param sourcePath
     *
     * @return     
     * true if the restoration succeeded, false otherwise.
     */
    public static boolean restoreDatabase(String sourcePath) {

        try {
            File dbFile = DataStore.databaseFile();
            // Checks sanity of the source db file.  

            File sourceFile = new File(sourcePath);
            // The source is checked before the live database is touched, so a missing or invalid
            // backup leaves it in place.
            if (!sourceFile.exists() || !sourceFile.canRead()
                    || !isValidDatabase(sourcePath)) {
                return false;
            } else if (dbFile != null) {
                // there is already an existing user db, so delete it
                if (dbFile.exists())
                    dbFile.delete();
                // Make the user db.
                dbFile.createNewFile();
            }

            // Now we should have a valid source database we can copy
            // over the existing user database
            copyFile(sourceFile, dbFile);
            return true;
        } catch (SQLiteFullException e) {
            // out of space
            return false;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

}
