/*
 * Collects a child's first name, last name and student ID, keeps them in the private "ccDataStore"
 * preferences, and requests parent registration by broadcasting "CC_ParentReg". onCreate prefills
 * the three fields from those preferences. On Done, the values are copied into AppSession static
 * fields and the reply flags there are reset. A delayed task on AppSession.replyLooper() then
 * polls AppSession.parentInfoAcked and parentInfoResult and shows one of three dialogs on the UI
 * thread, each closing the screen on OK. Exit in the menu sets AppSession.exitRequested, which
 * onResume here and in other screens checks to close themselves.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class CC_ParentMenu extends AppCompatActivity
{
    /**
     * Set to this in onCreate; sendRestartConnBroadcast and the empty-fields toast rely on it
     * being set first.
     */
    public Context context;
    /**
     * The "ccDataStore" preferences, opened in onCreate and used by the Done handler to save and
     * later clear the child fields.
     */
    SharedPreferences prefs;
    AppSession session;

    /**
     * Sends a broadcast with only an action and no extras; the entered details exist only in the
     * AppSession fields and preferences written just before it is called.
     */
    private void sendParentRegBroadcast()
    {
        Intent regIntent = new Intent();
        regIntent.setAction("CC_ParentReg");
        sendBroadcast(regIntent);
    }

    /**
     * Called only after a successful reply; it goes through the context field, so it must not run
     * before onCreate has set it.
     */
    private void sendRestartConnBroadcast()
    {
        Intent connIntent = new Intent();
        connIntent.setAction("CC_RestartConn");
        context.sendBroadcast(connIntent);
    }

    @Override
    public void onBackPressed()
    {
        // Unlike Exit, this leaves AppSession.exitRequested unset, so the previous screen stays open.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__parent_info);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setTitle("  Child's Info");

        // Cleared each time the screen is created; set to true again only when a complete form is
        // submitted.
        AppSession.parentInfoPending = false;

        context = this;
        // The returned DataStore instance is not kept here; the session is initialised right
        // after.
        DataStore.getInstance(this);
        session = AppSession.getInstance();
        session.initData(this);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logo_gim_ab);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        TextView t1 = (TextView) findViewById(R.id.textView0);
        t1.setText(R.string.ccl_parmenu);
        TextView pfn = (TextView) findViewById(R.id.pfn);
        TextView pln = (TextView) findViewById(R.id.pln);

        final EditText epfn = (EditText) findViewById(R.id.epfn);
        final EditText epln = (EditText) findViewById(R.id.epln);

        // Hide the unused views
        pfn.setVisibility(View.GONE);
        pln.setVisibility(View.GONE);
        epfn.setVisibility(View.GONE);
        epln.setVisibility(View.GONE);

        // Only these three fields are read, and all must be non-empty for Done to submit.
        final EditText ecfn = (EditText) findViewById(R.id.ecfn);
        final EditText ecln = (EditText) findViewById(R.id.ecln);
        final EditText ecstid = (EditText) findViewById(R.id.ecstid);

        // With "" as the default, a first visit shows blank fields, as does a visit after a
        // successful registration cleared the keys; after a rejection or timeout the last entries
        // reappear.
        prefs = getSharedPreferences("ccDataStore", Context.MODE_PRIVATE);
        String childFirstName = prefs.getString("specfn", "");
        String childLastName = prefs.getString("specln", "");
        String studentId = prefs.getString("specstid", "");

        ecfn.setText(childFirstName);
        ecln.setText(childLastName);
        ecstid.setText(studentId);

        final Button done = (Button) findViewById(R.id.par_done_btn);

        done.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // String.matches("") is true only for an empty string, so a field holding just
                // spaces counts as filled; for example " " passes this check.
                if (!(ecfn.getText().toString().matches("")) && !(ecln.getText().toString().matches("")) &&
                        !ecstid.getText().toString().matches(""))
                {
                    // Acked and result are reset before the broadcast so a true flag or nonzero
                    // result left from an earlier attempt cannot be read as the reply to this one.
                    AppSession.parentInfoPending = true;
                    AppSession.parentInfoAcked = false;
                    AppSession.parentInfoResult = 0;
                    AppSession.childFirstName = ecfn.getText().toString();
                    AppSession.childLastName = ecln.getText().toString();
                    AppSession.studentId = ecstid.getText().toString();

                    // save the data
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("specfn", AppSession.childFirstName);
                    editor.putString("specln", AppSession.childLastName);
                    editor.putString("specstid", AppSession.studentId);
                    // apply() writes in the background; the values stay saved even if the request
                    // later fails or times out, so the form can be refilled.
                    editor.apply();

                    sendParentRegBroadcast();   // Send a parent registration request to server

                    Toast.makeText(CC_ParentMenu.this, "Please wait while we check with server",
                            Toast.LENGTH_LONG).show();

                    // Check the resp from server (need to sleep and wait)
                    new Handler(AppSession.replyLooper()).postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Wait for the server's acknowledgement
                            int count = 0;
                            // The first check runs 3000 ms after the tap. Up to three more
                            // 3-second waits follow, so the "not responding" dialog appears after
                            // about 12 seconds at most. The loop stops early as soon as
                            // AppSession.parentInfoAcked becomes true.
                            while (!AppSession.parentInfoAcked && count < 3)
                            {
                                count += 1;
                                try
                                {
                                    LogConfig.logDebug(LogConfig.Module.MOD_SMS, "CC_ParentMenu",
                                            "Waiting for parack");
                                    Thread.sleep(3000);    // Wait for another 3 seconds
                                }
                                catch (InterruptedException e)
                                {
                                    // An interrupt is only logged; count was already incremented,
                                    // so that pass still counts toward the limit of three.
                                    e.printStackTrace();
                                }
                            }
                            // The loop ends either on an ack or when count reaches 3, and this
                            // test tells the two apart; an ack that lands during the third sleep
                            // is still treated as a reply.
                            if (AppSession.parentInfoAcked)
                            {
                                // A reply has arrived. If its result is still the 0 set on submit,
                                // the server accepted the details; any other value means it
                                // rejected them.
                                if (AppSession.parentInfoResult == 0)
                                {
                                    CC_ParentMenu.this.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            LogConfig.logDebug(LogConfig.Module.MOD_SMS, "CC_ParentMenu",
                                                    "Parack is OK");

                                            // Reset the data
                                            SharedPreferences.Editor editor = prefs.edit();
                                            // Clearing the saved child fields on success means the
                                            // next visit starts with a blank form.
                                            editor.putString("specfn", "");
                                            editor.putString("specln", "");
                                            editor.putString("specstid", "");
                                            editor.apply();

                                            sendRestartConnBroadcast();   // Restart the server connection
                                            AlertDialog.Builder builder = new AlertDialog.Builder(CC_ParentMenu.this);
                                            builder.setMessage("Registration successful. " +
                                                    "You should be able to view the new group within the next few minutes.");
                                            builder.setPositiveButton("OK",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    });
                                            builder.create().show();
                                        }
                                    });
                                }
                                else
                                {
                                    CC_ParentMenu.this.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            LogConfig.logDebug(LogConfig.Module.MOD_SMS, "CC_ParentMenu",
                                                    "Parack NOT OK");
                                            AlertDialog.Builder builder = new AlertDialog.Builder(CC_ParentMenu.this);
                                            // The fields stay saved in preferences here, so
                                            // reopening the screen shows the rejected entries for
                                            // correction.
                                            builder.setMessage("Incorrect Student Information entered");
                                            builder.setPositiveButton("OK",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();
                                                        }
                                                    });
                                            builder.create().show();
                                        }
                                    });
                                }
                            }
                            else
                            {
                                CC_ParentMenu.this.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        LogConfig.logDebug(LogConfig.Module.MOD_SMS, "CC_ParentMenu",
                                                "Server not responding");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(CC_ParentMenu.this);
                                        // The saved fields stay as entered, and parentInfoPending
                                        // remains true until the screen is created again.
                                        builder.setMessage("Server not responding. Please retry after some time");
                                        builder.setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                    }
                                                });
                                        builder.create().show();
                                    }
                                });
                            }
                        }
                    }, 3000);
                }
                else {
                    // Shown when any of the three fields is empty; nothing is saved or sent.
                    Toast.makeText(context, "Please enter all the information", Toast.LENGTH_LONG).show();
                }
            }
        });

        Button can = (Button) findViewById(R.id.par_cancel_btn);
        can.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Cancel shares the back-key path, which only finishes this screen.
                onBackPressed();
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_cc__parent, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_exit:  // Exit from the App
                // Setting the flag before finish lets each screen that checks it in onResume close
                // when it returns to the front.
                AppSession.exitRequested = true;
                finish();
                return true;
            case R.id.action_about:
                Intent aboutIntent = new Intent(CC_ParentMenu.this, CC_About.class);
                startActivity(aboutIntent);
                return true;
            case R.id.action_dbrest:
                Intent dbrestIntent = new Intent(CC_ParentMenu.this, CC_DB_Restore.class);
                startActivity(dbrestIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // An Exit chosen on another screen also closes this one when it is resumed.
        if (AppSession.exitRequested)
            finish();
    }
}
