/*
 * Shows the registered user's schools. loadSchools reads the user name from DataStore and, when
 * AppSession holds a real user key, builds the SchoolItem list from AppSession.getSchools() and
 * records which school ids get the "management" type. With exactly one school it opens
 * CC_MainScreen at once with nums "one"; openSchool opens it for a chosen row with nums "more".
 * Both pass the schoolTypes entry as the type extra. AppSession.exitRequested closes this screen
 * on back, exit or resume.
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
import android.widget.ListView;
import android.widget.TextView;

import com.calnodex.classconnect.LogConfig.Module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CC_School extends AppCompatActivity {

    public Context appContext;
    public CC_School activity = null;
    TextView welcomeView;
    ListView schoolList;
    AppSession appState;
    SchoolListAdapter schoolAdapter;
    /**
     * Rows for the adapter; loadSchools fills them before onCreate builds the adapter, so the list
     * starts populated.
     */
    public ArrayList<SchoolItem> schools = new ArrayList<SchoolItem>();
    DataStore accountStore;
    String userName = "";
    /**
     * Maps a school id to its main-screen type; only "management" is ever stored, so any other
     * school gives a null type extra.
     */
    Map <String, String> schoolTypes = new HashMap<String, String>();

    /**
     * schoolIndex must be a valid index into schools. The item's image path holds the school id,
     * which is why it serves as both the "sid" extra and the schoolTypes key.
     */
    public void openSchool(int schoolIndex) {
        SchoolItem school = schools.get(schoolIndex);
        Intent mainScreenIntent = new Intent(getBaseContext(), CC_MainScreen.class);
        mainScreenIntent.putExtra("sid", school.getImagePath());
        mainScreenIntent.putExtra("type", schoolTypes.get(school.getImagePath()));
        mainScreenIntent.putExtra("nums", "more");
        startActivity(mainScreenIntent);
    }

    public void loadSchools() {

        appContext = getApplicationContext();
        appState = AppSession.getInstance();
        appState.initData(CC_School.this);
        appState.flushPending();
        accountStore = DataStore
                    .getInstance(appContext);
        String title = "Welcome ";
        // Expects DataStore to already hold a user; the welcome text is "Welcome " followed by
        // that name.
        userName = accountStore.getUser().getName();

        welcomeView = (TextView) findViewById(R.id.wel_msg);
        welcomeView.setText(title + userName);

        String uid = appState.getUserKey();
        // Same registered-key test as CC_SMS: null, "0" or "CCTMPUID00" leaves the list empty and
        // only logs an error.
        if (uid != null && (!uid.equals("0")) && (!uid.equals("CCTMPUID00"))) {
            ArrayList<School> accounts = appState.getSchools();
            LogConfig.debug (
                    Module.MOD_SCHOOL,
                    "CC_School",
                    "UID is " + uid +
                            " and num schools is " +
                            accounts.size()
            );
            for (int index = 0; index < accounts.size(); index++) {

                String schoolId = accounts.get(index).getSchoolId();

                // A school is marked "management" when one of its groups has a code containing
                // "MNT" and DataStore returns a group list for that school. The null check on
                // schoolTypes stores only the first match per school.
                ArrayList<GroupRecord> groups = accountStore.getAllGroups(schoolId);
                for (int idx2 = 0; idx2 < groups.size(); idx2++)
                {
                    String groupCode = groups.get(idx2).getCode();
                    if (groupCode.contains("MNT"))
                    {
                        int isAllowed = (groups.get(idx2).flags & 0);
                        if (isAllowed == 0)
                        {
                            if ((accountStore.getGroupListForSchool(schoolId) != null)
                                && (schoolTypes.get(schoolId) == null))
                            {
                                schoolTypes.put(schoolId, "management");
                                LogConfig.debug (
                                        Module.MOD_SCHOOL,
                                        "CC_School",
                                        "Person is part of management"
                                );
                            }
                        }
                    }
                }
            }

            // With exactly one school, CC_MainScreen opens immediately with nums "one". The list
            // below is still built, so coming back here shows that single row.
            if (accounts.size() == 1) {
                String schoolId = accounts.get(0).getSchoolId();
                Intent mainScreenIntent = new Intent(getBaseContext(), CC_MainScreen.class);
                mainScreenIntent.putExtra("sid", schoolId);
                mainScreenIntent.putExtra("type", schoolTypes.get(schoolId));
                mainScreenIntent.putExtra("nums", "one");
                startActivity(mainScreenIntent);
            }

            for (int index = 0; index < accounts.size(); index++) {
                String schoolName = accounts.get(index).getSchoolName();
                // The school id is stored as the item's image path, and openSchool reads it back
                // from there.
                String schoolImagePath = accounts.get(index).getSchoolId();
                String schoolImageUrl = accounts.get(index).getSchoolImageUrl();

                SchoolItem item = new SchoolItem();
                item.setName(schoolName);
                item.setImagePath(schoolImagePath);
                item.setImageUrl(schoolImageUrl);
                schools.add(item);
            }
        } else {
            LogConfig.error (
                    Module.MOD_SCHOOL,
                    "CC_School",
                    "UID is not yet initialized and is 0"
            );
        }
    }

    @Override
    public void onBackPressed() {
        // Setting exitRequested makes CC_SMS, which checks it in onResume, finish as well when it
        // comes back to the foreground.
        AppSession.exitRequested = true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__school);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        setTitle("  List of Schools");
        actionBar.setLogo(R.drawable.logo_gim_ab);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        activity = CC_School.this;
        // loadSchools must run before the adapter is created, since the adapter receives the
        // schools list it fills.
        loadSchools();
        Resources resources = getResources();

        // List Of Schools
        schoolList = (ListView) findViewById(R.id.school_list);
        schoolAdapter = new SchoolListAdapter(CC_School.this, schools, resources);
        schoolList.setAdapter(schoolAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cc__school, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_about) {
            Intent aboutIntent = new Intent(CC_School.this, CC_About.class);
            startActivity(aboutIntent);
            return true;
        } else if (id == R.id.action_exit) {
            AppSession.exitRequested = true;
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Closes this screen when exitRequested was set elsewhere before it came back to the
        // foreground.
        if (AppSession.exitRequested) {
            finish();
        }
    }
}
