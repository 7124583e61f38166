/*
 * Holds the app's shared session state and the helpers that screens and the connection code call.
 * State lives in public static fields, such as reply flags, result codes, parent and child names
 * and directory-loaded markers, so any class can set or read it without a reference. initData must
 * run once before instance methods that use store or crypto, since it sets both. Records for the
 * user, schools, groups and directory entries go through DataStore. Images, thumbnails and
 * documents are kept in the public Pictures, Pictures/thumbs and Documents/doc folders.
 * encryptString and decryptString are static but reach the cipher through the singleton, so they
 * also depend on getInstance and initData having run.
 */
package com.calnodex.classconnect;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Only one instance exists, because the constructor is private; it carries no data until initData
 * fills context, crypto and store.
 */
public class AppSession {

    /**
     * Stays null until getInstance is first called; the static encryptString and decryptString
     * dereference it.
     */
    private static  AppSession instance = null;
    private boolean enabled = true;
    public static boolean exitRequested = false;

    public static int sessionMode = 1;

    /**
     * User levels; defaultLevel is the state given to the temporary user record that initData
     * creates on first run.
     */
    public static int unregisteredLevel = 0;
    public static int pendingLevel = 1;
    public static int defaultLevel = 0;
    public static int retryLevel = 2;
    private static int initialized = 0;  //Goes to 1 only 1-time at app startup

    public static boolean parentInfoPending = false;
    public static String parentFirstName = "";
    public static String newPasscode = "";

    public static String parentLastName = "";
    public static String childFirstName = "";

    public static String childLastName = "";

    public static String studentId = "";
    private static String imei = "";
    public static boolean isRealDevice = false;

    /**
     * Acknowledgement flags and result codes, one pair per request kind, kept static so the code
     * that records an outcome and the screen that checks it share one value.
     */
    public static boolean groupRetireAcked = false;
    public static int groupJoinResult = 0;
    public static boolean groupCreateAcked = false;
    public static int parentInfoResult = 0;
    public static boolean newPasscodeAcked = false;
    public static String groupCreatePasscode = "";
    public static boolean groupJoinAcked = false;
    public static boolean refreshPending = false;

    public static String serverUrl;
    /**
     * Both encryptString and decryptString pass this same IV, so a value can only be decrypted
     * with the IV it was encrypted with.
     */
    private static String cipherIv = "0000000000000000"; //All zeros in this case

    /**
     * Set in initData and left null if AesCipher construction throws; in that case encryptField,
     * encryptString and decryptString fail with NullPointerException.
     */
    AesCipher crypto = null;

    /**
     * Assigned once by initData from its argument.
     */
    private Context context;

    /**
     * Null until initData runs, so every user, school, ad and group method below needs initData
     * first.
     */
    DataStore store;

    public static boolean groupLeaveAcked = false;
    public static boolean parentInfoAcked = false;
    public static int primaryAdType = 1;
    public  static int secondaryAdType = 2;
    public static int groupRetireResult = 0;

    public static int groupLeaveResult = 0;
    public static int listSize = 80;
    // Set to 1 by ClassConnection when the student or staff directory has arrived.
    public static int studentsLoaded = 0;
    public static int staffLoaded = 0;

    /**
     * Opaque dark green, which Color.rgb packs as an ARGB int with alpha 255.
     */
    public static final int defaultColor = Color.rgb(0, 128, 64);

    // The screens wait for the server's reply to a request on this thread, not on the UI thread,
    // and show the outcome with runOnUiThread.
    private static HandlerThread replyThread;

    /**
     * Starts the thread only on the first call and hands every caller the same Looper.
     * Synchronization stops two first callers from starting two threads, and the thread is never
     * quit, so it lasts as long as the process.
     */
    static synchronized Looper replyLooper() {
        if (replyThread == null) {
            replyThread = new HandlerThread("CC_Reply");
            replyThread.start();
        }
        return replyThread.getLooper();
    }

    private AppSession(){
    }

    /**
     * Creates the instance lazily on first call; it holds no data until initData is called on it.
     */
    public static AppSession getInstance(){

        if(instance==null){
            instance = new AppSession();

        }
        return instance;
    }

    void initData(Context ctx) {
        // Later calls are no-ops, so the context, server URL and device id stay as the first
        // caller set them.
        if (initialized == 1) {
            return;
        }
        LogConfig.logInfo(LogConfig.Module.MOD_UTILS, "CC_Utils", "initData: 1st time initialization...");
        initialized = 1;
        context = ctx;
        // Keeps a cipher that already exists; a failed construction leaves crypto null without
        // stopping initialization.
        if (crypto == null) {
            try {
                crypto = new AesCipher();
            } catch (Exception e) {
                // crypto stays null if the cipher cannot be created
            }
        }
        // Matches any product name containing "sdk", with optional underscores around it, such as
        // "sdk_gphone_x86", which is how emulator images are recognised.
        if (Build.PRODUCT.matches(".*_?sdk_?.*")) {
            LogConfig.logInfo(LogConfig.Module.MOD_UTILS, "CC_Utils", "RUNNING ON EMULATOR");
            isRealDevice = false;
            imei = "EMULATORIMEI";
            // The system property "classconnect.server" overrides the default server; both
            // branches read it the same way.
            serverUrl = System.getProperty("classconnect.server", "https://api.school-app.example:3915");
        } else {
            LogConfig.logInfo(LogConfig.Module.MOD_UTILS, "CC_Utils", "RUNNING ON ACTUAL DEVICE");
            isRealDevice = true;
            serverUrl = System.getProperty("classconnect.server", "https://api.school-app.example:3915");
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Sets a placeholder id depending only on whether the telephony service is present; no
            // hardware identifier is read.
            imei = tm != null ? "DEFAULTIMEI" : "DEVICEIMEI";
        }
        store = DataStore.getInstance(ctx);
        // A missing user record marks the app's first run on this device.
        if (store.getUser() == null) {
            LogConfig.logInfo(LogConfig.Module.MOD_UTILS, "CC_Utils", "App coming up on phone for 1st time; creating temp user record");
            // Temporary id and name, empty phone and SMS code, reg code "0", state defaultLevel
            // and role 0; the real values are written later through the setters below.
            UserRecord user = new UserRecord("CCTMPUID00", "Temporary Name", "", "", "0", defaultLevel, 0);
            store.updateUserRecord(1, user);
            // Attachment folders are created only on first run; later runs expect them to be there
            // already.
            createDirectories();
        } else {
            LogConfig.logInfo(LogConfig.Module.MOD_UTILS, "CC_Utils", "App already run before; hence using existing user record");
        }
    }

    /**
     * Month is zero-based as in Calendar, so 11 means December, and the local time zone applies.
     * Calendar is lenient, so day 32 of month 0 rolls into the next month. Zeroing milliseconds
     * makes equal inputs give equal results.
     */
    public static long toMillis(int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Removes a saved image and its "T"-prefixed thumbnail, using the names saveImageFromUri
     * writes. Returns true if either delete succeeds: a deleted thumbnail with no main file still
     * gives true.
     */
    public boolean deleteImage(String fileName){
        boolean result = false;
        File pictDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File scaledFile = new File(pictDir.getAbsolutePath()+"/"+fileName);
        File thumbsFile = new File(pictDir.getAbsolutePath()+"/thumbs/T"+fileName);

        if (thumbsFile.exists()) {
            result = thumbsFile.delete();
        }
        if (scaledFile.exists()) {
            result = result | scaledFile.delete();
        }
        return result;
    }

    /**
     * Passes key and IV through unchanged, unlike encryptString, which hashes the key and always
     * uses cipherIv.
     */
    public String encryptField(String key, String plainText, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException  {
        return crypto.encrypt(plainText, key, iv);
    }

    public void setEnabled(boolean _enabled){
        enabled = _enabled;
    }
    public boolean isEnabled() {
        return enabled;
    }

    public static String getMimeType(String url) {
        String type = null;
        // Takes the text after the last dot: "report.PDF" gives "pdf" and then "application/pdf".
        // A name with no dot is used whole as the extension. An unknown extension returns null.
        String array[] = url.split("\\.");
        String extension = array[array.length-1].toLowerCase();
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    private static final String[] imageExtensions = {"jpg","png","gif","jpeg"};

    /**
     * Checks the suffix only and ignores case, so "Photo.JPEG" matches through "jpeg".
     */
    public static boolean isImageFile(String doc) {
        for(String extension : imageExtensions){
            if(doc.toLowerCase().endsWith(extension)){
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the local path an attachment is stored under, keeping only the part after the last
     * slash. For example (false, "/x/y/report.pdf", "42") gives <Documents>/doc/42.report.pdf, and
     * a null prepend adds nothing. Images go straight into Pictures. No folder is created here.
     */
    public static String buildAttachmentPath(boolean inPictures, String fileFullName, String prepend) throws IOException {
        String path;
        String filename;

        if (fileFullName == null) throw new AssertionError();

        prepend = (prepend != null) ? prepend+".":"";

        if(inPictures) {
            File pictDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            path = pictDir.getAbsolutePath()+"/";
        }
        else {
            File docDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            path = docDir.getAbsolutePath()+"/doc/";
        }

        filename = fileFullName.substring(fileFullName.lastIndexOf("/") + 1);


        return path+prepend+filename;
    }

    /**
     * mkdirs on thumbs also creates Pictures if it is missing. Documents and doc use mkdir, which
     * makes one level at a time, so Documents must be made before doc. Failures are ignored.
     */
    public static void createDirectories()
    {
        File pictDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File thumbsDir = new File(pictDir.getAbsolutePath()+"/thumbs/");
        if (!thumbsDir.exists()) {
            thumbsDir.mkdirs();
        }
        File docDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        if (!docDir.exists()) {
            docDir.mkdir();
        }
        docDir = new File(docDir.getAbsolutePath()+"/doc/");
        if (!docDir.exists()) {
            docDir.mkdir();
        }
    }

    @SuppressLint("NewApi")
    public static String getPathFromUri(Context ctx, Uri uri) {
        String selection = null;
        String[] selectionArgs = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(ctx.getApplicationContext(), uri)) {
            if (isExternalStorageDocument(uri)) {
                // For example the document id "primary:DCIM/a.jpg" becomes <external
                // storage>/DCIM/a.jpg. Other volumes are tried under SECONDARY_STORAGE only when
                // that file exists; otherwise the document Uri itself is queried.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                String secondaryStorage = System.getenv("SECONDARY_STORAGE");
                if (!TextUtils.isEmpty(secondaryStorage)) {
                    String secondaryPath = secondaryStorage + "/" + split[1];
                    if (new File(secondaryPath).exists()) {
                        return secondaryPath;
                    }
                }
            } else if (isDownloadsDocument(uri)) {
                // The download's document id is parsed as a number and appended to the public
                // downloads Uri. A non-numeric id makes Long.valueOf throw out of this method,
                // since this line is outside the try.
                String documentId = DocumentsContract.getDocumentId(uri);
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.valueOf(documentId));
            } else if (isMediaDocument(uri)) {
                // An id such as "image:37" selects the Images table with selection "_id=?" and
                // argument "37". An unknown type keeps the document Uri but still applies that
                // selection.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                String type = split[0];
                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                selectionArgs = new String[]{split[1]};
                selection = "_id=?";
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {"_data"};
            try {
                // A null cursor, a missing "_data" column or an empty result all end in null,
                // through the catch or the failed moveToFirst.
                Cursor cursor = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                int columnIndex = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(columnIndex);
                }
            } catch (Exception e) {
                // path cannot be resolved; fall through to null
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * These three helpers compare the Uri authority with the system document providers that
     * getPathFromUri branches on.
     */
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Returns null when no user record exists, while the other user getters return "0", or 0 for
     * status.
     */
    String getUserName() {
        UserRecord u = store.getUser();
        if (u != null) {
            return u.getName();
        }
        return null;
    }

    String getUserPhone() {
        UserRecord u = store.getUser();
        if (u != null) {
            return u.getPhoneNum();
        }
        return "0";
    }

    String getUserRegCode() {
        UserRecord u = store.getUser();
        if (u != null) {
            return u.getRegCode();
        }
        return "0";
    }

    String getUserSmsCode() {
        UserRecord u = store.getUser();
        if (u != null) {
            return u.getSmsCode();
        }
        return "0";
    }

    String getUserKey() {
        UserRecord u = store.getUser();
        if (u != null) {
            return u.getUserKey();
        }
        return "0";
    }

    /**
     * Reads userType, the field that setState writes.
     */
    int getUserStatus() {
        UserRecord u = store.getUser();
        if (u != null) {
            return u.userType;
        }
        return 0;
    }

    long now() {
        return System.currentTimeMillis();
    }

    /**
     * Always returns true; only the "num_evnt" counter of the item is zeroed.
     */
    public Boolean resetEventCount(String itemId) {
        store.setCounter(itemId, "num_evnt", 0);
        return true;
    }

    /**
     * Zeros the four response and thread counters of the item but leaves "num_evnt" alone; always
     * returns true.
     */
    public Boolean resetCounters(String itemId) {
        store.setCounter(itemId, "bcast_rsp", 0);
        store.setCounter(itemId, "ind_rsp", 0);
        store.setCounter(itemId, "num_nthread", 0);
        store.setCounter(itemId, "num_rsp", 0);
        return true;
    }

    /**
     * Normally returns AesCipher.sha256Hex of the millisecond value with length argument 6. If
     * hashing throws, it takes the digits at index 2, 4 to 5 and 8: "9876543210123" gives "7" +
     * "54" + "1" = "7541". That fallback needs at least nine digits, which millisecond values
     * have.
     */
    public String shortTimestampId(long now) {
        String tmp = String.valueOf(now);

        try {
            tmp = AesCipher.sha256Hex(tmp, 6);
        }
        catch(NoSuchAlgorithmException e) {
            tmp = tmp.substring(2,3)+tmp.substring(4,6)+tmp.substring(8,9);
        }
        catch(UnsupportedEncodingException e) {
            tmp = tmp.substring(2,3)+tmp.substring(4,6)+tmp.substring(8,9);
        }
        return tmp;
    }

    /**
     * Also prints the JSON to System.out before returning it.
     */
    public String toJson(CalendarEvent calE){

        Gson gson = new Gson();
        String jsonOutput = gson.toJson(calE);
        System.out.println(jsonOutput);
        return jsonOutput;
    }



    /**
     * Malformed JSON makes Gson throw JsonSyntaxException, which is not caught here.
     */
    public CalendarEvent fromJson(String jsonString){
        CalendarEvent event = null;
        Gson gson = new Gson();
        Type t = new TypeToken<CalendarEvent>(){}.getType();

        event = gson.fromJson(jsonString, t);

        return event;
    }

    /**
     * Picks the next ad to show for a school and stores its id as the last one used, so the next
     * call moves on. id must name a stored school, because getFlags is called without a null
     * check.
     */
    public AdItem getAdForSchool(String id) {
        AdItem ad;
        School s = store.getSchool(id);
        int f = s.getFlags();
        // Flag value 4 chooses the rotation: flags 6 (4|2) takes this branch, while flags 3 takes
        // the else branch.
        if ((f&4) == 4) {
            //Get normal show Ad
            int n = store.getSchoolNormId(id);
            // Asks for the next ad of primaryAdType, passing the stored normal id; if one is
            // found, the normal id is updated to it.
            ad = store.getNextAd(id, n, primaryAdType);
            if (ad != null) {
                store.updateSchoolNormId(id, ad.getId());
                return ad;
            }
            // If no primary ad is left, a secondary-type ad is tried with 0 in place of a stored
            // id. When one is found, control falls through to the end and updates the primary id
            // instead.
            ad = store.getNextAd(id, 0, secondaryAdType);  //Try secondary ad type
            if (ad == null) {
                // With no secondary ad, primary type is tried again with 0, which restarts the
                // normal rotation.
                ad = store.getNextAd(id, 0, primaryAdType);
                if (ad == null) {
                    Log.v("CC_Utils",("Should not have reached here1. No ads for school: ")+id);
                    return null;
                }
                store.updateSchoolNormId(id, ad.getId());
                return ad;
            }
        }
        else {
            //Get primary show ad
            int p = store.getSchoolPriId(id);  //This contains the last used Ad id
            // The else branch walks secondary-type ads from the last primary id, falls back to
            // primary type with 0, and then to secondary type with 0.
            ad = store.getNextAd(id, p, secondaryAdType);
            if (ad == null) {
                ad = store.getNextAd(id, 0, primaryAdType);
                if (ad != null) {
                    store.updateSchoolNormId(id, ad.getId());
                    return ad;
                }
                ad = store.getNextAd(id, 0, secondaryAdType);
                if (ad == null) {
                    Log.v("CC_Utils",("Should not have reached here2. No ads for school: ")+id);
                    return null;
                }
            }
        }

        // Reached only when a secondary-type ad was chosen, in either branch.
        store.updateSchoolPriId(id, ad.getId());
        return ad;
    }

    /**
     * Returns 10 when the school is not stored.
     */
    int getSchoolType(String id) {
        School s = store.getSchool(id);
        if (s != null) {
            return s.stype;
        }
        return 10;
    }

    /**
     * The Uri a viewer app is given for a file of this app: a content Uri of the app's
     * FileProvider, since a file Uri may not leave the app from Android 7.
     */
    static Uri contentUri(Context ctx, File file) {
        // The authority must match the one the FileProvider is declared with, and the file must
        // lie in one of its configured paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(ctx, "com.calnodex.classconnect", file);
    }

    /**
     * Opens a file from the app's internal files folder in an external viewer. The read grant lets
     * the viewer open the content Uri, and NEW_TASK lets a non-Activity context start it. A
     * missing viewer shows a toast, and any other exception is only logged.
     */
    public void openAttachment(Context ctx, String filename){
        try {
            File file = new File(ctx.getFilesDir(), filename);
            if (file.exists() && file.canRead()) {
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.setDataAndType(FileProvider.getUriForFile(ctx, "com.calnodex.classconnect", file), getMimeType(file.getAbsolutePath()));
                try{
                    ctx.startActivity(newIntent);
                }catch(ActivityNotFoundException e){
                    Toast.makeText(ctx, "Can't open Document. Viewer not available", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.v("CCLog", filename+" Not found in showAdContent", null);
            }
        } catch (Exception e) {
            Log.v("CCLog", filename+" Android Exception in showAdContent" + e.getLocalizedMessage(), null);
        }
    }


    /**
     * Replaces the whole stored user record, passing code 1 as initData does. Returns true whether
     * or not the store call throws.
     */
    boolean saveUserRecord(String id, String name, String phone, String smsCode, String regCode, int state, int role) {
        UserRecord user;

        try {
            user = new UserRecord(id, name, phone, smsCode, regCode, state, role);
            store.updateUserRecord(1, user);
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Each setter reads the current record, changes one field and writes it back with its own
     * code: 16 for reg code, 2 for phone, 8 for SMS code, 32 for state. A user record must exist;
     * initData creates one on first run.
     */
    boolean setUserRegCode(String regCode) {
        UserRecord user = store.getUser();
        user.regCode = regCode;
        store.updateUserRecord(16, user);
        return true;
    }

    boolean setUserPhone(String phone) {
        UserRecord user = store.getUser();
        user.phoneNum = phone;
        store.updateUserRecord(2, user);
        return true;
    }

    boolean setUserSmsCode(String smsCode) {
        UserRecord user = store.getUser();
        user.smsCode = smsCode;
        store.updateUserRecord(8, user);
        return true;
    }

    boolean setState(int status) {
        UserRecord user = store.getUser();
        user.userType = status;
        store.updateUserRecord(32, user);
        return true;
    }

    /**
     * Stores the school and creates its counter row, which resetCounters and resetEventCount later
     * write to. The School constructor takes stype after icon, an order different from this
     * method's parameters. Returns true in every case.
     */
    boolean saveSchool(String id,
                   int stype,
                   String name,
                   String url,
                   String fileServer,
                   String icon,
                   int flags,
                   String address,
                   String adsUrl,
                   String principal,
                   String phone,
                   String email,
                   String city,
                   String state,
                   String country) {
        try {
            School school;
            school = new School(id, name, url, fileServer, icon, stype, flags, address,
                    adsUrl, principal, phone, email, city, state, country);
            store.addSchool(school);
            store.createCounter(id);
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Copies src to dest through file channels and returns the byte size of dest, cast to int.
     */
    public static int copyFile(String src, String dest) throws IOException {
        FileChannel in = null;
        FileChannel out = null;
        int size;

        if ((src == null) || (dest == null)) throw new AssertionError();

        File srcf = new File(src);
        File destf = new File(dest);

        // Ensure that the folder "doc" exists
        if (!destf.getParentFile().exists()) {
            destf.getParentFile().mkdirs();
        }

        if (!destf.exists()) destf.createNewFile();

        try {
            in = new FileInputStream(srcf).getChannel();
            out = new FileOutputStream(destf).getChannel();

            out.transferFrom(in, 0, in.size());
            size = (int) out.size();

        } catch (Throwable t) {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (destf.exists()) {
                destf.delete();
            }
            throw t;
        }

        if (in != null) {
            in.close();
        }
        if (out != null) {
            out.close();
        }
        // An empty result is not kept: copying an empty source deletes dest and returns 0.
        if (size < 1 && destf.exists()) {
            destf.delete();
        }
        return size;
    }

    /**
     * Compares the Uri authority with a single fixed provider authority string.
     */
    public boolean isGoogleDriveDocument(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority());
    }

    @SuppressLint("NewApi")
    public CountLabel getFileInfo(Context ctx, Uri uri) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || uri == null) {
            return null;
        }

        Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                CountLabel info = new CountLabel();

                info.label = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                info.count = cursor.getInt(cursor.getColumnIndex(OpenableColumns.SIZE));

                return info;
            }
        } catch (Exception e) {
            Log.e("ErrorLog", "Exception in uriAttrbutes");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Looks for "T" plus the name of src directly in the public Pictures folder. Returns false
     * when that file is absent or cannot be deleted.
     */
    public boolean deleteThumbnail(File src) {
        boolean result = false;
        File pictDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String filename = src.getName();
        filename = "T"+filename;
        File thumbsFile = new File(pictDir.getAbsolutePath()+"/"+filename);

        if (thumbsFile.exists()) {
            result = thumbsFile.delete();
            Log.v("CC_Utils","Thumbs deleted for : "+filename);
        }
        return result;
    }

    /**
     * fileName is a full path for FileOutputStream. The content is copied in 1 KB chunks until
     * read returns 0 or less. Any exception, including a null stream from openInputStream, is
     * logged and gives false.
     */
    public boolean copyUriToFile(Context ctx, Uri imageUri, String fileName) {
        if(imageUri==null || fileName==null || fileName == ""){
            return false;
        }

        try {
            OutputStream out = new FileOutputStream(fileName);
            InputStream in = ctx.getContentResolver().openInputStream(imageUri);

            //create a buffer
            byte[] buffer = new byte[1024];
            int length=0;

            while((length=in.read(buffer))>0){
                out.write(buffer,0,length);
            }
            out.flush();

            in.close();
            out.close();
            return true;

        }catch (Exception e) {
            Log.e("ErrorLog", "Exception in copyFromUri");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Decodes the image, writes a JPEG thumbnail 120 pixels high to Pictures/thumbs as "T" +
     * fileName at quality 100, then writes the image at quality (0 to 100) to Pictures/fileName.
     * Returns false if the Uri cannot be opened or decoded, or if writing fails.
     */
    public Boolean saveImageFromUri(Context ctx, Uri imageUri, int quality, String fileName) {
        Bitmap bitmap = null;

        try {

            InputStream imageStream = ctx.getContentResolver().openInputStream(
                    imageUri);
            if (imageStream!=null) {
                bitmap = BitmapFactory.decodeStream(imageStream);
            }

        } catch (FileNotFoundException e) {
            LogConfig.logError(LogConfig.Module.MOD_UTILS, "CC_Utils","File could not be found ");
            return false;

        }
        if(bitmap == null){
            LogConfig.logError(LogConfig.Module.MOD_UTILS, "CC_Utils","invalid Bitmap");
            return false;
        }
        float MAX_WIDTH = 765.0f;
        float MAX_HEIGHT = 1020.0f;

        int actualWidth = bitmap.getWidth();
        int actualHeight = bitmap.getHeight();
        float imgRatio = (float) actualWidth / (float) actualHeight;
        float maxRatio = MAX_WIDTH / MAX_HEIGHT;

        // Only images larger than 765 by 1020 are resized, keeping their aspect ratio. For
        // 3000x2000, the ratio 1.5 is over 0.75, so the scale is 765/3000 = 0.255, giving 765x510.
        // For 1000x2000, the ratio 0.5 is under 0.75, so the scale is 1020/2000 = 0.51, giving
        // 510x1020.
        if((actualHeight> MAX_HEIGHT) || (actualWidth > MAX_WIDTH)) {
            if (imgRatio < maxRatio) {
                imgRatio = MAX_HEIGHT / actualHeight;
                actualWidth = (int) (imgRatio * actualWidth);
                actualHeight = (int) MAX_HEIGHT;
            } else if (imgRatio > maxRatio) {
                imgRatio = MAX_WIDTH / actualWidth;
                actualHeight = (int) (imgRatio * actualHeight);
                actualWidth = (int) MAX_WIDTH;
            } else {
                actualHeight = (int) MAX_HEIGHT;
                actualWidth = (int) MAX_WIDTH;

            }
        }
        if(bitmap != null){
            try{
                File pictDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                int thumbnailHeight = 120;
                // Keeps the fitted aspect ratio: 765x510 gives a thumbnail width of 765*120/510 =
                // 180.
                int thumbnailWidth = actualWidth * thumbnailHeight / actualHeight;

                Bitmap thumbnailImage = ThumbnailUtils.extractThumbnail(bitmap,thumbnailWidth,thumbnailHeight);
                String fName = "T"+fileName;
                String tBitmapFName= pictDir.getAbsolutePath() + "/thumbs/" + fName;
                File targetFile = new File(tBitmapFName);
                // Needs Pictures/thumbs to exist, as createDirectories makes it; otherwise
                // createNewFile throws IOException and the method returns false.
                targetFile.createNewFile();
                if (targetFile.canWrite()) {
                    FileOutputStream fOut = new FileOutputStream(targetFile);
                    BufferedOutputStream bos = new BufferedOutputStream(fOut,12*1024);
                    thumbnailImage.compress(Bitmap.CompressFormat.JPEG,100,bos);
                    bos.flush();
                    bos.close();
                    fOut.flush();
                    fOut.close();
                }

                // Scales without filtering, then compresses into memory before writing the whole
                // byte array to the file.
                Bitmap scale_bitmap = Bitmap.createScaledBitmap(bitmap,actualWidth,actualHeight,false);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                scale_bitmap.compress(Bitmap.CompressFormat.JPEG,quality,stream);
                FileOutputStream out = new FileOutputStream(pictDir.getAbsolutePath() + "/" + fileName);
                out.write(stream.toByteArray());
                out.flush();
                out.close();
                stream.close();
            }catch(IOException e){
                e.printStackTrace();
                return false;
            }catch(NullPointerException e){
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * Deletes every file stored for id: images through deleteImage, with their thumbnails, and
     * others from Documents/doc. Returns true once the loop ends, whatever each delete returned.
     * Returns false when there is no id or list, or when an exception occurs.
     */
    public boolean deleteAttachments(String id) {
        if ((id == null) || (id == "")) return false;

        ArrayList<String> att = store.getAttachmentFilenames(id);

        if (att != null) {
            try {
                for(int i=0; i < att.size(); i++) {
                    if(isImageFile(att.get(i))){
                        deleteImage(att.get(i));
                    }else {
                        String filePath = buildAttachmentPath(false, att.get(i), null);
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
                return true;
            }
            catch (Exception e) {
                Log.e("ErrorLog", "Exception in deleteAllAttachmentFile");
                e.printStackTrace();
            }
        }

        return false;
    }

    boolean saveGroup(String id, String name, String desc, String parentId, String schoolId, String passcode, String ownerId, String ownerFirstName, String ownerLastName, int flag) {
        String encPasscode;
        try {
            // The passcode is encrypted with the user's key; if that fails, an empty passcode is
            // stored and the group is still inserted. Returns true on every path.
            encPasscode = encryptString(getUserKey(), passcode);
        }
        catch (Exception e) {
            LogConfig.logError(LogConfig.Module.MOD_TCH_MSG_LIST, "CC_Connection", "Encrypt Exception");
            encPasscode = "";
        }

        try {
            store.insertGroup(id, name, desc, parentId, schoolId, encPasscode, ownerId, ownerFirstName, ownerLastName, flag);
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Cancels the notification and clears the count only when there is one pending.
     */
    void flushPending() {
        if (ClassConnection.notificationCount > 0) {
            ClassConnection.cancelNotification();
            ClassConnection.notificationCount = 0;
        }
    }

    /**
     * Returns true whether or not the store accepts the entry.
     */
    boolean saveDirectoryUser(String id, String firstName, String lastName, String groupId, String schoolId) {
        DirectoryUser du = new DirectoryUser(id, firstName, lastName, groupId, schoolId);
        try {
            store.addDirectoryUser(du);
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    boolean saveBitmap(String scId, Bitmap logo) {
        store.saveSchoolImage(scId, logo);
        return true;
    }


    boolean saveGroupToList(String id,
                      String name,
                      String desc,
                      String parentId,
                      String schoolId,
                      String passcode,
                      String ownerId,
                      String ownerFirstName,
                      String ownerLastName,
                      int flags) {
        // Unlike saveGroup, stores the passcode exactly as given and passes two zero counts.
        // Returns true in every case.
        GroupRecord eg = new GroupRecord(id, name, desc, parentId, schoolId, passcode, ownerId, ownerFirstName, ownerLastName, 0, 0, flags);
        try {
            store.addGroupToList(eg);
        } catch (Exception e) {
            return true;
        }
        return true;
    }


    /**
     * Returns true whether or not the store accepts the student.
     */
    boolean saveDirectoryStudent(String id, String firstName, String lastName, String groupId, String schoolId, String parent1, String parent2) {
        DirectoryStudent ds = new DirectoryStudent(id, firstName, lastName, groupId, schoolId, parent1, parent2);
        try {
            store.addDirectoryStudent(ds);
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * CLEAR_TOP brings the existing CC_Main forward, removing activities above it, and EXIT tells
     * it to close. ctx should be an Activity, since no NEW_TASK flag is set.
     */
    void exitToMain(Context ctx) {
        Intent new_act = new Intent(ctx.getApplicationContext(), CC_Main.class);
        new_act.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        new_act.putExtra("EXIT", true);
        ctx.startActivity(new_act);
    }


    /**
     * For example "img_" gives "img_" followed by the current milliseconds, so names made in the
     * same millisecond collide.
     */
    String appendTimestamp(String path) {
        return path + String.valueOf(System.currentTimeMillis());
    }

    /**
     * Keeps "sc" plus the first six digits of the millisecond time: "9876543210123" gives
     * "sc987654". With 13 digits those six change only every 10^7 ms, so calls in that span get
     * the same id.
     */
    String generateSessionId() {
        String stamp = String.valueOf(System.currentTimeMillis());
        String shortStamp = "sc" + stamp.substring(0, 6);
        return shortStamp;
    }

    Bitmap loadBitmap(String id) {
        return store.getSchoolImage(id);
    }

    /**
     * Returns the placeholder set in initData, or "" before it runs.
     */
    String getImei() {
        return imei;
    }

    ArrayList<School> getSchools() {
        return store.getAllSchools();
    }

    static private void appendHex(StringBuffer sb, byte b) {
        // Masking after the shift keeps negative bytes in range: -1 (0xFF) gives "FF" and 0x3C
        // gives "3C".
        sb.append("0123456789ABCDEF".charAt((b>>4) & 0x0f)).append("0123456789ABCDEF".charAt(b & 0x0f));
    }

    static private byte[] generateAesKey(byte[] key) throws NoSuchAlgorithmException, NoSuchProviderException {
        // The first 16 bytes of the SHA-256 digest form a 128-bit AES key.
        return java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256").digest(key), 16);
    }

    static private byte[] aesEncrypt(byte[] key, byte[] src) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        // A bare "AES" transformation uses the provider's default mode and padding, and no IV is
        // passed.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(src);
        return encrypted;
    }

    /**
     * Returns "" for null; otherwise two uppercase hex characters per byte, so a 16-byte block
     * gives 32 characters.
     */
    static private String toHex(byte[] ba) {
        if (ba == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(ba.length * 2);
        for (int i = 0; i< ba.length; i++) {
            appendHex(sb, ba[i]);
        }
        return sb.toString();
    }

    /**
     * Uses the platform charset for both strings and its own key hashing and cipher, not crypto or
     * cipherIv, so decryptString cannot reverse its output.
     */
    static public String encryptToHex(String theKey, String source) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        byte[] b = generateAesKey(theKey.getBytes());
        b = aesEncrypt(b, source.getBytes());
        return toHex(b);
    }

    /**
     * The inverse of encryptString: it hashes the key with AesCipher.sha256Hex(theKey, 32) and
     * decrypts with cipherIv. It needs getInstance and initData to have run, since it goes through
     * instance.crypto.
     */
    static public String decryptString(String theKey, String _toDecrypt) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException  {
        String theDecrypted = "", theKey2="";
        theKey2 = AesCipher.sha256Hex(theKey, 32);
        theDecrypted = instance.crypto.decrypt(_toDecrypt, theKey2, cipherIv);
        return theDecrypted;
    }

    static public String encryptString(String theKey, String _toEncrypt) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException  {
        String theEncrypted = "",theKey2="";
        theKey2 = AesCipher.sha256Hex(theKey, 32);
        // The same key must later go to decryptString; saveGroup passes the user key here.
        theEncrypted = instance.crypto.encrypt(_toEncrypt, theKey2, cipherIv);
        return theEncrypted;
    }
}
