/*
 * Launch screen that decides where the app goes first. onCreate runs its setup once per process,
 * guarded by the static initialized flag. It asks for storage and camera permissions, lifts
 * StrictMode thread checks, and loads DataStore and AppSession. It then shows the EULA when the
 * stored user type is still the default level, or routes straight away otherwise. An unregistered
 * user goes to CC_PhoneNum or CC_SMS when online, or sees a message and the app exits 3 s later
 * when offline. A registered user gets CC_Service started if it is not running, and CC_School
 * opens 2 s later. The app ends through exitApp or by killing its process.
 */
package com.calnodex.classconnect;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CC_Main extends AppCompatActivity {

    /**
     * Static, so it stays 1 for the life of the process. Any later onCreate in the same process
     * skips all setup and only logs an error.
     */
    static int initialized = 0;
    /**
     * Holds the first CC_Main instance. The EULA dialog and the delayed runnables use it as their
     * Context.
     */
    static Context appContext;

    DataStore database;
    AppSession session;

    /**
     * Checks only the write permission. If that is not granted, it asks for read, write and camera
     * in one request with code 1; if it is granted, nothing is asked, not even camera.
     */
    public static void requestStoragePermission(Activity activity) {
        int PermsRequestCode = 1;
        int writePermission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            String[] permissionsStorage = {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(activity, permissionsStorage, PermsRequestCode);
        }
    }

    /**
     * Walks every running service that ActivityManager reports and matches on the full class name.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the database before finish. System.exit(0) does not return, so nothing after a call
     * to exitApp runs.
     */
    private void exitApp(){
        LogConfig.logDebug(LogConfig.Module.MOD_MAIN, "CC_Main", "App exiting from appExit");
        DataStore.getInstance(this).closeDatabase();
        finish();
        System.exit(0);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__main);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);

        setTitle("  " + "GIM");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logo_gim_ab);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Handle the exit request
        Intent in = getIntent();
        // A true "EXIT" extra ends the process inside exitApp before any setup below is reached.
        boolean exitFlag = in.getBooleanExtra("EXIT", false);
        if (exitFlag)
        {
            LogConfig.logDebug(LogConfig.Module.MOD_MAIN, "CC_Main", "App exiting from onCreate");
            exitApp();
        }

        // A VmPolicy built from an empty builder turns on no VM checks. It is set on every
        // onCreate, including repeated ones.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        if (initialized == 0) {
            initialized = 1;
            appContext = this;

            requestStoragePermission(this);
            // permitAll lets disk and network calls run on the main thread without StrictMode
            // penalties, for the rest of the process.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            database = DataStore.getInstance(this);
            session = AppSession.getInstance();
            session.initData(this);

            // EULA has to be displayed while the user type is still the default level
            UserRecord curUser = database.getUser();
            // Only a user type equal to AppSession.defaultLevel sees the EULA. Every other type
            // takes the direct routing in the else branch.
            if (curUser.userType == AppSession.defaultLevel)
            {
                // onCreate already runs on the UI thread, so runOnUiThread runs this at once
                // rather than queueing it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LogConfig.logDebug(LogConfig.Module.MOD_MAIN, "CC_Main", "EULA");
                        CharSequence mystring = appContext.getText(R.string.EULA);
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(CC_Main.this);
                        dlgAlert.setMessage(mystring);
                        dlgAlert.setPositiveButton("Accept",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // On accept, sets the session state to AppSession.sessionMode
                                        // and then routes like the non-EULA branch. Unlike that
                                        // branch, it schedules no backup and creates no
                                        // directories.
                                        session.setState(AppSession.sessionMode);
                                        String uid = session.getUserKey();
                                        if (uid == null || uid.equals("0") || uid.equals("CCTMPUID00")) {
                                            if (isNetworkAvailable() == true) {
                                                String smsCode = session.getUserSmsCode();
                                                Intent nextActivity;
                                                // An empty or null smsCode leads to CC_PhoneNum.
                                                // Otherwise CC_SMS opens with phoneNumberSet already
                                                // true.
                                                if ((smsCode == null) || (smsCode.equals("")))
                                                    nextActivity = new Intent(appContext, CC_PhoneNum.class);
                                                else {
                                                    CC_SMS.phoneNumberSet = true;
                                                    nextActivity = new Intent(appContext, CC_SMS.class);
                                                }
                                                startActivity(nextActivity);
                                            } else
                                            {
                                                LogConfig.logError(LogConfig.Module.MOD_MAIN, "CC_Main", "No network !! App will exit !!");
                                                Toast.makeText(appContext, "Please connect to network and restart !!", Toast.LENGTH_LONG).show();
                                                // The delay lets the Toast show before exitApp ends
                                                // the process.
                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        exitApp();
                                                    }
                                                }, 3000);
                                            }
                                        } else {
                                            //Proceed to next activity
                                            LogConfig.logDebug(LogConfig.Module.MOD_MAIN, "CC_Main", "UID exists; no need to register; UID is " + uid);
                                            // Avoids a second start request when CC_Service is
                                            // already listed as running.
                                            if (isServiceRunning(CC_Service.class)) {
                                                LogConfig.logDebug(LogConfig.Module.MOD_MAIN, "CC_Main", "Service is already running. hence no need to start it");
                                            } else {
                                                LogConfig.logDebug(LogConfig.Module.MOD_MAIN, "CC_Main", "Starting Service");
                                                startService(new Intent(getBaseContext(), CC_Service.class));
                                            }
                                            // CC_School opens 2 s after Accept, by which time the
                                            // service start has been requested.
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    Intent nextActivity = new Intent(appContext, CC_School.class);
                                                    startActivity(nextActivity);
                                                }
                                            }, 2000);
                                        }

                                    }   // public void onClick(DialogInterface dialog, int whichButton)
                                });

                        dlgAlert.setNegativeButton("Decline",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Decline does not call exitApp. It sets the exit flag and
                                        // finishes, and finishing this screen leads to onDestroy,
                                        // which kills the process.
                                        AppSession.exitRequested = true;
                                        finish();
                                    }
                                });
                        AlertDialog dlg = dlgAlert.create();
                        dlg.show();
                        // The message view exists only after show, so the lookup comes after it.
                        // setTextSize(10) is in scaled pixels, which keeps the long EULA text
                        // small.
                        TextView textView = (TextView) dlg.findViewById(android.R.id.message);
                        textView.setTextSize(10);
                    }
                });   // runOnUiThread(new Runnable() {

            }   // if (curUser.userType == AppSession.defaultLevel)
            else // Every user type other than the default level goes on without the EULA
            {
                String uid = session.getUserKey();

                // Same test as the EULA Accept path: a null key, "0" or "CCTMPUID00" means the
                // user must register first.
                if (uid == null || uid.equals("0") || uid.equals("CCTMPUID00")) {
                    if (isNetworkAvailable() == true) {
                        String smsCode = session.getUserSmsCode();
                        Intent nextActivity;
                        // An empty or null SMS code leads to CC_PhoneNum. Otherwise CC_SMS opens
                        // with phoneNumberSet already true.
                        if ((smsCode == null) || (smsCode.equals("")))
                            nextActivity = new Intent(this, CC_PhoneNum.class);
                        else {
                            CC_SMS.phoneNumberSet = true;
                            nextActivity = new Intent(this, CC_SMS.class);
                        }
                        startActivity(nextActivity);
                    } else
                    {
                        LogConfig.logError(LogConfig.Module.MOD_MAIN, "CC_Main", "No network !! App will exit !!");
                        Toast.makeText(this, "Please connect to network and restart !!", Toast.LENGTH_LONG).show();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                exitApp();
                            }
                        }, 3000);
                    }
                } else {
                    //Proceed to next activity
                    LogConfig.logDebug(LogConfig.Module.MOD_MAIN, "CC_Main", "UID exists; no need to register; UID is " + uid);
                    // The backup is scheduled only on this path, not after an EULA accept.
                    DatabaseBackup.scheduleBackup(appContext);
                    if (isServiceRunning(CC_Service.class)) {
                        LogConfig.logDebug(LogConfig.Module.MOD_MAIN, "CC_Main", "Service is already running. hence no need to start it");
                    } else {
                        LogConfig.logDebug(LogConfig.Module.MOD_MAIN, "CC_Main", "Starting Service");
                        startService(new Intent(getBaseContext(), CC_Service.class));
                    }

                    // Directory creation also happens only on this path, before CC_School opens.
                    AppSession.createDirectories();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Intent nextActivity = new Intent(appContext, CC_School.class);
                            startActivity(nextActivity);
                        }
                    }, 2000);
                }
            }   // else part of (curUser.userType == AppSession.defaultLevel)
        }   // if (initialized == 0)
        else
        {
            // Reached when the process survives but this activity is created again. No routing
            // happens, so the screen stays as it is.
            LogConfig.logError(LogConfig.Module.MOD_MAIN, "CC_Main", "Already initialized... onCreate got called again !!");
        }

    }   // protected void onCreate(Bundle savedInstanceState)

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cc__main, menu);
        return true;
    }

    @Override
    public void onDestroy(){
        LogConfig.logDebug(LogConfig.Module.MOD_MAIN, "CC_Main", "App exiting from onDestroy");
        // Killing the process here means destroying this screen ends the whole app, and
        // super.onDestroy is not reached.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }   // onDestroy()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_about) {
            Intent aboutActivity = new Intent(this, CC_About.class);
            startActivity(aboutActivity);
            return true;
        }

        if (id == R.id.action_exit)
        {
            // Ends the process directly, without going through exitApp, so the database is not
            // closed first.
            android.os.Process.killProcess(android.os.Process.myPid());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }   // public boolean onOptionsItemSelected(MenuItem item)

    @Override
    public void onResume()
    {
        // Other screens set AppSession.exitRequested from their exit menu, and Decline sets it
        // too. When they unwind back here, exitApp ends the process.
        super.onResume();

        // Check if exit option selected
        if (AppSession.exitRequested == true)
            exitApp();
    }

    /**
     * Takes a View so it can serve as a layout onClick handler. It asks for CC_Service to start
     * without checking whether it is already running.
     */
    public void startService(View view) {
        startService(new Intent(getBaseContext(), CC_Service.class));
    }

    // Method to stop the service
    public void stopService(View view) {
        // The View overload of stopService, so a layout button can stop CC_Service.
        stopService(new Intent(getBaseContext(), CC_Service.class));
    }

}
