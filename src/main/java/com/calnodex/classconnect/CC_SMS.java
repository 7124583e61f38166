/*
 * Drives phone-number registration. If AppSession already holds a real user key (not null, "0" or
 * "CCTMPUID00"), it starts CC_Service and opens CC_School at once. Otherwise a worker thread
 * checks the shared SMS state, connects a ClassConnection and polls for the user key. It then
 * hands the outcome through validationStatus to a second thread, which opens CC_Parent when the
 * server reported a phone-number error. onResume later continues to CC_School via
 * restoreRequested, or sends pending parent details and waits for the server's answer. Each
 * dialog's button disconnects, sets AppSession.exitRequested and finishes.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.calnodex.classconnect.LogConfig.Module;

import java.io.File;

public class CC_SMS extends AppCompatActivity {

    /**
     * Application context, used for the server connection and for the restore intent started from
     * the worker thread.
     */
    public Context appContext;
    /**
     * Shared SMS state read by the listener thread: 1 before any result, 2 once a delivery report
     * or a matching incoming SMS is seen, 3 once a send or delivery failure is reported. Being
     * static, it is kept across instances of this activity in the same process.
     */
    private static int smsStatus = 1;
    /**
     * Set when an incoming SMS body equals expectedSmsText; the listener needs it true, together
     * with smsStatus 2, to go on to the server step.
     */
    private static boolean smsReceived = false;
    /**
     * Set by the listener once registration succeeded; onResume then shows the resume text and
     * sends the user on to CC_School instead of handling parent info.
     */
    private static boolean restoreRequested = false;
    AppSession appState;
    ClassConnection serverClient;
    /**
     * Becomes 1 when the polling loop sees a real user key, which ends that loop.
     */
    int uidStatus = 0;
    /**
     * True when a stored SMS code other than empty or "DEFAULT_SMS" exists; when false, the
     * listener saves expectedSmsText as the user's SMS code before connecting.
     */
    public static boolean phoneNumberSet = false;
    /**
     * Body an incoming SMS must match exactly to count as received; it is also the value saved as
     * the SMS code for a new user.
     */
    private String expectedSmsText = "DEFAULT_SMS";
    /**
     * Hand-off to validationThread: 0 while the server step runs, 1 when it ended without a
     * phone-number error, 2 when serverClient.status was 1, which makes validationThread open
     * CC_Parent.
     */
    private int validationStatus = 0;
    /**
     * The three flags let onBackPressed and onDestroy unregister only receivers marked as
     * registered; Android throws IllegalArgumentException when unregistering a receiver that is
     * not registered.
     */
    private boolean smsReceiverRegistered = false;
    private boolean sentReceiverRegistered = false;
    private boolean deliveredReceiverRegistered = false;

    // SMS Sent
    BroadcastReceiver sentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    LogConfig.debug (
                            Module.MOD_SMS,
                            "CC_SMS",
                            "SMS SENT: RESULT_OK"
                    );
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    smsStatus = 3;
                    LogConfig.debug(Module.MOD_SMS, "CC_SMS", "SMS SENT: RESULT_ERROR_GENERIC_FAILURE");
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    smsStatus = 3;
                    LogConfig.debug(Module.MOD_SMS, "CC_SMS", "SMS SENT: RESULT_ERROR_NO_SERVICE");
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    smsStatus = 3;
                    LogConfig.debug(Module.MOD_SMS, "CC_SMS", "SMS SENT: RESULT_ERROR_NULL_PDU");
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    smsStatus = 3;
                    LogConfig.debug(Module.MOD_SMS, "CC_SMS", "SMS SENT: RESULT_ERROR_RADIO_OFF");
                    break;
            }
        }
    };

    // SMS Delivered
    BroadcastReceiver deliveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    LogConfig.debug(Module.MOD_SMS, "CC_SMS", "SMS DELIVERED: RESULT_OK");
                    smsStatus = 2;
                    break;
                case Activity.RESULT_CANCELED:
                    LogConfig.debug(Module.MOD_SMS, "CC_SMS", "SMS DELIVERED: RESULT_CANCELED");
                    smsStatus = 3;
                    break;
            }
        }
    };

    // Received SMS Broadcast
    BroadcastReceiver smsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            LogConfig.debug (
                    Module.MOD_SMS,
                    "CC_SMS",
                    "In Bcast Receive for SMS"
            );

            if (extras != null) {
                // Only the first PDU in the "pdus" extra is decoded, so for a message split over
                // several PDUs only the first part's text is compared.
                Object[] pdu_Objects = (Object[]) intent.getExtras().get("pdus");
                // Getting SMS message
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu_Objects[0]);
                String smsMessage = sms.getDisplayMessageBody();
                LogConfig.debug (
                        Module.MOD_SMS,
                        "CC_SMS",
                        "SMS Received: " + smsMessage
                );

                // The match is exact and case-sensitive; any other message is ignored and leaves
                // both flags as they were.
                if (expectedSmsText.equals(smsMessage)) {
                    // Matched SMS
                    smsReceived = true;
                    smsStatus = 2;

                    LogConfig.debug (
                            Module.MOD_SMS,
                            "CC_SMS",
                            "SMS Received is same as sent"
                    );
                }
            }
        }
    };

    /**
     * Matches by fully qualified class name over the running services list; onResume uses it to
     * avoid starting CC_Service a second time.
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
     * Builds the three backup paths for the user's phone with DatabaseBackup.getBackupPath
     * arguments 0, 1 and 2 and returns true if any of those files exists; any exception while
     * building paths or checking files yields false.
     */
    private boolean hasLocalBackup() {
        String backupPathPut;
        String backupPathGet;
        String backupPathBak;
        Boolean resultPut = false, resultGet = false, resultBak = false;

        try {
            backupPathPut = DatabaseBackup.getBackupPath(0, appState.getUserPhone());
            backupPathGet = DatabaseBackup.getBackupPath(1, appState.getUserPhone());
            backupPathBak = DatabaseBackup.getBackupPath(2, appState.getUserPhone());

            File backupPutFile = new File(backupPathPut);
            File backupGetFile = new File(backupPathGet);
            File backupBakFile = new File(backupPathBak);

            // Any one of the three files indicates a local backup
            resultPut = backupPutFile.exists();
            resultGet = backupGetFile.exists();
            resultBak = backupBakFile.exists();
        } catch (Exception ex) {
            resultPut = false;
            resultGet = false;
            resultBak = false;
        }

        if (resultPut || resultGet || resultBak) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // exitRequested is set before finishing so screens that check it in onResume, such as
        // CC_School, close as well.
        AppSession.exitRequested = true;
        if (smsReceiverRegistered)
        {
            unregisterReceiver(smsReceiver);
            smsReceiverRegistered = false;
        }

        if (sentReceiverRegistered)
        {
            unregisterReceiver(sentReceiver);
            sentReceiverRegistered = false;
        }

        if (deliveredReceiverRegistered)
        {
            unregisterReceiver(deliveredReceiver);
            deliveredReceiverRegistered = false;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__sms);
        appContext = getApplicationContext();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        setTitle("  Validating Phone Number");
        actionBar.setLogo(R.drawable.logo_gim_ab);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // DataStore and AppSession must be initialised before the user key is read below.
        DataStore.getInstance(CC_SMS.this);
        appState = AppSession.getInstance();
        appState.initData(CC_SMS.this);

        // A key of null, "0" or "CCTMPUID00" means the user is not registered yet; any other key
        // skips validation entirely.
        String uid = appState.getUserKey();
        if (uid != null && (!uid.equals("0")) && (!uid.equals("CCTMPUID00"))) {
            LogConfig.debug (
                    Module.MOD_SMS,
                    "CC_SMS", "UID exists; no need to register; UID is " + uid
            );
            // Registered user: the background service is started and CC_School opened directly;
            // this activity is not finished here.
            Intent startServiceIntent = new Intent(getBaseContext(), CC_Service.class);
            startService(startServiceIntent);
            Intent schoolIntent = new Intent(CC_SMS.this, CC_School.class);
            startActivity(schoolIntent);
        } else {
            LogConfig.debug (
                    Module.MOD_SMS,
                    "CC_SMS",
                    "UID does not exist; hence creating connection to server to register"
            );

            String smsCode = appState.getUserSmsCode();
            // getUserSmsCode() must not return null here. An empty smsCode or the default SMS text
            // means no phone number has been stored yet.
            if ((smsCode.equals("")) || (smsCode.equals("DEFAULT_SMS"))) {
                phoneNumberSet = false;
            } else {
                phoneNumberSet = true;
            }

            // With smsStatus 2 and smsReceived already true, the listener's wait loop ends at its
            // first check and the listener proceeds to the server step.
            smsStatus = 2;
            smsReceived = true;

            // Created here but started only by the listener after the server connection is opened.
            // It polls validationStatus every 3000 ms up to 30 times, about 90 s, and opens
            // CC_Parent only when the value is 2.
            final Thread validationThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    Looper.prepare();
                    int count = 0;

                    while ((validationStatus == 0) && (count < 30)) {
                        ++count;
                        try {
                            LogConfig.debug(Module.MOD_SMS, "CC_SMS", "Waiting for phone to get validated");
                            Thread.sleep (3000);
                        } catch(InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    
                    // If the wait ran out with validationStatus still 0, this else branch is taken
                    // as well and only logs.
                    if (validationStatus == 2) {
                        Intent validationIntent = new Intent(getBaseContext(), CC_Parent.class);
                        startActivity(validationIntent);
                    } else {
                        LogConfig.debug(Module.MOD_SMS, "CC_SMS", "PHONE NUMBER OK");
                    }
                }
            });

            // The whole registration runs off the main thread because each stage waits in 3000 ms
            // sleeps.
            Thread smsListener = new Thread(new Runnable() {
                @Override
                public void run() {

                    int count = 0;
                    // Waits up to 30 × 3000 ms, about 90 s, until a matching SMS is seen or a
                    // failure report sets smsStatus to 3.
                    while (!smsReceived && count < 30 && smsStatus != 3) {
                        ++count;
                        try {
                            LogConfig.debug(Module.MOD_SMS, "CC_SMS", "Waiting for smsStatus/smsRcvd");
                            Thread.sleep (3000);
                        } catch(InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }

                    LogConfig.debug(Module.MOD_SMS, "CC_SMS", "smsStatus is " + smsStatus);
                    LogConfig.debug(Module.MOD_SMS, "CC_SMS", "smsRcvd is " + smsReceived);

                    // Both conditions must hold to continue: for example smsReceived true but
                    // smsStatus 3 after a send error still counts as an SMS failure.
                    if ((smsStatus != 2) || (!smsReceived)) {
                        LogConfig.debug(Module.MOD_SMS, "CC_SMS", "Exiting since SMS ERROR");
                        // Dialogs must be built on the UI thread, so this worker posts the work
                        // with runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LogConfig.debug(Module.MOD_SMS, "CC_SMS", "SMS service issue");
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CC_SMS.this);
                                alertDialogBuilder.setMessage("Please check if the phone number you have entered is correct and ensure your SMS service is working properly");
                                alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (serverClient != null)
                                        {
                                            serverClient.disconnect();
                                        }
                                        AppSession.exitRequested = true;
                                        CC_SMS.this.finish();
                                    }
                                });
                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();
                            }
                        });
                    } else {
                        // phoneNumberSet was computed from the SMS code in onCreate.
                        if (!phoneNumberSet) {
                            // User is new!
                            appState.setUserSmsCode(expectedSmsText);
                        }

                        // serverClient is created only here, so it is null before this point; the
                        // dialog handlers check for null before disconnecting.
                        serverClient = new ClassConnection();
                        // The loop below reads the outcome through appState.getUserKey() and
                        // serverClient.status.
                        serverClient.connect (
                                appContext,
                                AppSession.serverUrl,
                                false
                        );

                        // Validation
                        validationThread.start();

                        // The counter restarts for the user-key wait. The 30th pass, after 29
                        // sleeps of 3000 ms (about 87 s), shows the server-not-responding dialog
                        // and ends the thread without setting validationStatus, so
                        // validationThread runs its full wait and only logs.
                        count = 0;
                        do {
                            if (++count >= 30) {
                                LogConfig.debug(Module.MOD_SMS, "CC_SMS", "Not received UID yet");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogConfig.debug(Module.MOD_SMS, "CC_SMS", "Server not responding");
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CC_SMS.this);
                                        alertDialogBuilder.setMessage("Server not responding. Please try after some time");
                                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (serverClient != null)
                                                {
                                                    serverClient.disconnect();
                                                }
                                                AppSession.exitRequested = true;
                                                CC_SMS.this.finish();
                                            }
                                        });
                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();
                                    }
                                });
                                return;
                            }
                            // Same registered-key test as in onCreate; a real key sets uidStatus
                            // to 1 without sleeping, so the loop ends at the next condition check.
                            String uid = appState.getUserKey();
                            if ((uid != null) && (!uid.equals("0")) && (!uid.equals("CCTMPUID00"))) {
                                // UID has come in!
                                LogConfig.debug(Module.MOD_SMS, "CC_SMS", "UID has come in");
                                uidStatus = 1;
                            } else {
                                // UID has not yet come in!
                                try {
                                    LogConfig.debug(Module.MOD_SMS, "CC_SMS", "Waiting for UID");
                                    Thread.sleep (3000);
                                } catch(InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            // Stop once the UID has come in or the server reported an issue
                        } while ((uidStatus == 0) && (serverClient.status == 0));

                        // serverClient.status 1 is treated as a phone-number error and passed on
                        // as 2. Any other status, including a non-zero one that ended the loop,
                        // counts as success.
                        if (serverClient.status == 1) {
                            LogConfig.debug(Module.MOD_SMS, "CC_SMS", "Exiting since PhoneNum ERROR");
                            validationStatus = 2;
                        } else {
                            validationStatus = 1;
                        }

                        if (validationStatus != 2) {
                            // Set before switching screens so that, when the user comes back here,
                            // onResume continues to the school screen.
                            restoreRequested = true;
                            // Check if Local Backup Exists and Run appropriately!
                            if (hasLocalBackup()) {
                                Intent dbRestoreIntent = new Intent(appContext, CC_DB_Restore.class);
                                startActivity(dbRestoreIntent);
                            } else {
                                LogConfig.debug (
                                        Module.MOD_SMS,
                                        "CC_SMS",
                                        "Starting background service and launching school screen"
                                );
                                Intent startServiceIntent = new Intent(getBaseContext(), CC_Service.class);
                                startService(startServiceIntent);

                                // This code runs on the worker thread, so the delayed start is
                                // posted to the main looper.
                                Handler next = new Handler(Looper.getMainLooper());
                                next.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent schoolIntent = new Intent(getBaseContext(), CC_School.class);
                                        startActivity(schoolIntent);
                                    }
                                }, 3000);
                            }
                        }
                     }
                }
            });
            smsListener.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cc__sms, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each receiver is unregistered only if its flag shows it was registered, and the flag is
        // cleared so a later call does not unregister it twice.
        if (smsReceiverRegistered)
        {
            unregisterReceiver(smsReceiver);
            smsReceiverRegistered = false;
        }

        if (sentReceiverRegistered)
        {
            unregisterReceiver(sentReceiver);
            sentReceiverRegistered = false;
        }

        if (deliveredReceiverRegistered)
        {
            unregisterReceiver(deliveredReceiver);
            deliveredReceiverRegistered = false;
        }

        if (AppSession.exitRequested) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_exit) {
            // serverClient is null until the listener reaches the server step, hence the check
            // before disconnecting.
            if (serverClient != null)
            {
                serverClient.disconnect();
            }
            AppSession.exitRequested = true;
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (AppSession.exitRequested) {
            finish();
        } else {
            if (restoreRequested) {
                // Replaces the validation text while the screen switches to CC_School.
                TextView smsTextView = (TextView) findViewById(R.id.sms_text);
                smsTextView.setText(R.string.ccl_sms_resume);

                boolean serviceRunning = false;

                serviceRunning = isServiceRunning (
                        CC_Service.class
                );

                if (serviceRunning) {
                    LogConfig.debug (
                            Module.MOD_SMS,
                            "CC_SMS",
                            "Service is already running. hence no need to start it"
                    );
                } else {
                    LogConfig.debug (
                            Module.MOD_SMS,
                            "CC_SMS",
                            "Starting background service and launching school screen"
                    );
                    Intent startServiceIntent = new Intent(getBaseContext(), CC_Service.class);
                    startService(startServiceIntent);
                }

                Handler next = new Handler(Looper.getMainLooper());
                next.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent schoolIntent = new Intent(getBaseContext(), CC_School.class);
                        startActivity(schoolIntent);
                    }
                }, 3000);
            } else if (AppSession.parentInfoPending) {
                // Sends the details held in AppSession with the literal mode "init"; the answer is
                // read from AppSession.parentInfoAcked and AppSession.parentInfoResult.
                serverClient.sendParentInfo (
                        AppSession.parentFirstName,
                        AppSession.parentLastName,
                        AppSession.childFirstName,
                        AppSession.childLastName,
                        AppSession.studentId,
                        "init"
                );

                TextView smsTextView = (TextView) findViewById(R.id.sms_text);
                smsTextView.setText("Kindly wait while we check with the server");

                // The runnable sleeps while polling, so it is posted to AppSession.replyLooper();
                // the dialogs it raises go through runOnUiThread.
                final Handler next = new Handler(AppSession.replyLooper());

                // The check starts 3000 ms after the send. It then polls AppSession.parentInfoAcked up to
                // 3 times at 3000 ms each, about 12 s in total.
                next.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int count = 0;

                        while ((count < 3) && (!AppSession.parentInfoAcked))
                        {
                            ++count;
                            try {
                                LogConfig.debug(Module.MOD_SMS, "CC_SMS", "Waiting for parack");
                                Thread.sleep (3000);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }

                        if (AppSession.parentInfoAcked) {
                            // A non-zero result in the reply means the details were
                            // rejected.
                            if (AppSession.parentInfoResult == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogConfig.debug(Module.MOD_SMS, "CC_SMS", "Parack is OK");

                                        // Once the server accepted the details, the saved specfn,
                                        // specln and specstid entries in the ccDataStore
                                        // preferences are cleared to empty strings.
                                        SharedPreferences mSharedPreferences;
                                        mSharedPreferences = getSharedPreferences ("ccDataStore",
                                                MODE_PRIVATE);
                                        SharedPreferences.Editor prefEdit = mSharedPreferences.edit();
                                        prefEdit.putString("specfn", "");
                                        prefEdit.putString("specln", "");
                                        prefEdit.putString("specstid", "");
                                        prefEdit.apply();

                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CC_SMS.this);
                                        // Registration ends the app here: the button sets
                                        // exitRequested and finishes, and the user has to start
                                        // the app again.
                                        alertDialogBuilder.setMessage("Registration successful. Please restart the app after the app exits");
                                        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (serverClient != null)
                                                {
                                                    serverClient.disconnect();
                                                }
                                                AppSession.exitRequested = true;
                                                CC_SMS.this.finish();
                                            }
                                        });
                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();
                                    }
                                });
                            } else {
                                // Either student id or school code is not matching hence ask user to fix it!
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogConfig.debug(Module.MOD_SMS, "CC_SMS", "Parack NOT OK");
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CC_SMS.this);
                                        final TextView textBoxView = new TextView(CC_SMS.this);
                                        SpannableString s = new SpannableString("Either your school is not registered or the Student ID entered is incorrect. To register your school, please visit \n http://www.classapp.example");
                                        Linkify.addLinks(s, Linkify.WEB_URLS);
                                        textBoxView.setText(s);
                                        textBoxView.setMovementMethod(LinkMovementMethod.getInstance());

                                        alertDialogBuilder.setView(textBoxView);
                                        alertDialogBuilder.setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (serverClient != null)
                                                {
                                                    serverClient.disconnect();
                                                }
                                                AppSession.exitRequested = true;
                                                CC_SMS.this.finish();
                                            }
                                        });
                                        AlertDialog alertDialog = alertDialogBuilder.create();
                                        alertDialog.show();
                                    }
                                });
                            }
                        } else {
                            // No acknowledgement within the polling window is treated as the
                            // server not responding.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogConfig.debug(Module.MOD_SMS, "CC_SMS", "Server not responding");
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CC_SMS.this);
                                    alertDialogBuilder.setMessage("Server not responding. Please try after some time");
                                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (serverClient != null)
                                            {
                                                serverClient.disconnect();
                                            }
                                            AppSession.exitRequested = true;
                                            CC_SMS.this.finish();
                                        }
                                    });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                }
                            });
                        }
                    }
                }, 3000);
            }
        }
    }
}
