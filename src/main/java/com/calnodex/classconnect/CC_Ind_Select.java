/*
 * Lists the students of one group and, once one is picked, opens the next screen with that
 * student's email, phone and name. For task "ievt" the next screen is CC_Cal_CMV in create mode
 * with the date; for any other task it is CC_Create_Ind. loadStudents reads the ids, group name,
 * task and date from the Intent, then fills students from DataStore. onResume either finishes this
 * screen (after a pick or an app exit) or clears and reloads the list. The selection fields are
 * static: this class clears them in onCreate and reads them in the Done handler.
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

public class CC_Ind_Select extends AppCompatActivity {

    /**
     * Set to this in onCreate and used as the Context for the adapter and the Toasts.
     */
    public CC_Ind_Select activityInstance = null;
    AppSession session;
    DataStore database;
    public Context context;
    ListView studentListView;
    StudentSelectAdapter studentAdapter;
    /**
     * The adapter's data. onResume clears and refills it, then notifies the adapter.
     */
    public ArrayList<StudentInfo> students = new ArrayList<StudentInfo>();

    String userId, schoolId, groupId;
    /**
     * Static and reset to null in onCreate. A null selectedStudentId means nothing is picked. The
     * email, phone and name are passed on as they are, possibly null.
     */
    static String selectedStudentId, studentEmail, studentPhone;
    static String studentName = new String("");
    String title;
    /**
     * Filled from the Intent only when task is "ievt"; otherwise they stay 0.
     */
    int day=0, month=0, year=0;

    String groupName = new String("");
    String task = "";

    /**
     * Static flag that Done sets to true. The next onResume that finds it true clears it and
     * finishes this screen, so returning from the created screen goes back past this list.
     */
    private static boolean skipReload = false;


    public void onStatusChanged(int status)
    {

    }

    // Main Procedure
    public void loadStudents() {
        Intent tempIntent = getIntent();
        userId = tempIntent.getStringExtra("uid");
        schoolId = tempIntent.getStringExtra("sid");
        groupId = tempIntent.getStringExtra("gid");
        groupName = tempIntent.getStringExtra("gname");
        task = tempIntent.getStringExtra("task");
        // The date extras are read only for "ievt", which matches the only task for which
        // CC_Ind_Group_Select sends them.
        if (task.equals("ievt")){
            day = tempIntent.getIntExtra("day", 0);
            month = tempIntent.getIntExtra("month", 0);
            year = tempIntent.getIntExtra("year", 0);
        }

        context = getApplicationContext();
        session = AppSession.getInstance();
        session.initData(this);
        session.flushPending();
        database = DataStore.getInstance(context);

        // Set before the user-key check, so the title shows the group name even when the list
        // stays empty.
        title = groupName;

        ArrayList<DirectoryStudent> stds=null;


        String uid = session.getUserKey();
        // A null key, "0" or "CCTMPUID00" ends loading with students left empty.
        if (uid==null || uid.equals("0") || uid.equals("CCTMPUID00"))
        {
            LogConfig.logError(LogConfig.Module.MOD_GROUP_SEL, "CC_Ind_Select", "UID is not yet initialized and is 0");
            return;
        }
        stds = database.getStudentsInGroup(schoolId, groupId);
        if (stds != null )
        {
            LogConfig.logDebug(LogConfig.Module.MOD_GROUP_SEL, "CC_Ind_Select", "UID is " + uid + " and num students is " + stds.size());
            for (int i=0;i<stds.size();i++)
            {
                // First and last name are joined with two spaces, so "First" and "Last" become
                // "First  Last".
                String name = stds.get(i).getFirstName() + "  " + stds.get(i).getLastName();
                String id = stds.get(i).getId();
                StudentInfo st = new StudentInfo();
                st.setName(name);
                st.setId(id);
                // Email and phone are kept on each entry so the selection can pass them on when
                // the student is picked.
                st.setEmail(stds.get(i).getEmail());
                st.setPhone(stds.get(i).getPhone());
                students.add(st);
            }
        }   // if (stds != null )

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__ind__select);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);

        activityInstance = this;
        // studentName starts as "" but is reset to null here, so a fresh screen forwards null
        // until something sets it.
        skipReload = false;
        selectedStudentId = null;
        studentEmail = null;
        studentPhone = null;
        studentName = null;

        // Must run before setTitle, because it sets title from the "gname" extra.
        loadStudents();

        setTitle("  " + title);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logo_gim_ab);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);


        Resources res = getResources();
        studentListView = findViewById(R.id.ind_sel_list);
        // The adapter shares the students list that loadStudents fills.
        studentAdapter = new StudentSelectAdapter(activityInstance, students, res);
        studentListView.setAdapter(studentAdapter);

        Button selButton = findViewById(R.id.ind_sel_done_btn);
        selButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedStudentId != null)
                {
                    // Set before leaving, so the onResume that follows the return finishes this
                    // screen.
                    skipReload = true;
                    Intent myIntent;
                    // task chooses the target: "ievt" opens the calendar event screen in create
                    // mode with the date, and anything else opens CC_Create_Ind without a date.
                    if (task.equals("ievt"))
                    {
                        myIntent = new Intent(getBaseContext(), CC_Cal_CMV.class);
                        myIntent.putExtra("mode", "create");
                        myIntent.putExtra("task", task);
                        myIntent.putExtra("uid", userId);
                        myIntent.putExtra("sid", schoolId);
                        myIntent.putExtra("gid", groupId);
                        // ruid1 carries the email and ruid2 the phone of the picked student;
                        // either may be null.
                        myIntent.putExtra("ruid1", studentEmail);
                        myIntent.putExtra("ruid2", studentPhone);
                        myIntent.putExtra("tname", studentName);
                        myIntent.putExtra("day", day);
                        myIntent.putExtra("month", month);
                        myIntent.putExtra("year", year);
                    }
                    else
                    {
                        myIntent = new Intent(getBaseContext(), CC_Create_Ind.class);
                        myIntent.putExtra("uid", userId);
                        myIntent.putExtra("sid", schoolId);
                        myIntent.putExtra("gid", groupId);
                        myIntent.putExtra("ruid1", studentEmail);
                        myIntent.putExtra("ruid2", studentPhone);
                        myIntent.putExtra("tname", studentName);
                    }
                    startActivity(myIntent);
                }
                else
                    Toast.makeText(activityInstance, "Please select a student", Toast.LENGTH_LONG).show();
            }   // public void onClick(View v)
        });

        Button exitButton = findViewById(R.id.ind_sel_cancel_btn);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }   // protected void onCreate(Bundle savedInstanceState)

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cc__ind__select, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_exit) {
            // Sets the app-wide exit flag before finishing, so the screens beneath also close in
            // their onResume.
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
            // The flag is cleared before finish, so a new instance starts without it.
            skipReload = false;
            finish();
        }
        else
        {
            // loadStudents appends, so the list is cleared first, or each resume would repeat
            // every student.
            students.clear();
            studentListView.invalidate();
            loadStudents();
            // Tells the adapter its backing list changed after the refill.
            studentAdapter.notifyDataSetChanged();
        }

    }   // public void onResume()

}
