/*
 * Shows one school's home screen: the school's name and email from DataStore, a logo bitmap, two
 * badge counters, and four tiles that open other screens with the school id. onCreate reads the
 * "sid", "type" and "nums" extras into fields before updateCounts or any tile listener uses them.
 * The logo comes first from the AppSession cache; on a miss it is read from the public Pictures
 * directory, cached if its bounds decode, and the file is then deleted. The static
 * AppSession.exitRequested flag, set by back in mode "one" or by the exit menu item, makes
 * onResume finish this screen.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

//------------------------------------------------------------------------------
public class CC_MainScreen extends AppCompatActivity {

	public Context appContext;
	/**
	 * Filled from the "sid" extra and used as the key for counters, the school record and the
	 * bitmap cache.
	 */
	String schoolId;
	/**
	 * Filled from the "type" extra; "management" changes where the first tile leads.
	 */
	String screenType;
	/**
	 * Filled from the "nums" extra; only the value "one" lets the back key close this screen.
	 */
	String mode;
	
	AppSession appState;
	DataStore dataStore;
	
	//------------------------------------------------------------------------------
	public boolean deleteImage(String img_name) {
		
		try {
			// The file is looked up by name directly under the public Pictures directory, the same
			// place loadImage reads from.
			File extDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File imgFile = new File(extDir.getAbsolutePath() + "/" + img_name);
				
			if (imgFile.isFile() || imgFile.exists()) {	
				imgFile.delete();			
			} else {
				LogConfig.info(LogConfig.Module.MOD_SCHOOL, "CC_MainScreen", "image file does not exist to be deleted");
			}
		} catch (Exception ex) {
			LogConfig.error(LogConfig.Module.MOD_SCHOOL, "CC_MainScreen", "image delete hit exception");
			ex.printStackTrace();
		}
		
		// The result is true on every path, including a missing file or an exception, which is
		// only logged.
		return true;
	}
	//------------------------------------------------------------------------------
	public Bitmap loadImage(String img_name) {
		
		// Stays null when the file is absent, zero length, undecodable, or an exception occurs.
		Bitmap bm = null;
		try {
			File extDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File imgFile = new File(extDir.getAbsolutePath() + "/" + img_name);
				
			if (imgFile.isFile() || imgFile.exists() || imgFile.canRead()) {	
				// A zero-length file is treated as a download still in progress and is not
				// decoded.
				if (imgFile.length() > 0) {
					bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				} else {
					// Still needs to get info from the server yet
					LogConfig.info(LogConfig.Module.MOD_SCHOOL, "CC_MainScreen", "image file has not yet been downloaded");
				}
			} else {
				LogConfig.info(LogConfig.Module.MOD_SCHOOL, "CC_MainScreen", "image file has not yet been downloaded");
			}
		} catch (Exception ex) {
			LogConfig.error(LogConfig.Module.MOD_SCHOOL, "CC_MainScreen", "imageDownload hit exception");
			ex.printStackTrace();
		}
		return bm;
	}
	
	//------------------------------------------------------------------------------
	public  void updateCounts() {				
			
		TextView messageCountText = (TextView)findViewById(R.id.mstxt11);
		TextView eventCountText = (TextView)findViewById(R.id.mstxt21);
				
		// The message badge is the sum of four counters, for example 2 + 0 + 1 + 0 shows "3".
		int msgcnt = dataStore.getCounter(schoolId, "bcast_rsp") +
				     dataStore.getCounter(schoolId, "ind_rsp") +
				     dataStore.getCounter(schoolId, "num_nthread") +
				     dataStore.getCounter(schoolId, "num_rsp");
		
		int evntcnt = dataStore.getCounter(schoolId, "num_evnt");
		
		// A total of zero or less clears the badge instead of showing "0".
		if (msgcnt > 0) {
			messageCountText.setText(Integer.toString(msgcnt));
		} else {
			messageCountText.setText("");
		}
		
		if (evntcnt > 0) {
			eventCountText.setText(Integer.toString(evntcnt));
		} else {
			eventCountText.setText("");
		}
	
	}

	//------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
				
		// In any other mode the back key does nothing, because super.onBackPressed is not called.
		if (mode.equals("one")) {
			// Sets the shared flag that onResume checks, then closes this screen.
			AppSession.exitRequested = true;
			finish();
		}
		
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cc__main_screen);
		
		// Customize the action bar title and icon
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		// The title is two spaces, so the action bar shows the logo with no visible text.
		this.setTitle("  ");
		actionBar.setLogo(R.drawable.logo_gim_ab);
		actionBar.setDisplayUseLogoEnabled(true);		
		actionBar.setDisplayShowHomeEnabled(true);
		

		Intent intent = getIntent();
		schoolId 	= intent.getStringExtra("sid");				
		screenType 	= intent.getStringExtra("type");
		mode 		= intent.getStringExtra("nums");
				
		appContext = getApplicationContext();
		dataStore  = DataStore.getInstance(appContext);
		appState   = AppSession.getInstance();
		
		School school = dataStore.getSchool(schoolId);
				
		ImageView imgView = (ImageView)findViewById(R.id.scimg);
		
		TextView textView = (TextView) findViewById(R.id.sctxt);
		textView.setText(school.getName() + 
				"  Email: " + school.getEmail() + "\n");
		
		// Fill in the image
		String imgName = school.getImageName();
		if ( (imgName != null) && (!imgName.equals("")) ) {
			
			// The bitmap cached in the session under this schoolId takes priority over the file
			// in Pictures.
			Bitmap bm = appState.loadBitmap(schoolId);
			
			if (bm == null) {
				bm = loadImage(imgName);
				 
				 if (bm != null) {
					 BitmapFactory.Options opt = new BitmapFactory.Options();
					 // Decodes only the header to get the width and height; -1 in either means the
					 // file could not be read as an image.
					 opt.inJustDecodeBounds = true;
					 BitmapFactory.decodeFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), imgName).getAbsolutePath(), opt);
					 if ((opt.outWidth != -1) && (opt.outHeight != -1)) {
						 // The bitmap is cached only when the bounds decode, so later screens use
						 // the session copy.
						 appState.saveBitmap(schoolId, bm);
					 }
					 
				 }
				// Runs after every cache miss, whether or not the load worked, so the file is gone
				// afterwards and later visits depend on the session cache.
				deleteImage(imgName);
			}
			
			if (bm != null) {
				imgView.setImageBitmap(bm);
				imgView.setVisibility(View.VISIBLE);
			} else {
				imgView.setImageBitmap(null);
				// INVISIBLE rather than GONE keeps the image's space in the layout.
				imgView.setVisibility(View.INVISIBLE);
			}		
		} else {
			// Initialize with nothing
			imgView.setImageBitmap(null);
			imgView.setVisibility(View.INVISIBLE);
		}
		
		updateCounts();
		
		RelativeLayout rl;
		rl = (RelativeLayout)findViewById(R.id.msrl1); 		
		rl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent intent;
				// A "management" type opens CC_Mgmt; any other value, null included, opens
				// CC_Group, and only the school id is passed.
				if ( (screenType != null) && (screenType.equals("management")) ) {
					intent = new Intent(appContext, CC_Mgmt.class);
				} else {
					intent = new Intent(appContext, CC_Group.class);
				}
				
				intent.putExtra("sid", schoolId);

				startActivity(intent);
				
			}
		});
		
		RelativeLayout rl2;
		rl2 = (RelativeLayout)findViewById(R.id.msrl2); 		
		rl2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The events, backup and admin tiles all pass both the school id and the screen
				// type.
				Intent intent = new Intent(getBaseContext(), cc_evnt_view.class);
								
				intent.putExtra("sid", schoolId);
				intent.putExtra("type", screenType);
				startActivity(intent);
				
			}
		});
		
		RelativeLayout rl3;
		rl3 = (RelativeLayout)findViewById(R.id.msrl3); 		
		rl3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent intent = new Intent(getBaseContext(), CC_BkpRes.class);
								
				intent.putExtra("sid", schoolId);
				intent.putExtra("type", screenType);
				startActivity(intent);
				
			}
		});
				
		RelativeLayout rl4;
		rl4 = (RelativeLayout)findViewById(R.id.msrl4); 		
		rl4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				Intent intent = new Intent(getBaseContext(), CC_Adm.class);
								
				intent.putExtra("sid", schoolId);
				intent.putExtra("type", screenType);
				startActivity(intent);
				
			}
		});
	
		if ( !appState.isEnabled() ) {
			// The session is re-enabled before the notice is shown, so the dialog appears only
			// once until the flag is cleared again.
			appState.setEnabled(true);
			LogConfig.warn(LogConfig.Module.MOD_MAIN, "CC_MAINSCREEN", "Phone number is no longer registered");			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("This phone number is no longer registered. If you think this is an error, please inform your administrator");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				// The empty handler means the OK button only dismisses the dialog.
				public void onClick(DialogInterface dialog, int which) {
					// Don't care, we just want to drop the dialog box
				}
	    	});
			AlertDialog alert = builder.create();
			alert.show();						
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cc__mainscreen, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.action_about:
				Intent intent_about = new Intent(this, CC_About.class);
				startActivity(intent_about);
		        return true;
			case R.id.action_exit:
				// Same exit path as the back key in mode "one": set the flag, then finish.
				AppSession.exitRequested = true;
				finish();
				return true;
			default:
				// Items not handled here go to the default handling.
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onResume() {	
		super.onResume();		
		// Once back in mode "one" or the exit item has set exitRequested, this screen closes on every
		// resume.
		if (AppSession.exitRequested) {
			finish();
		} else {
			// Counters are re-read on each resume so the badges pick up changes made while another
			// screen was in front.
			updateCounts();
		}
	}
	
}
