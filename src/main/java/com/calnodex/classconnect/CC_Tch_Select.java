/*
 * Lists the directory users of one group as name and id entries, using the uid, sid, gid and gname
 * extras from CC_Tch_Group_Select. Done opens CC_Create_Tch with the selected teacher's related
 * ids and name. These come from the static selectedTeacherId, teacherName and relatedUid fields,
 * which onCreate clears. The teacherSelected flag and AppSession.exitRequested make onResume close
 * this screen instead of reloading it.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class CC_Tch_Select extends AppCompatActivity
{
	public CC_Tch_Select activity = null;
	public Context context;

	/**
	 * Static and set by Done. On return from CC_Create_Tch, onResume sees it, clears it and
	 * finishes.
	 */
	private static boolean teacherSelected = false;

	public ArrayList<TeacherInfo> teachers = new ArrayList<TeacherInfo>();
	TeacherSelectAdapter teacherAdapter;
	ListView teacherList;

	String uid;
	String sid;
	String gid;
	String groupName = "";
	String displayGroupName;
	/**
	 * These selection fields are static and are reset to null by onCreate, so teacherName's ""
	 * initialiser is overwritten on every new screen.
	 */
	static String teacherName = "";
	static String selectedTeacherId;
	static String relatedUid1;
	static String relatedUid2;

	AppSession session;
	DataStore database;

	public void onItemPicked(int position) {

	}


	public void loadTeachers() {

		// All four extras are re-read on every load, and loads happen on each resume.
		Intent interim = getIntent();
		uid = interim.getStringExtra("uid");
		sid = interim.getStringExtra("sid");
		gid = interim.getStringExtra("gid");
		groupName = interim.getStringExtra("gname");

		context = getApplicationContext();
		session = AppSession.getInstance();
		session.initData(this);
		session.flushPending();

		database = DataStore.getInstance(context);
		displayGroupName = groupName;

		String value = session.getUserKey();

		// A null key, "0" or CCTMPUID00 leaves the teacher list empty.
		if ((value != null) && !value.equals("0") && !value.equals("CCTMPUID00"))
		{
			ArrayList<DirectoryUser> directoryUsers = database.getUsersInGroup(sid, gid);
			if (directoryUsers != null) {
				LogConfig.logDebug(LogConfig.Module.MOD_TCH_SEL, "CC_Tch_Select",
						"UID is " + value + " and num students is " + directoryUsers.size());

				String displayName = "";
				for (int i = 0; i < directoryUsers.size(); i++) {
					// First and last name are joined with two spaces, so "Ann" and "Lee" become
					// "Ann  Lee".
					displayName = (directoryUsers.get(i)).getFirstName() + "  "
							+ (directoryUsers.get(i)).getLastName();
					String idval = (directoryUsers.get(i)).getUserId();
					TeacherInfo teacherInfo = new TeacherInfo();
					teacherInfo.setName(displayName);
					teacherInfo.setId(idval);

					// Items are appended; onResume clears the list first because it also runs
					// right after onCreate.
					teachers.add(teacherInfo);
				}

			}
		}
		else
		{
			LogConfig.logError(LogConfig.Module.MOD_TCH_SEL, "CC_Tch_Select",
					"UID is not yet initialized and is 0");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cc__tch__select);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		activity = this;

		// Statics survive earlier instances, so each new screen starts with no selection.
		teacherSelected = false;
		selectedTeacherId = null;
		teacherName = null;
		relatedUid1 = null;
		relatedUid2 = null;

		loadTeachers();

		setTitle("  " + displayGroupName);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setLogo(R.drawable.logo_gim_ab);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		Resources res = getResources();

		teacherList = (ListView) findViewById(R.id.ind_sel_list);

		teacherAdapter = new TeacherSelectAdapter(activity, teachers, res );
		teacherList.setAdapter(teacherAdapter);

		final Button doneBtn = (Button) findViewById(R.id.ind_sel_done_btn);
		doneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{

				// Only a non-null selectedTeacherId lets Done proceed. The extras sent are the
				// related ids and the name, not that id.
				if (selectedTeacherId != null)
				{
					teacherSelected = true;

					Intent intent = new Intent(getBaseContext(), CC_Create_Tch.class);
					intent.putExtra("uid", uid);
					intent.putExtra("sid", sid);
					intent.putExtra("gid", gid);
					intent.putExtra("ruid1", relatedUid1);
					intent.putExtra("ruid2", relatedUid2);
					intent.putExtra("tname", teacherName);
					startActivity(intent);
					return;
				}
				else
				{
					Toast.makeText(activity, "Please select a teacher", Toast.LENGTH_LONG).show();
				}
			}
		});

		final Button cancelBtn = (Button) findViewById(R.id.ind_sel_cancel_btn);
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
		getMenuInflater().inflate(R.menu.menu_cc__tch__select, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_exit) {
			// Exit sets exitRequested so that the resumed screens finish instead of reloading.
			AppSession.exitRequested = true;
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {

		super.onResume();

		// Reloads from the store on each resume unless an exit was requested or a teacher was just
		// picked; in those cases it finishes instead.
		if (!AppSession.exitRequested && !teacherSelected)
		{
			teachers.clear();
			teacherList.invalidate();

			loadTeachers();
			teacherAdapter.notifyDataSetChanged();
		} else {
			teacherSelected = false;
			finish();
		}
	}

}
