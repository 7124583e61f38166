/*
 * Lists the groups of one school, whose sid comes from the launching intent, and opens
 * CC_Tch_Select for the picked group when Done is tapped. If the local store has no users for that
 * group, it broadcasts CC_GetUserTbl. A background thread then polls AppSession.staffLoaded and
 * either opens the next screen or shows a server alert. The static groupId and groupName hold the
 * pick, and the static groupSelected flag blocks repeat taps. groupSelected also makes onResume
 * close this screen, instead of reloading it, when the user comes back from a pick.
 * AppSession.exitRequested does the same after Exit.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class CC_Tch_Group_Select extends AppCompatActivity
{

	public CC_Tch_Group_Select activity = null;
	public Context context;
	/**
	 * Static, so it outlives a previous instance; onCreate resets it on each new one.
	 */
	private static boolean groupSelected = false;
	Handler handler;

	public ArrayList<GroupItem> groups = new ArrayList<>();
	GroupSelectAdapter groupAdapter;
	ListView groupList;

	String uid;
	String sid;
	String schoolName;
	static String groupName;
	/**
	 * Done proceeds only while groupId is non-null. onCreate clears both fields, so a fresh screen
	 * starts with no pick.
	 */
	static String groupId;

	AppSession session;
	DataStore database;

	/**
	 * Broadcasts CC_GetUserTbl for one school group. Completion is read back through
	 * AppSession.staffLoaded, which the Done handler polls.
	 */
	private void sendUserTableRequest(String sid, String gid)
	{
		Intent intent = new Intent();
		intent.setAction("CC_GetUserTbl");
		intent.putExtra("st_sid", sid);
		intent.putExtra("st_gid", gid);
		context.sendBroadcast(intent);
		return;
	}

	private boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A null active network counts as not connected.
		return activeNetwork != null && activeNetwork.isConnected();
	}


	public void onItemPicked(int position)
	{
	}

	public void loadGroups()
	{
		// The sid is re-read, and the session re-initialised and flushed, on every call, and
		// onResume calls this each time.
		Intent interim = getIntent();
		sid = interim.getStringExtra("sid");

		context = getApplicationContext();
		session = AppSession.getInstance();
		session.initData(this);
		session.flushPending();

		database = DataStore.getInstance(context);
		School school = database.getSchool(sid);
		schoolName = school.getName();

		String value = session.getUserKey();
		uid = value;

		// Same key check as the service. On failure the groups list stays empty and the screen
		// shows nothing.
		if ((value != null) && !value.equals("0") && !value.equals("CCTMPUID00"))
		{
			ArrayList<GroupRecord> groupList = database.getGroupsForSchool(sid, 12);

			if (groupList != null)
			{
				LogConfig.logDebug(LogConfig.Module.MOD_TCH_GROUP_SEL, "CC_Tch_Group_Select",
						"UID is " + value + " and num groups is " + groupList.size());

				for (int i = 0; i < groupList.size(); i++)
				{
					String name = (groupList.get(i)).getName();
					String gidval =  (groupList.get(i)).getId();
					GroupItem group1 = new GroupItem();
					group1.setGroupName(name);
					group1.setGroupId(gidval);
					// Items are appended, so callers must clear groups first.
					groups.add(group1);
				}
			}
		}
		else
		{
			LogConfig.logError(LogConfig.Module.MOD_TCH_GROUP_SEL, "CC_Tch_Group_Select",
					"UID is not yet initialized and is 0");
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cc__tch_group__select);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		activity = this;

		// Clearing the statics here keeps a pick left over from an earlier instance from carrying
		// into this one.
		groupSelected = false;
		groupId = null;
		groupName = null;
		// The polling thread treats staffLoaded 0 as still pending and 1 as downloaded, so it must
		// start at 0.
		AppSession.staffLoaded = 0;
		handler = new Handler();

		loadGroups();

		setTitle("  " + schoolName);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.logo_gim_ab);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		Resources res = getResources();

		groupList = (ListView) findViewById(R.id.ind_group_sel_list);


		groupAdapter = new GroupSelectAdapter(activity, groups, res );
		groupList.setAdapter(groupAdapter);


		final Button doneBtn = (Button) findViewById(R.id.ind_grp_sel_done_btn);
		doneBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{

				if (groupId != null)
				{
					// A second tap while the first one is still at work does nothing.
					if (groupSelected)
						return;
					groupSelected = true;

					// This runs before the lookup below, so the lookup sees the store after that
					// removal.
					database.deleteOldUserEntries(1);

					ArrayList<DirectoryUser> users = database.getUsersInGroup(sid, groupId);
					// An empty result means the group's users must be fetched from the server
					// before the next screen can open.
					if (users.isEmpty())
					{
						LogConfig.logDebug(LogConfig.Module.MOD_TCH_GROUP_SEL, "CC_Tch_Group_Select",
								"Teacher table needs to be downloaded");

						if (!isNetworkConnected())
						{
							LogConfig.logError(LogConfig.Module.MOD_TCH_GROUP_SEL, "CC_Tch_Group_Select",
									"No network !! Cannot get teacher info !!");

							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CC_Tch_Group_Select.this);
							alertDialogBuilder.setMessage("Please ensure network connection is ON");
							alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
								}
							});
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
							// Nothing went on, so Done may be tapped again.
							groupSelected = false;
							return;
						}

						// The request is sent first, then the polling thread starts, and the toast
						// below shows at once on the UI thread.
						sendUserTableRequest(sid, groupId);

						new Thread (new Runnable() {

							public void run()
							{
								Looper.prepare();

								// Poll while the download is still pending, at most five times
								int tries = 0;
								// Polls every 3 s for at most 5 tries, which is about 15 s in
								// total. It stops early once staffLoaded leaves 0.
								while ((AppSession.staffLoaded == 0) && (tries < 5))
								{
									tries++;

									try
									{
										LogConfig.logDebug(LogConfig.Module.MOD_TCH_GROUP_SEL, "CC_Tch_Group_Select",
												"Waiting for teacher table to get downloaded");
										Thread.sleep(3000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

								// A screen closed meanwhile (Cancel, Back) opens nothing.
								if (isFinishing())
									return;
								// Any value other than 1 after polling ends, including still 0, is
								// treated as failure. Example: if staffLoaded turns 1 at 7 s, the
								// checks at 0, 3 and 6 s see 0, and the check at 9 s sees 1 and
								// opens the next screen.
								if (AppSession.staffLoaded == 1)
								{
									Intent intent = new Intent(getBaseContext(), CC_Tch_Select.class);
									intent.putExtra("uid", uid);
									intent.putExtra("sid", sid);
									intent.putExtra("gid", groupId);
									intent.putExtra("gname", groupName);
									startActivity(intent);
								} else {
									LogConfig.logDebug(LogConfig.Module.MOD_TCH_GROUP_SEL, "CC_Tch_Group_Select",
											"Teacher Table could not be fetched");

									// Posted through the handler made in onCreate, so the dialog
									// is built on the UI thread rather than on this worker.
									handler.post(new Runnable() {
										public void run() {
												AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CC_Tch_Group_Select.this);
												alertDialogBuilder.setMessage("Server not responding. Please try after some time");
												alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface arg0, int arg1) {
														// Tapping OK closes the screen.
														finish();
													}
												});

												AlertDialog alertDialog = alertDialogBuilder.create();
												alertDialog.show();
										}
									});
								}

						}}).start();

						Toast.makeText(activity, "Please wait while we fetch the teacher information", Toast.LENGTH_LONG).show();
					}
					else
					{
						LogConfig.logDebug(LogConfig.Module.MOD_TCH_GROUP_SEL, "CC_Tch_Group_Select",
								"Teacher table already available locally");

						// When the users are already stored, the next screen opens directly.
						// groupSelected stays true, so onResume closes this screen on return.
						Intent intent = new Intent(getBaseContext(), CC_Tch_Select.class);
						intent.putExtra("uid", uid);
						intent.putExtra("sid", sid);
						intent.putExtra("gid", groupId);
						intent.putExtra("gname", groupName);

						startActivity(intent);
					}

					return;
				} else {
					Toast.makeText(activity, "Please select a group", Toast.LENGTH_LONG).show();
				}
			}
		});

		final Button cancelBtn = (Button) findViewById(R.id.ind_grp_sel_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cc__tch_group__select, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_exit) {

			// Setting exitRequested makes onResume finish this screen and CC_Tch_Select instead of
			// reloading them.
			AppSession.exitRequested = true;
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {

		super.onResume();
		// onResume also runs right after onCreate, so the list is cleared before loadGroups
		// appends again. Without that clear, the entries would appear twice.
		if (!AppSession.exitRequested && !groupSelected)
		{
			groups.clear();
			groupList.invalidate();

			loadGroups();
			groupAdapter.notifyDataSetChanged();
		} else {
			groupSelected = false;
			finish();
		}
	}
}
