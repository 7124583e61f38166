/*
 * Lists up to three saved database backups for the current user and restores the one the user
 * picks. onCreate reads the user's mobile number from DataStore, checks the three paths
 * DatabaseBackup.getBackupPath gives for indexes 0 to 2, and packs the files that exist, in index
 * order, into the first radio buttons, labelled with each file's last-modified time. backupSlots
 * and backupCount are shared with the Done listener, which finds the chosen slot by its label
 * text. Done stops CC_Service if it is running, closes the database, and restores that slot's
 * file. On success it schedules CC_Main to start one second later and sets
 * AppSession.exitRequested, so the open screens finish.
 */
package com.calnodex.classconnect;

import android.support.v7.app.AppCompatActivity;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

public class CC_DB_Restore extends AppCompatActivity {

    private Context context;
    /**
     * One slot per radio button, bound in onCreate; path and dateText are set only for slots that
     * onCreate makes visible, and stay null otherwise.
     */
    private CC_DB_Restore.BackupSlot[] backupSlots = new CC_DB_Restore.BackupSlot[3];
    private RadioGroup backupGroup = null;
    private TextView statusText;
    private Button cancelButton;
    private Button doneButton;
    private RadioButton selectedRadio = null;
    /**
     * Initial texts and paths, overwritten in onCreate as backups are found: the Nth pair holds
     * the label and file of the Nth backup that exists, not of backup index N-1.
     */
    private String dateTime1 = "Date Time 1";
    private String dateTime2 = "Date Time 2";
    private String dateTime3 = "Date Time 3";
    private String backupPath1 = "userData.0";
    private String backupPath2 = "userData.1";
    private String backupPath3 = "userData.2";
    /**
     * Stays 3 when no mobile number is found, so Done with nothing checked then shows the "select
     * a backup" toast instead of finishing; otherwise it is reset and counts the backup files that
     * exist, 0 to 3.
     */
    private int backupCount = 3;

    /**
     * Ties one radio button to the file it restores and the label it shows; the Done listener
     * finds a slot by comparing the checked radio's text with dateText.
     */
    private class BackupSlot {
        public RadioButton radio;
        public String path;
        public String dateText;
    };

    /**
     * Passes Integer.MAX_VALUE as the limit so every running service is checked, and matches on
     * the fully qualified class name.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets a one-shot RTC alarm 1000 ms ahead that fires a PendingIntent for CC_Main;
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code. It then
     * sets the exit flag so screens finish on resume, and finishes this one. The result is always
     * true and callers ignore it.
     */
    private boolean restartAppAndExit() {
        Intent mStartActivity = new Intent(context, CC_Main.class);
        int mPendingIntentId = 776654;
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        AppSession.exitRequested = true;
        finish();
        return true;
    }

    public void setupListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCheckedRadioButtonId gives -1 when no radio is checked.
                int sel = backupGroup.getCheckedRadioButtonId();
                if (sel != -1) {
                    //Stop Message receive service if running
                    if (isServiceRunning(CC_Service.class)) {
                        Intent sk = new Intent(context, CC_Service.class);
                        context.stopService(sk);
                    }
                    // The database is closed before any restore is tried, and stays closed if the
                    // restore fails or the label matches no slot.
                    DataStore db = DataStore.getInstance(context);
                    db.closeDatabase();
                    selectedRadio = (RadioButton)findViewById(sel);
                    Toast.makeText(context, selectedRadio.getText(), Toast.LENGTH_SHORT).show();
                    // Slots are compared in order and the first whose label equals the checked
                    // radio's text is restored. For example, with two backups, checking the second
                    // radio matches backupSlots[1].dateText and restores backupSlots[1].path.
                    if (selectedRadio.getText().toString().equals(backupSlots[0].dateText)) {
                        if (DatabaseBackup.restoreDatabase(backupSlots[0].path)) {
                            restartAppAndExit();
                        } else {
                            Toast.makeText(context, "Database Restore Failed", Toast.LENGTH_LONG).show();
                        }
                    } else if (selectedRadio.getText().toString().equals(backupSlots[1].dateText)) {
                        if (DatabaseBackup.restoreDatabase(backupSlots[1].path)) {
                            restartAppAndExit();
                        } else {
                            Toast.makeText(context, "Database Restore Failed", Toast.LENGTH_LONG).show();
                        }
                    } else if (selectedRadio.getText().toString().equals(backupSlots[2].dateText)) {
                        if (DatabaseBackup.restoreDatabase(backupSlots[2].path)) {
                            restartAppAndExit();
                        } else {
                            Toast.makeText(context, "Database Restore Failed", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Nothing is checked: with backups listed the user is asked to choose; with
                    // none, Done just closes the screen.
                    if(backupCount > 0) {
                        Toast.makeText(context, "Please select a backup to restore", Toast.LENGTH_SHORT).show();
                    } else {
                        finish();
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__db__restore);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setTitle("  Restore Old Messages");
        // The application context is used for system services, toasts and DataStore, so it does
        // not hold this activity.
        context = getApplicationContext();
        DataStore db = DataStore.getInstance(context);
        // Slot i is bound to radio bkup1, bkup2 or bkup3 whether or not a backup exists for it;
        // visibility is decided later.
        for(int i=0; i<3; i++) {
            backupSlots[i] = new CC_DB_Restore.BackupSlot();
            switch (i) {
                case 0:
                    backupSlots[i].radio = (RadioButton)findViewById(R.id.bkup1);
                    break;
                case 1:
                    backupSlots[i].radio = (RadioButton)findViewById(R.id.bkup2);
                    break;
                case 2:
                    backupSlots[i].radio = (RadioButton)findViewById(R.id.bkup3);
                    break;
            }
        }
        statusText = (TextView)findViewById(R.id.dbrest_str);
        backupGroup = (RadioGroup)findViewById(R.id.dbrest_bkup);
        cancelButton = (Button)findViewById(R.id.dbrest_cancel_btn);
        doneButton = (Button)findViewById(R.id.dbrest_done_btn);
        try {
            // The mobile number keys the backup paths. The database is closed right after it is
            // read, so this screen keeps no open handle.
            UserRecord user = db.getUser();
            String mobile = null;
            if(user != null) {
                mobile = user.getMobileNumber();
            }
            db.closeDatabase();
            if(mobile != null) {
                String bkupPath1 = DatabaseBackup.getBackupPath(0, mobile);
                String bkupPath2 = DatabaseBackup.getBackupPath(1, mobile);
                String bkupPath3 = DatabaseBackup.getBackupPath(2, mobile);
                backupCount = 0;
                File backup1 = new File(bkupPath1);
                File backup2 = new File(bkupPath2);
                File backup3 = new File(bkupPath3);
                boolean bkup1Exists = backup1.exists();
                boolean bkup2Exists = backup2.exists();
                boolean bkup3Exists = backup3.exists();
                // curBackup records which file (1 to 3) filled the first label, so the later steps
                // only look at files after it. Example: if only files 1 and 3 exist, the chain
                // below puts file 1 first with curBackup 1; case 1 then finds bkup2 false and
                // bkup3 true, fills the second label from file 3, and sets curBackup to 3, so the
                // third label stays unset and backupCount is 2.
                int curBackup = 0;
                if(bkup1Exists) {
                    curBackup = 1;
                    ++backupCount;
                    Date d = new Date(backup1.lastModified());
                    backupPath1 = bkupPath1;
                    dateTime1 = d.toString();
                } else if(bkup2Exists) {
                    ++backupCount;
                    curBackup = 2;
                    Date d = new Date(backup2.lastModified());
                    dateTime1 = d.toString();
                    backupPath1 = bkupPath2;
                } else if(bkup3Exists) {
                    ++backupCount;
                    curBackup = 3;
                    Date d = new Date(backup3.lastModified());
                    dateTime1 = d.toString();
                    backupPath1 = bkupPath3;
                }
                // Fills the second and third labels from the remaining files, keeping index order
                // and leaving no gaps.
                switch(curBackup) {
                    case 1:
                        if(bkup2Exists) {
                            curBackup = 2;
                            ++backupCount;
                            Date d = new Date(backup2.lastModified());
                            dateTime2 = d.toString();
                            backupPath2 = bkupPath2;
                        } else if(bkup3Exists) {
                            curBackup = 3;
                            ++backupCount;
                            Date d = new Date(backup3.lastModified());
                            dateTime2 = d.toString();
                            backupPath2 = bkupPath3;
                        }
                        // A third label is only possible when files 1 and 2 filled the first two,
                        // which means all three exist.
                        if(curBackup == 2) {
                            if(bkup3Exists) {
                                ++backupCount;
                                Date d = new Date(backup3.lastModified());
                                dateTime3 = d.toString();
                                backupPath3 = bkupPath3;
                            }
                        }
                        break;
                    case 2:
                        if(bkup3Exists) {
                            ++backupCount;
                            Date d = new Date(backup3.lastModified());
                            dateTime2 = d.toString();
                            backupPath2 = bkupPath3;
                        }
                        break;
                }

                // backupCount decides how many radios are shown. Hidden radios are INVISIBLE, so
                // they keep their layout space; the default case covers zero backups.
                switch(backupCount) {
                    case 1:
                        statusText.setText(getResources().getString(R.string.ccl_dbrestore));
                        backupSlots[0].path = backupPath1;
                        backupSlots[0].dateText = dateTime1;
                        backupSlots[0].radio.setText(backupSlots[0].dateText);
                        backupSlots[0].radio.setVisibility(View.VISIBLE);
                        backupSlots[1].radio.setVisibility(View.INVISIBLE);
                        backupSlots[2].radio.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        statusText.setText(getResources().getString(R.string.ccl_dbrestore));
                        backupSlots[0].path = backupPath1;
                        backupSlots[1].path = backupPath2;
                        backupSlots[0].dateText = dateTime1;
                        backupSlots[1].dateText = dateTime2;
                        backupSlots[0].radio.setText(backupSlots[0].dateText);
                        backupSlots[1].radio.setText(backupSlots[1].dateText);
                        backupSlots[0].radio.setVisibility(View.VISIBLE);
                        backupSlots[1].radio.setVisibility(View.VISIBLE);
                        backupSlots[2].radio.setVisibility(View.INVISIBLE);
                        break;
                    case 3:
                        statusText.setText(getResources().getString(R.string.ccl_dbrestore));
                        backupSlots[0].path = backupPath1;
                        backupSlots[1].path = backupPath2;
                        backupSlots[2].path = backupPath3;
                        backupSlots[0].dateText = dateTime1;
                        backupSlots[1].dateText = dateTime2;
                        backupSlots[2].dateText = dateTime3;
                        backupSlots[0].radio.setText(backupSlots[0].dateText);
                        backupSlots[1].radio.setText(backupSlots[1].dateText);
                        backupSlots[2].radio.setText(backupSlots[2].dateText);
                        backupSlots[0].radio.setVisibility(View.VISIBLE);
                        backupSlots[1].radio.setVisibility(View.VISIBLE);
                        backupSlots[2].radio.setVisibility(View.VISIBLE);
                        break;
                    default:
                        statusText.setText(getResources().getString(R.string.ccl_dbrestore_nobkup));
                        backupSlots[0].radio.setVisibility(View.INVISIBLE);
                        backupSlots[1].radio.setVisibility(View.INVISIBLE);
                        backupSlots[2].radio.setVisibility(View.INVISIBLE);
                        break;
                }
            } else {
                // Without a mobile number the radios keep their layout text and the slots get no
                // path or label, so no restore can match.
                LogConfig.error(LogConfig.Module.MOD_DB, "CC_DB_Restore", "Can't find mobile number to restore message for");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Listeners are attached after the slots are filled, and also when no mobile number is
        // found or an exception occurs, so Cancel and Done always work.
        setupListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishes while the exit flag is set, as every other screen does, so an exit chosen in a
        // screen opened from here (About) goes on down to CC_Main.
        if (AppSession.exitRequested)
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cc__db__restore, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // About opens CC_About; Exit sets the shared flag that each screen's onResume checks, then
        // finishes.
        if (id == R.id.action_about){
            Intent aboutIntent = new Intent(this, CC_About.class);
            startActivity(aboutIntent);
            return true;
        }  else if (id == R.id.action_exit) {
            AppSession.exitRequested = true;
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
