/*
 * Starts the group-create, group-join and add-child screens, passing along the school id it was
 * started with. The id is read once in onCreate into schoolSid, and the click listeners read that
 * field only when a button is tapped. The create and join screens each get it as their "sid"
 * extra, while the add-child screen gets no extras. The menu offers About and exit, and exit works
 * through the same shared AppSession.exitRequested flag as the other screens.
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

/**
 * Fourth tile of CC_MainScreen (extras sid, type). Leads to the screens nothing else starts:
 * create a group and join a group for the school given by the caller, and add another child.
 */
public class CC_Adm extends AppCompatActivity 
{
	AppSession appState;
	/**
	 * Holds the activity so the anonymous click listeners can build intents; inside them, "this"
	 * would be the listener.
	 */
	public Context context;

	// School id passed in by the caller
	String schoolSid = "";

	@Override
	public void onBackPressed() {
		// Back only closes this screen and returns no result to the caller.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cc__adm);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		setTitle("  Groups and Children");
		this.context = this;

		Intent intent = getIntent();
		// getStringExtra returns null when the caller sent no "sid", and that null is then passed
		// on to both group screens.
		schoolSid = intent.getStringExtra("sid");

		appState = AppSession.getInstance();
		// initData is given this activity each time the screen is created, before any button can
		// be tapped.
		appState.initData(this);

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setLogo(R.drawable.logo_gim_ab);

		actionBar.setDisplayUseLogoEnabled(true);

		actionBar.setDisplayShowHomeEnabled(true);

		final Button btnCreate = (Button) findViewById(R.id.adm_create_btn);
		btnCreate.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				LogConfig.debug(LogConfig.Module.MOD_GROUP, "CC_Adm", "Create group for school " + schoolSid);
				Intent intent = new Intent(context, CC_Group_Create.class);
				intent.putExtra("sid", schoolSid);
				startActivity(intent);
			}
		});

		final Button btnJoin = (Button) findViewById(R.id.adm_join_btn);
		btnJoin.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				LogConfig.debug(LogConfig.Module.MOD_GROUP, "CC_Adm", "Join group for school " + schoolSid);
				Intent intent = new Intent(context, CC_Group_Join.class);
				intent.putExtra("sid", schoolSid);
				startActivity(intent);
			}
		});

		final Button btnChild = (Button) findViewById(R.id.adm_child_btn);
		btnChild.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				LogConfig.debug(LogConfig.Module.MOD_GROUP, "CC_Adm", "Add child");
				// The add-child screen gets no school id, unlike the two group screens.
				Intent intent = new Intent(context, CC_ParentMenu.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cc__adm, menu);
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
				// Set before finishing, so every screen below that checks the flag closes in its
				// own onResume.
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
		// The flag stays set, so this screen closes when the user returns to it after choosing
		// exit on a screen above it.
		if (AppSession.exitRequested == true)
		{
			finish();
		}
	}
}
