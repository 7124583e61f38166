/*
 * Asks for the user's phone number and decides whether registration is still needed. onCreate
 * fills the field from the session unless the stored value is null or "0", then checks the
 * session's user key. A null, "0" or "CCTMPUID00" key waits for the keyboard's Done action; any
 * other key starts CC_Service and opens CC_School at once. On Done the typed number is stored in
 * the session and CC_SMS is opened, with CC_SMS.phoneNumberSet raised first when an SMS code is
 * already stored. Back and Exit both set AppSession.exitRequested, which onResume checks to close
 * the screen.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class CC_PhoneNum extends AppCompatActivity
{
    AppSession session;

    @Override
    public void onBackPressed()
    {
        // Back here sets the shared exit flag, so screens that test it in onResume, such as
        // CC_ParentMenu, finish as well.
        AppSession.exitRequested = true;
        if (AppSession.exitRequested)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__phone_num);
        getWindow().setSoftInputMode(5);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setTitle("  Enter Phone Number");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logo_gim_ab);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        DataStore.getInstance(this);
        session = AppSession.getInstance();
        session.initData(this);

        // Get the stored Phone Number, if it exists in the session
        EditText phoneField = (EditText) findViewById(R.id.phoneText);

        // A stored value of "0" is treated like no number and leaves the field empty; otherwise
        // the cursor is placed after the last character.
        String storedNumber = session.getUserPhone();
        if (storedNumber != null && !"0".equals(storedNumber)) {
            phoneField.setText(session.getUserPhone());
            phoneField.setSelection(phoneField.getText().length());
        }

        String uid = session.getUserKey();
        // uid is tested for null first so uid.equals cannot throw; any of the three values means
        // the user still has to register.
        if (uid == null || "0".equals(uid) || uid.equals("CCTMPUID00")) {
            ((EditText) findViewById(R.id.phoneText)).setOnEditorActionListener(
                    new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean handled = false;
                            // Only the IME Done action is handled; other actions return false and
                            // get default handling.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                // The text is stored as typed, with no length or format check
                                // here; an empty field is stored as an empty string.
                                session.setUserPhone(v.getText().toString());
                                // Determine which activity to proceed with
                                String smsCode = session.getUserSmsCode();
                                Intent screenRouteIntent;
                                // Both branches open CC_SMS; a non-empty SMS code only sets
                                // CC_SMS.phoneNumberSet first.
                                if (smsCode == null || smsCode.equals("")) {
                                    screenRouteIntent = new Intent(CC_PhoneNum.this.getBaseContext(), CC_SMS.class);
                                } else {
                                    // The static flag is set before CC_SMS starts, so it is
                                    // already set when that activity is created.
                                    CC_SMS.phoneNumberSet = true;
                                    screenRouteIntent = new Intent(CC_PhoneNum.this.getBaseContext(), CC_SMS.class);
                                }
                                startActivity(screenRouteIntent);
                                handled = true;
                            }
                            return handled;
                        }
                    });
        } else {    // Proceed to School activity
            LogConfig.logInfo (LogConfig.Module.MOD_PHNUM, "CC_PhoneNum", "UID exists; no need to register; UID is "+uid);

            //Start the service
            startService(new Intent(getBaseContext(), CC_Service.class));

            // This screen is not finished after starting CC_School, so it stays beneath it.
            Intent CCSchool = new Intent(this, CC_School.class);
            startActivity(CCSchool);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_cc__phone_num, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_exit:  // Exit from the App
                AppSession.exitRequested = true;
                finish();
                return true;
            case R.id.action_about:
                Intent aboutIntent = new Intent(CC_PhoneNum.this, CC_About.class);
                startActivity(aboutIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Closes this screen when it returns to the front after Exit or Back set the flag anywhere
        // in the app.
        if (AppSession.exitRequested)
            finish();
    }
}
