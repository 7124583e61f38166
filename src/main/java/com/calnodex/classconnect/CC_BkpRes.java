/*
 * Runs a manual backup through CC_AlarmReceiver.backupNow and keeps one status line showing when
 * the newest backup file was written. showLastBackup fills that line on each resume and after a
 * successful backup. A failed backup writes its own message, which stays until the next resume.
 * Restoring is left wholly to CC_DB_Restore.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

/**
 * Third tile of CC_MainScreen (extras sid, type): backs the database up now, under the same key
 * as the daily alarm, or opens CC_DB_Restore to restore one of the backups.
 */
public class CC_BkpRes extends AppCompatActivity 
{
	AppSession appState;
	public Context context;
	/**
	 * The one status line, written by showLastBackup and by the failure branch of the backup
	 * button.
	 */
	private TextView statusText;

	/**
	 * Shows the time of the newest backup file of this user, if any.
	 */
	private void showLastBackup()
	{
		// Backup file names use the same phone-number key that backupNow uses, so without a key
		// there is no file to look for.
		String key = CC_AlarmReceiver.backupKey(context);
		if (key == null)
		{
			statusText.setText("No phone number is registered yet, so there is nothing to back up.");
			return;
		}
		// File.lastModified returns 0 for a missing file or on an I/O error, so 0 here means
		// nothing was found.
		long newest = 0;
		try {
			// Keeps the latest time over slots 0 to 2; for example, times 100, 300 and 200 give
			// 300. The try wraps the whole loop, so a failing getBackupPath ends the scan, but a
			// time already found is still shown.
			for (int slot = 0; slot < 3; slot++)
			{
				File f = new File(DatabaseBackup.getBackupPath(slot, key));
				if (f.exists() && f.lastModified() > newest)
					newest = f.lastModified();
			}
		} catch (Exception e) {
			LogConfig.error(LogConfig.Module.MOD_DB, "CC_BkpRes", "Backup path failed: " + e.toString());
		}
		if (newest > 0)
			statusText.setText("Last backup: " + new Date(newest).toString());
		else
			statusText.setText("No backup found.");
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cc__bkp_res);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		setTitle("  Backup and Restore");
		this.context = this;

		appState = AppSession.getInstance();
		appState.initData(this);

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setLogo(R.drawable.logo_gim_ab);

		actionBar.setDisplayUseLogoEnabled(true);

		actionBar.setDisplayShowHomeEnabled(true);

		statusText = (TextView) findViewById(R.id.bkp_status);

		final Button btnBackup = (Button) findViewById(R.id.bkp_backup_btn);
		btnBackup.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Runs on the UI thread; false covers both a missing phone number and a failed
				// copy.
				if (CC_AlarmReceiver.backupNow(context))
				{
					LogConfig.info(LogConfig.Module.MOD_DB, "CC_BkpRes", "Backup done");
					Toast.makeText(context, "Backup done", Toast.LENGTH_SHORT).show();
					showLastBackup();
				}
				else
				{
					LogConfig.error(LogConfig.Module.MOD_DB, "CC_BkpRes", "Backup failed");
					// Replaces whatever showLastBackup wrote, until the next resume.
					statusText.setText("Backup failed.");
					Toast.makeText(context, "Backup failed", Toast.LENGTH_LONG).show();
				}
			}
		});

		final Button btnRestore = (Button) findViewById(R.id.bkp_restore_btn);
		btnRestore.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(context, CC_DB_Restore.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cc__bkp_res, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.action_about:
				Intent intent = new Intent(this, CC_About.class);
				startActivity(intent);
				return true;
			case R.id.action_exit:
				// Sets the shared flag that makes every screen shown here finish on resume.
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
		// Returning here stops the status refresh on a screen that is already finishing.
		if (AppSession.exitRequested == true)
		{
			finish();
			return;
		}
		showLastBackup();
	}
}
