/*
 * Lets the user pick one group of a school before picking a single student from it. onCreate
 * clears the static selection and load flags. loadGroups reads the school name and that school's
 * groups from DataStore into the groups list that GroupSelectAdapter2 shows, and onResume rebuilds
 * that list whenever the screen comes back. The Done button opens CC_Ind_Select at once when the
 * group's students are already stored locally. Otherwise it broadcasts a request, and a background
 * thread waits on AppSession.studentsLoaded before going on. This class only clears and reads the
 * static selectedGroupId and selectedGroupName; skipReload ties the Done handler to onResume.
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

public class CC_Ind_Group_Select extends AppCompatActivity {
    /**
     * Set to this in onCreate and used as the Context for the adapter and the Toasts.
     */
    public CC_Ind_Group_Select activityInstance = null;
    AppSession session;
    DataStore database;
    public Context context;
    ListView groupListView;
    GroupSelectAdapter2 groupAdapter;
    /**
     * Passed to the adapter as its data, so changes made to this list show only after
     * notifyDataSetChanged.
     */
    public ArrayList<GroupInfo> groups = new ArrayList<>();
    Handler handler;
    /**
     * These stay 0 unless the caller was CC_Cal_List, and they are forwarded only when task is
     * "ievt".
     */
    int day=0, month=0, year=0;


    String schoolId, schoolName, userId;
    String task = "";
    static String selectedGroupId, selectedGroupName;
    /**
     * Static flag that Done sets to true. An onResume that finds it true finishes this screen, so
     * returning from CC_Ind_Select also closes the group list. onCreate, onResume and the
     * no-network branch set it back to false.
     */
    private static boolean skipReload = false;

    /**
     * Sends "CC_GetStudentTbl" with the school id in "st_sid" and the group id in "st_gid";
     * the reply is seen only through AppSession.studentsLoaded in the done-button thread.
     */
    private void requestStudentTable(String schoolId, String groupId) {
        Intent i = new Intent();
        i.setAction("CC_GetStudentTbl");
        i.putExtra("st_sid", schoolId);
        i.putExtra("st_gid", groupId);
        context.sendBroadcast(i);
    }

    /**
     * Returns false when there is no active network, and also when one exists but is not
     * connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void onStatusChanged(int status)
    {

    }



    // Main Procedure
    public void loadGroups() {
        Intent tempIntent = getIntent();

        // getCallingActivity is non-null only when this screen was started for a result, so a
        // plain startActivity always leaves the date at 0.
        if (getCallingActivity() != null){
            if (getCallingActivity().getClassName().equals("com.calnodex.classconnect.CC_Cal_List")){
                day = tempIntent.getIntExtra("day", 0);
                month = tempIntent.getIntExtra("month", 0);
                year = tempIntent.getIntExtra("year", 0);
            }
        }

        schoolId = tempIntent.getStringExtra("sid");

        // task only decides, in the Done handler, whether the date extras go on to CC_Ind_Select.
        task = tempIntent.getStringExtra("task");

        context = getApplicationContext();
        session = AppSession.getInstance();
        // The session is initialised and flushed here so that getUserKey below reads current data,
        // both on first load and on each resume.
        session.initData(this);
        session.flushPending();

        database = DataStore.getInstance(context);

        // schoolName is set before the user-key check, so the title has a name even when the
        // group list stays empty.
        School school = database.getSchool(schoolId);
        schoolName = school.getName();

        ArrayList<GroupRecord> gps=null;

        String uid = session.getUserKey();
        userId = uid;
        // A null key, "0" or "CCTMPUID00" counts as no registered user. The method returns with
        // groups left empty, but userId and schoolName are already set.
        if (uid==null || uid.equals("0") || uid.equals("CCTMPUID00"))
        {
            LogConfig.logError(LogConfig.Module.MOD_GROUP_SEL, "CC_Ind_Group_Select", "UID is not yet initialized and is 0");
            return;
        }
        gps = database.getGroupsForSchool(schoolId, 4);
        // A null result adds nothing, so the screen shows an empty list rather than failing.
        if (gps != null )
        {
            LogConfig.logDebug(LogConfig.Module.MOD_GROUP_SEL, "CC_Ind_Group_Select", "UID is " + uid + " and num groups is " + gps.size());
            // Only the name and id of each record are copied, in the order DataStore returns them.
            for (int i=0;i<gps.size();i++)
            {
                String name = gps.get(i).getName();
                String id = gps.get(i).getId();
                GroupInfo gp = new GroupInfo();
                gp.setName(name);
                gp.setId(id);
                groups.add(gp);
            }
        }   // if (gps != null )

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__ind_group__select);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);

        activityInstance = this;
        // These are static, so values from an earlier instance would survive without this reset. A
        // null selection makes Done show "Please select a group".
        skipReload = false;
        selectedGroupId = null;
        selectedGroupName = null;

        // Need to clear global settings here
        AppSession.studentsLoaded = 0;

        // Created on the UI thread, so the worker thread below can post its failure dialog back
        // onto the UI thread through it.
        handler = new Handler();

        // Must run before setTitle, because it sets schoolName.
        loadGroups();

        setTitle("  " + schoolName);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logo_gim_ab);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);


        Resources res = getResources();
        groupListView = (ListView) findViewById(R.id.ind_group_sel_list);
        // The adapter gets this activity and the same groups list that loadGroups and onResume
        // refill.
        groupAdapter = new GroupSelectAdapter2(activityInstance, groups, res);
        groupListView.setAdapter(groupAdapter);

        Button selButton = findViewById(R.id.ind_grp_sel_done_btn);
        selButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedGroupId != null) {
                    // A second tap while the first one is still at work does nothing.
                    if (skipReload)
                        return;
                    skipReload = true;
                    // Runs before the local lookup, so the lookup counts only the entries left
                    // after this call.
                    database.deleteOldStudentEntries(1);

                    // If stored students exist, no network request is made and CC_Ind_Select opens
                    // at once.
                    if (database.getStudentsInGroup(schoolId, selectedGroupId).isEmpty() == false) {
                        LogConfig.logDebug(LogConfig.Module.MOD_SMS, "CC_Ind_Group_Select", "Student table already available locally");

                        Intent myIntent = new Intent(getBaseContext(), CC_Ind_Select.class);
                        myIntent.putExtra("uid", userId);
                        myIntent.putExtra("sid", schoolId);
                        myIntent.putExtra("gid", selectedGroupId);
                        myIntent.putExtra("gname", selectedGroupName);
                        myIntent.putExtra("task", task);
                        // Same extras as the download path below, and the date goes only with task
                        // "ievt".
                        if (task.equals("ievt")){
                            myIntent.putExtra("day", day);
                            myIntent.putExtra("month", month);
                            myIntent.putExtra("year", year);
                        }
                        startActivity(myIntent);

                    } else {
                        LogConfig.logDebug(LogConfig.Module.MOD_SMS, "CC_Ind_Group_Select", "Student table needs to be downloaded");

                        if (isNetworkAvailable() == false) {
                            LogConfig.logError(LogConfig.Module.MOD_MAIN, "CC_Ind_Group_Select", "No network !! Cannot get student info !!");
                            // Give Ok popup
                            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(CC_Ind_Group_Select.this);
                            dlgAlert.setMessage("Please ensure network connection is ON");
                            dlgAlert.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    });
                            dlgAlert.create().show();
                            // Nothing went on, so Done may be tapped again.
                            skipReload = false;
                        } else {
                            // Ask for the student table by broadcast
                            requestStudentTable(schoolId, selectedGroupId);

                            // Polls AppSession.studentsLoaded, which onCreate set to 0, every 3 s for at most
                            // 5 tries. A table that never arrives ends the wait after about 15 s.
                            Thread thread = new Thread(new Runnable() {
                                public void run() {
                                    Looper.prepare();
                                    int countAttempts = 0;
                                    // Exits as soon as the flag changes from 0. For example, if
                                    // the table arrives 7 s after the tap, the checks at 3 s and 6
                                    // s still see 0, and the check at 9 s sees it and leaves the
                                    // loop.
                                    while ((AppSession.studentsLoaded == 0) && (countAttempts < 5))
                                    {
                                        countAttempts++;
                                        try {
                                            LogConfig.logDebug(LogConfig.Module.MOD_SMS, "CC_Ind_Group_Select", "Waiting for student table to get downloaded");
                                            Thread.sleep(3000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }   // while ((AppSession.studentsLoaded == 0) && (countAttempts < 5)), meaning student table has not yet arrived

                                    // A screen closed meanwhile (Cancel, Back) opens nothing.
                                    if (isFinishing())
                                        return;
                                    // Only 1 counts as loaded. A flag that is still 0 after five
                                    // tries, or any other value, goes to the failure dialog.
                                    if (AppSession.studentsLoaded == 1) {
                                        // Started from the worker thread with the base context.
                                        // skipReload is still true, so coming back from
                                        // CC_Ind_Select finishes this screen.
                                        Intent myIntent = new Intent(getBaseContext(), CC_Ind_Select.class);
                                        myIntent.putExtra("uid", userId);
                                        myIntent.putExtra("sid", schoolId);
                                        myIntent.putExtra("gid", selectedGroupId);
                                        myIntent.putExtra("gname", selectedGroupName);
                                        myIntent.putExtra("task", task);
                                        if (task.equals("ievt")){
                                            myIntent.putExtra("day", day);
                                            myIntent.putExtra("month", month);
                                            myIntent.putExtra("year", year);
                                        }
                                        startActivity(myIntent);
                                    }
                                    else
                                    {
                                        LogConfig.logDebug(LogConfig.Module.MOD_SMS, "CC_Ind_Group_Select", "Student Table could not be fetched");
                                        // The dialog is built and shown on the UI thread through
                                        // handler, not on this worker thread.
                                        handler.post(new Runnable() {
                                            public void run() {
                                                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(CC_Ind_Group_Select.this);
                                                dlgAlert.setMessage("Server not responding. Please try after some time");
                                                dlgAlert.setPositiveButton("OK",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                // OK on the failure dialog closes this screen, and
                                                                // the user goes back to the previous one.
                                                                finish();
                                                            }
                                                        });
                                                dlgAlert.create().show();
                                            }
                                        });
                                    }



                                }
                            });
                            // The thread runs on its own, so onClick returns at once and the Toast
                            // shows while the wait goes on.
                            thread.start();
                            Toast.makeText(activityInstance, "Please wait while we fetch the student information", Toast.LENGTH_LONG).show();
                        }

                    }
                } else
                    Toast.makeText(activityInstance, "Please select a group", Toast.LENGTH_LONG).show();
            }   // public void onClick(View v)
        });

        Button exitButton = findViewById(R.id.ind_grp_sel_cancel_btn);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel finishes without touching the exit flag, so only this screen closes.
                finish();
            }
        });

    }   // protected void onCreate(Bundle savedInstanceState)

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cc__ind_group__select, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_exit) {
            // AppSession.exitRequested serves as the app-wide exit flag. Each shown onResume that finds
            // it set closes its screen, which unwinds back to CC_Main and exits the app.
            AppSession.exitRequested = true;
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }   // public boolean onOptionsItemSelected(MenuItem item)

    @Override
    public void onResume() {
        super.onResume();

        // Check if exit option selected
        if (AppSession.exitRequested == true || skipReload == true)
        {
            // The flag is cleared before finish, so a later instance does not see it still set.
            skipReload = false;
            finish();
        }
        else
        {
            // loadGroups appends to groups, so without this clear every resume would add the same
            // groups again, doubling the list after one return.
            groups.clear();
            groupListView.invalidate();
            loadGroups();
            // Tells the adapter its backing list changed after the refill.
            groupAdapter.notifyDataSetChanged();
        }

    }   // public void onResume()

}
