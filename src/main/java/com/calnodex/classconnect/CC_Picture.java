/*
 * Runs one camera capture and sends the photo to a school's server as a reply message. onCreate
 * fills a MessageRecord from the launching intent's extras and starts the camera with a new file
 * in the public pictures folder as its output; photoPath carries that file's path from
 * startCameraIntent through onActivityResult to resizeAndSave and uploadCapturedPhoto, and is kept
 * across recreation by the save and restore methods. When the capture returns OK, the photo is
 * fitted into a 765 by 1020 box, turned upright from its EXIF tag, and written back over the same
 * file, with a thumbnail in a thumbs subfolder. Both files are then posted, and the full upload's
 * callbacks store the message, update reply counters and broadcast the result. The activity
 * finishes after any result.
 */
package com.calnodex.classconnect;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;

import android.support.v7.app.AppCompatActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * MODULE DESCRIPTION: <br>
 * <br>
 * Captures photograph and send to the server <br>
 */
public class CC_Picture extends AppCompatActivity {

	/**
	 * Static, so it is shared by every instance; onCreate clears it and then sets it from the
	 * "sid" extra, and both uploads send it as the "sid" field.
	 */
	private static String schoolId;
	/**
	 * File Uri handed to the camera as EXTRA_OUTPUT, so the camera writes the full-size picture
	 * into the file at photoPath.
	 */
	private static Uri photoUri;
	/**
	 * One asynchronous client shared by all instances and by both the full and thumbnail posts.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient(true, 0, 0);
	private ImageView imageView;
	/**
	 * Preview bitmap shown in imageView for request 2; it is parcelled in onSaveInstanceState and
	 * read back after recreation.
	 */
	private Bitmap bitmap;
	/**
	 * Absolute path of the camera's output file; null means there is nothing to process, and
	 * uploadCapturedPhoto clears it once handled.
	 */
	private String photoPath;
	/**
	 * Group from the "mygid" extra, used for the thread counter and in every broadcast.
	 */
	private String groupId;
	private AppSession sessionManager;
	/**
	 * Reply record built in onCreate and written to the database only by the full upload's
	 * callbacks.
	 */
	private MessageRecord message = new MessageRecord();
	DataStore database = DataStore.getInstance(this);

	/**
	 * Sample rate calculation
	 *
	 * @param options
	 */
	public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    // Both sizes come from a bounds-only decode, so no pixels are loaded yet.
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	
	    // An image already inside the target keeps a sample size of 1; otherwise the smaller of
	    // the two rounded scale factors is taken. For 4000 by 3000 pixels and a 765 by 573 target,
	    // both factors round to 5.
	    if (height > reqHeight || width > reqWidth) {
	
	        // Use the smaller of the height and width scale factors
	        
	        int heightSample = Math.round((float) height / (float) reqHeight);
	        int widthSample = Math.round((float) width / (float) reqWidth);
	        inSampleSize = (heightSample < widthSample) ? heightSample : widthSample;    
	    }
	    
	    // the ratio of required pixels to actual pixels
	    float reqSamplePixels = (reqWidth * reqHeight * 2);
	    float picSamplePixels = (width * height);
	    float ratio = picSamplePixels / ((inSampleSize * inSampleSize));

	    while ( ratio > reqSamplePixels) {
	    	inSampleSize++;
	    	ratio = picSamplePixels / ((inSampleSize * inSampleSize));
	    }
		
	    return inSampleSize;
	}

	/**
	 * Resolve a picture URI string to a file path
	 * @param picturePath URI string of the picture
	 */
	private String uriToPath(String picturePath) {
		// Accepts a content Uri string or a plain path. When the resolver gives back no cursor,
		// the Uri's own path is used; otherwise the DATA column of the first row is read.
		Uri uri = Uri.parse(picturePath);
		String crsPath = null;

		Cursor ulCursor = getContentResolver().query( uri, null, null, null, null );
		if(ulCursor==null){
			crsPath = uri.getPath();
		}else{
			ulCursor.moveToFirst();
			int idx = ulCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			crsPath = ulCursor.getString(idx);
		}
		return crsPath;
	}

	/**
	 * Clear the picture and hide the view
	 * @param data after onActivityResult
	 */
	private void clearPicture(Intent data) {
		// Handles request 3. The intent is not read; the bitmap is dropped and the view hidden.
		bitmap = null;
		imageView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Show the bitmap supplied in the intent extras
	 * @param data after onActivityResult
	 */
	private void setPictureFromIntent(Intent data) {
		// Handles request 2. Because startCameraIntent adds no output file for any code but 1, the
		// camera returns only a small bitmap in the "data" extra.
		this.bitmap = (Bitmap) data.getExtras().get("data");
		imageView.setImageBitmap(this.bitmap);
		imageView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Create file in the public pictures directory to save picture
	 */
	private File createImageFile() throws IOException {

		// The name is unique only to the second. If a file of that name already exists,
		// createNewFile leaves it in place and the same File is returned.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "IMG_" + timeStamp + ".jpg";

		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

		File imageFile = new File(storageDir.getAbsolutePath() + "/" + imageFileName);
		imageFile.createNewFile();
		return imageFile;
	}

	/**
	 * Resize the captured photo and upload it with its thumbnail
	 */
	private void uploadCapturedPhoto() {

		// The server URL comes from the stored school record of the message key. It must end in a
		// slash, because "api/full" and "api/thumbs" are appended directly.
		String url = null;
		String key = message.key;
		if(key != null) {
			url = database.getSchool(key).getServerUrl();
		}

		if( photoPath != null) {
			// save bitmap and create thumbnail
			String path = resizeAndSave(photoPath, 95);

			// A null result means decoding, scaling, EXIF reading or saving failed, and then
			// nothing is uploaded.
			if( path != null ) {
				File screen = new File(photoPath);
				if( url != null) {
					uploadFullImage(screen, url + "api/full");
					String fileName = screen.getName();
					String filePath = screen.getParent();
					if( fileName != null && filePath != null ) {
						// Rebuilds the path that resizeAndSave writes, <folder>/thumbs/T<name>,
						// and the thumbnail is posted only if that file exists.
						String tbName = filePath + "/thumbs/" + "T" + fileName;							
						File thumb = new File(tbName);
						if( thumb.exists() ) {
							uploadThumbnail(thumb, url + "api/thumbs");
						}
					}
				}
			}
			// Cleared whether or not the uploads were started, so a later result cannot process
			// the same file twice.
			photoPath = null;													// clear the photo path field
		}
	}

	/**
	 * Scale down and rotate the picture, save it and a thumbnail
	 * @param filePath of the picture
	 */
	public String resizeAndSave(String filePath, int imageQuality) {
		// Passes a bounds-only decode first, so the image size can be checked and the sample size
		// chosen before any pixels are decoded.
		String targetFilePath = uriToPath(filePath);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(targetFilePath, options);
		Bitmap bitmap = null;
		Bitmap scaledBitmap = null;

		// A size of zero or less means the file could not be read as an image.
		if( options.outHeight <= 0 || options.outWidth <= 0) {
			LogConfig.error(LogConfig.Module.MOD_PICTURE, "CC_Picture","Bitmap actualHeight:" + options.outHeight + " actualWidth:" + options.outWidth);
			return null;
		}

		// calculate the new bitmap height and width
		int destwidth = options.outWidth;
		int destheight = options.outHeight;

		float ratio = (float) options.outWidth/options.outHeight;

		// Only images taller than 1020 or wider than 765 are shrunk, and the aspect ratio picks
		// the fitting side. 2000 by 4000 (ratio 0.5) gives height 1020 and width 510; 4000 by 3000
		// (ratio 1.33) gives width 765 and height 573; a ratio of exactly 0.75 gives 765 by 1020.
		if (options.outHeight > 1020 || options.outWidth > 765) {

			if(ratio < 0.75) {
				float imgRatio = 1020.0f / options.outHeight;
				destheight = 1020;
				destwidth = (int) (imgRatio * options.outWidth);
			} else if (ratio > 0.75) {
				float imgRatio = 765.0f / options.outWidth;
				destwidth = 765;
				destheight = (int) (imgRatio * options.outHeight);
			} else {
				destheight = 1020;
				destwidth = 765;				
			}
		}

		// A sample size based on the destination size keeps the decoded bitmap close to it, which
		// limits memory before the exact scaling step.
		options.inSampleSize = calculateInSampleSize(options, destwidth, destheight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inTempStorage = new byte[16*1024];

		try {
			// Out-of-memory errors during decoding are caught, logged and turned into a null
			// result.
			bitmap = BitmapFactory.decodeFile(targetFilePath, options);
		} catch (OutOfMemoryError exception) {
			LogConfig.error(LogConfig.Module.MOD_PICTURE, "CC_Picture","Device ran out of available memory, operation failed");
			exception.printStackTrace();
			return null;
		}

		try {
			LogConfig.debug(LogConfig.Module.MOD_PICTURE, "CC_Picture","actualHeight:" + destheight + " actualWidth:" + destwidth);

			// The blank canvas has the exact destination size; the decoded bitmap is drawn into it
			// below.
			scaledBitmap = Bitmap.createBitmap(destwidth, destheight, Bitmap.Config.ARGB_8888);

		} catch (OutOfMemoryError et) {
			LogConfig.error(LogConfig.Module.MOD_PICTURE, "CC_Picture","Device ran out of available memory, operation failed");
			et.printStackTrace();
			return null;
		}

		// After the full decode, options.outWidth and outHeight hold the sampled bitmap's size.
		// For example, a decoded width of 800 and a target of 765 give a scale of about 0.956.
		float ratioX = destwidth / (float) options.outWidth;
		float ratioY = destheight / (float) options.outHeight;
		float middleX = destwidth / 2.0f;
		float middleY = destheight / 2.0f;

		// resize and rotate the picture, save a 100% quality thumbnail to file
		Matrix scaleMatrix = new Matrix();
		scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

		Canvas canvas = new Canvas(scaledBitmap);

		canvas.setMatrix(scaleMatrix);
		// The bitmap is drawn centred on the canvas middle, and the matrix scales around that same
		// point, so the result fills the canvas exactly.
		canvas.drawBitmap(bitmap, (middleX - bitmap.getWidth()/2), (middleY - bitmap.getHeight()/2), 
				new Paint(Paint.FILTER_BITMAP_FLAG));

		ExifInterface exif;
		Bitmap rotatedBitmap = null;
		//check the rotation of the image and display it properly
		try {
			// The orientation tag is read from the original file. EXIF values 6, 3 and 8 call for
			// 90, 180 and 270 degree turns; any other value leaves an identity matrix, and the
			// pixels are copied unrotated. A 90 or 270 degree turn swaps width and height.
			exif = new ExifInterface(targetFilePath);

			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					0);

			Matrix matrix = new Matrix();                    

			if (orientation == 6) {
				matrix.postRotate(90);
			}
			else if (orientation == 3) {
				matrix.postRotate(180);
			}
			else if (orientation == 8) {
				matrix.postRotate(270);
			}
			rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,scaledBitmap.getWidth(), scaledBitmap.getHeight(),
					matrix, true); // rotating bitmap            
		} catch (IOException e) {
			LogConfig.error(LogConfig.Module.MOD_PICTURE, "CC_Picture","Device Error, operation failed");
			e.printStackTrace();
			return null;
		}

		//
		// save thumbnail to file
		//
		if( rotatedBitmap != null) {
			try {
				// Thumbnail height is fixed at 120 and the width follows the rotated picture's aspect
				// ratio, e.g. 3000x4000 gives 0.75 * 120 = 90 by 120.
				Bitmap scaledthumbnail = ThumbnailUtils.extractThumbnail(rotatedBitmap, (int) (((float)rotatedBitmap.getWidth()/rotatedBitmap.getHeight())*120), 120);
				// The thumbnail name and folder come from the filePath argument rather than the
				// resolved path. With the absolute path from uploadCapturedPhoto, this gives the
				// same thumbs/T<name> file that method looks for.
				String thumbFilename = "T" + filePath.substring(filePath.lastIndexOf("/") + 1);
				String thumbFilePath = filePath.substring(0, filePath.lastIndexOf("/"));
				String thumbPathname = thumbFilePath + "/thumbs/" + thumbFilename;

				// mkdir creates only the thumbs level, so the photo's own folder must already
				// exist.
				File thumbstore = new File(thumbFilePath, "/thumbs");
				if(!thumbstore.exists()) {
					thumbstore.mkdir();
				}

				File thumbnailFile = new File(thumbPathname);
				thumbnailFile.createNewFile();				

				// The thumbnail is written only when the file is writable, at full JPEG quality.
				if( thumbnailFile.canWrite() ) {
					FileOutputStream thumbstream = new FileOutputStream(thumbnailFile);
					BufferedOutputStream bos = new  BufferedOutputStream(thumbstream, 12*1024);
					scaledthumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					bos.flush();
					bos.close();
					thumbstream.flush();
					thumbstream.close();
				}
			} catch (Exception e ) {
				e.printStackTrace();
				LogConfig.error(LogConfig.Module.MOD_PICTURE, "CC_Picture","Device error, operation failed");
				return null;
			}
		}

		//
		// save bitmap file with specified quality
		//
		try {
			FileOutputStream out;
			// Overwrites the camera's file at the photoPath field with the rotated, scaled picture
			// at the requested quality; a null field ends with a null result.
			if(photoPath != null) {
				out = new FileOutputStream(photoPath);
				rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, out);				        
				out.flush();
			} else {
				return null;
			}

		} catch (IOException e) {
			e.printStackTrace();
			LogConfig.error(LogConfig.Module.MOD_PICTURE, "CC_Picture","Device error, operation failed");
			return null;
		} catch (NullPointerException e) {
			e.printStackTrace();
			LogConfig.error(LogConfig.Module.MOD_PICTURE, "CC_Picture","Null Pointer error, operation failed");
			return null;
		}
		// Callers only check this for null; on success it equals the photoPath field.
		return photoPath;
	}

	/**
	 * Async upload of media file to the server
	 * @param file media from the device storage application
	 */
	public void uploadFullImage(final File file, String url) {

		// Multipart fields: the picture file, type "full" and the school id.
		RequestParams params = new RequestParams();
		try {
			params.put("upload_picture", file);
			params.put("type","full");
			params.put("sid", schoolId);

			httpClient.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {	        	// success response

					// Both callbacks store the message under the picture's file name with bit 0x10
					// set; the failure path also sets 0x40, so a failed send can be told apart in
					// the database.
					message.setFileName(file.getName());
					message.setFlags(message.flags | 0x10);
					database.addMessage(message);

					// This runs only for a message with own flag 0, no altKey, no bodyType and a
					// non-empty group. It ORs 0x400 into the flags of the message whose id is this
					// message's sender value, which comes from the "pmsgid" extra.
					if( message.getOwnFlag() == 0 && (message.altKey == null || message.altKey.isEmpty())
							&& (message.bodyType == null || message.bodyType.isEmpty()) && (message.group != null && !message.group.isEmpty())) {
						MessageRecord msg = database.getMessage(message.getSender());
						int replyFlag = 0x400|msg.getFlags();
						database.updateMessageInt(msg.getMessageId(), "msg_flag", replyFlag);		
					}

		    		// When flag bit 4 is clear, a counter is raised: the parent message's
		    		// num_responses if a sender id is present, otherwise the group's thread count.
		    		// For example, a parent whose bodyKind is 2 is stored as 3.
		    		if( (message.getFlags() & 4) == 0 ){
		    			int numResp;
		    			String recipient = message.getSender();
		    			if(recipient != null && !recipient.equals("")) {
		    				MessageRecord num = database.getMessage(recipient);
		    				numResp = ++num.bodyKind;	    				
				    		database.updateMessageInt(recipient, "num_responses", numResp);	    				
		    			} else {
			    			GroupRecord threadRecord = database.getGroup(groupId);
			    			numResp = ++threadRecord.threadCount;		    			
			    			database.updateGroupThreads(groupId, numResp);
		    			}
		    		}

					// On success, two broadcasts carry the message, school and group ids; the
					// failure path sends only the second.
					Intent intent2Map = new Intent();						// send the results back up the chain
					intent2Map.setAction("CC_ToConnection");
					intent2Map.putExtra("cc_msgid", message.getMessageId());
					intent2Map.putExtra("cc_sid", message.key);
					intent2Map.putExtra("cc_gid", groupId);
					sendBroadcast(intent2Map);

					Intent additionalData = new Intent();							// send the results back up the chain
					additionalData.setAction("CC_FromPictureToActivity");
					additionalData.putExtra("cc_msgid", message.getMessageId());
					additionalData.putExtra("cc_sid", message.key);
					additionalData.putExtra("cc_gid", groupId);
					sendBroadcast(additionalData);

				}

				@Override
				public void onRetry(int retryNo) {
				}

				@Override
				public void onStart() {
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {	// failure response
					message.setFileName(file.getName());
					message.setFlags(message.flags | 0x10 | 0x40);
					database.addMessage(message);

					if( message.getOwnFlag() == 0 && (message.altKey == null || message.altKey.isEmpty())
							&& (message.bodyType == null || message.bodyType.isEmpty()) && (message.group != null && !message.group.isEmpty())) {
						MessageRecord msg = database.getMessage(message.getSender());
						int replyFlag = 0x400|msg.getFlags();
						database.updateMessageInt(msg.getMessageId(), "msg_flag", replyFlag);		
					}

		    		if( (message.getFlags() & 4) == 0 ){
		    			int numResp;
		    			String recipient = message.getSender();
		    			if(recipient != null && !recipient.equals("")) {
		    				MessageRecord num = database.getMessage(recipient);
		    				numResp = ++num.bodyKind;	    				
				    		database.updateMessageInt(recipient, "num_responses", numResp);	    				
		    			} else {
			    			GroupRecord threadRecord = database.getGroup(groupId);
			    			numResp = ++threadRecord.threadCount;		    			
			    			database.updateGroupThreads(groupId, numResp);
		    			}
		    		}

					Intent intent2Map = new Intent();
					intent2Map.setAction("CC_FromPictureToActivity");
					intent2Map.putExtra("cc_msgid", message.getMessageId());
					intent2Map.putExtra("cc_sid", message.key);
					intent2Map.putExtra("cc_gid", groupId);
					sendBroadcast(intent2Map);	
				}
			});
		} catch ( FileNotFoundException e1){
			e1.printStackTrace();
		} catch ( NullPointerException e2) {
			e2.printStackTrace();
		}
	}
	
	/**
	 * Async upload of thumbnail file to the server
	 * @param file media from the device storage application
	 */
	public void uploadThumbnail(final File file, String url) {

		// Same fields as the full upload, but with type "thumbs"; the server URL path differs as
		// well.
		RequestParams thumbParams = new RequestParams();
		try {
			thumbParams.put("upload_picture", file);
			thumbParams.put("type","thumbs");
			thumbParams.put("sid", schoolId);

			// All callbacks are empty, so the thumbnail result is ignored and nothing waits on it.
			httpClient.post(url, thumbParams, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {	        	// success response
				}

				@Override
				public void onRetry(int retryNo) {
				}

				@Override
				public void onStart() {
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				}
			});
		} catch ( FileNotFoundException e1){
			e1.printStackTrace();
		}
	}
	
	/**
	 * Take a picture with the camera
	 * @param photocode request code, 1 saves the photo to a new file
	 */
	public void startCameraIntent(int photocode) {
		
		Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

		// Only request code 1 gets an output file; with any other code the camera returns just a
		// small bitmap in the result intent.
		if( photocode == 1 ) {
			try {
				File photoFile = createImageFile();
                photoUri = Uri.fromFile(photoFile);
                photoPath = photoFile.getAbsolutePath();								// get the photo path
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			} catch (IOException e2) {
				e2.printStackTrace();
				// The camera is still opened, but with photoPath null, uploadCapturedPhoto will do
				// nothing when it returns.
				photoPath = null;														// invalid path
			}
		}
		startActivityForResult(takePictureIntent, photocode);							// open access to the camera
	}

	/**
	 * On return from intent, then process file or picture
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The request code chooses the handler: 1 uploads the saved photo, 2 shows the returned
		// bitmap, 3 clears it; -1 is Activity.RESULT_OK.
		switch(requestCode) {
		case 1:

			if( resultCode == -1) {
				uploadCapturedPhoto(); 
			}					
			break;

		case 2:

			if( resultCode == -1) {
				setPictureFromIntent(data);
			}
			break;

		case 3:
			
			if( resultCode == -1) {
				clearPicture(data);
			}
			break;
		}
		// Runs for every code and result, cancel included, so the screen lasts for one capture;
		// uploads already posted keep running.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cc__picture);				

		imageView = (ImageView) findViewById(R.id.imageView1);

		// Reset before the "sid" extra is read, because the static field could still hold a
		// previous instance's school.
		schoolId = null;
				
		if (savedInstanceState != null) {
			// Restoring the pending path lets a capture that finishes after the screen was
			// recreated still be processed.
			photoPath = savedInstanceState.getString("CurrentPhotoPath");			// from rotation
    		this.bitmap = savedInstanceState.getParcelable("viewbitmap");
    		if( bitmap != null) {
    			imageView.setImageBitmap(this.bitmap);
    		}
    		// Here the view is shown even when no bitmap was saved.
    		imageView.setVisibility(View.VISIBLE);
		} else {
			photoPath = null;
			bitmap = null;
		}

		sessionManager = AppSession.getInstance();									// application session manager
		String userKey = sessionManager.getUserKey();
		// The new message id is built by the session from the user key.
		String messageId = sessionManager.appendTimestamp(userKey);
	    long now = sessionManager.now();

		Intent previous = getIntent();
		
		message.messageId = messageId;
		message.sender = previous.getStringExtra("pmsgid");							// msgid
		message.attachmentName = "";
		message.category = userKey;
		message.preview = sessionManager.getUserName();
		message.recipient = previous.getStringExtra("tname");
		message.kind = previous.getStringExtra("gid");
		message.altKey = previous.getStringExtra("r_gid");
		message.group = previous.getStringExtra("r_uid");
		message.bodyType = previous.getStringExtra("m_gid");
		message.key = previous.getStringExtra("sid");
		schoolId = message.key;
		message.bodyKind = 0;
		message.status = 0;
		message.timestamp = now;
		// Bit 4 of these flags, tested in the upload callbacks, decides whether a reply counter is
		// raised.
		message.flags = previous.getIntExtra("msgflag", 0);
		message.size = 1;
		message.setOwnFlag(previous.getIntExtra("mtype", 0));
		groupId = previous.getStringExtra("mygid");

		// A screen recreated while the camera is in front keeps waiting for that capture.
		if (savedInstanceState == null)
			startCameraIntent(1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cc__picture, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch(id) {
		case R.id.action_exit:
			// The exit item is handled by the session, which is given this activity.
			sessionManager.exitToMain(CC_Picture.this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Recreate some state
	 */
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate has already restored these same values; here the view is shown only
        // when a bitmap exists.
        this.bitmap = savedInstanceState.getParcelable("viewbitmap");
        photoPath = savedInstanceState.getString("CurrentPhotoPath");
        if( this.bitmap != null) {
        	imageView.setImageBitmap(this.bitmap);
            imageView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * saving my state in case it is rotated
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	    // Both values are read back in onCreate and onRestoreInstanceState; the path is what lets
	    // a returning capture still be uploaded.
	    outState.putParcelable("viewbitmap", this.bitmap);
	    outState.putString("CurrentPhotoPath", photoPath);
	    
	    super.onSaveInstanceState(outState);
	}
}
