/*
 * Shows the application's name and version under an action bar that carries the logo, and joins
 * the app-wide exit: the exit menu item sets the shared AppSession.exitRequested flag and
 * finishes, and onResume finishes whenever that flag is already set. Screens that check the flag
 * close one after another as each comes back to the front.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * About screen, opened by action_about in the menus: the application's label and the installed
 * version, both read from the package manager.
 */
public class CC_About extends AppCompatActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cc__about);

		// The up arrow is turned off, and only the logo is shown at the home position of the
		// action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		setTitle("  About");

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setLogo(R.drawable.logo_gim_ab);

		actionBar.setDisplayUseLogoEnabled(true);

		actionBar.setDisplayShowHomeEnabled(true);

		TextView nameText = (TextView) findViewById(R.id.about_name);
		TextView versionText = (TextView) findViewById(R.id.about_ver);

		PackageManager pm = getPackageManager();
		nameText.setText(getApplicationInfo().loadLabel(pm));

		String version = null;
		try {
			// A flags value of 0 asks for no extra package details; only versionName is read.
			version = pm.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogConfig.error(LogConfig.Module.MOD_ABOUT, "CC_About", "Package not found: " + e.toString());
		}
		// If the lookup fails, version stays null and the text reads "Version null".
		versionText.setText("Version " + version);
		LogConfig.debug(LogConfig.Module.MOD_ABOUT, "CC_About", "Version " + version);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cc__about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.action_exit:
				// The flag is set before finishing, so the screen resumed next sees it and closes
				// as well.
				AppSession.exitRequested = true;
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override 
	public void onResume() 
	{  
		super.onResume();
		if (AppSession.exitRequested == true)
		{
			finish();
		}
	}
}
