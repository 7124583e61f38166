/*
 * Edits the parent's name, the child's name and the student id. The five fields start with the
 * values saved in the "ccDataStore" preferences. Save requires every field to be filled, then
 * copies the values into AppSession's static fields, writes them back to the preferences and
 * closes the screen. Back, Cancel and the exit menu item all set AppSession.exitRequested, so this
 * screen and CC_Msg_Indv_List close when they resume.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class CC_Parent extends AppCompatActivity {
    public Context activity = null;
    SharedPreferences preferences;
    AppSession session;

    /**
     * Going back counts as a request to exit the app rather than a return to the previous screen.
     */
    @Override
    public void onBackPressed() {
        AppSession.exitRequested = true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__parent_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        setTitle("  Parent Info");
        // parentInfoPending stays false until a save succeeds.
        AppSession.parentInfoPending = false;

        activity = this;
        DataStore.getInstance(this);
        session = AppSession.getInstance();
        session.initData(this);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setLogo(R.drawable.logo_gim_ab);
        mActionBar.setDisplayUseLogoEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);

        final EditText spepfn = (EditText) findViewById(R.id.epfn);
        final EditText spepln = (EditText) findViewById(R.id.epln);
        final EditText specfn = (EditText) findViewById(R.id.ecfn);
        final EditText specln = (EditText) findViewById(R.id.ecln);
        final EditText specstid = (EditText) findViewById(R.id.ecstid);

        // The preferences are private to the app. Keys that have never been saved return "", so
        // the fields start blank.
        preferences = getSharedPreferences("ccDataStore", Context.MODE_PRIVATE);
        String text1 = preferences.getString("spepfn", "");
        String text2 = preferences.getString("spepln", "");
        String text3 = preferences.getString("specfn", "");
        String text4 = preferences.getString("specln", "");
        String text5 = preferences.getString("specstid", "");

        spepfn.setText(text1);
        spepln.setText(text2);
        specfn.setText(text3);
        specln.setText(text4);
        specstid.setText(text5);

        Button Savebutton = (Button) findViewById(R.id.par_done_btn);
        Savebutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // matches("") is true only for an empty string, so a field holding only spaces
                // passes this check.
                if (spepfn.getText().toString().matches("") || spepln.getText().toString().matches("") ||
                        specfn.getText().toString().matches("") || specln.getText().toString().matches("") ||
                        specstid.getText().toString().matches("")) {
                        Toast.makeText(activity, "Please enter all the information", Toast.LENGTH_LONG).show();
                } else {
                    AppSession.parentInfoPending = true;
                    // The preference keys below reuse the field ids.
                    AppSession.parentFirstName = spepfn.getText().toString();
                    AppSession.parentLastName = spepln.getText().toString();
                    AppSession.childFirstName = specfn.getText().toString();
                    AppSession.childLastName = specln.getText().toString();
                    AppSession.studentId   = specstid.getText().toString();

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("spepfn", AppSession.parentFirstName);
                    editor.putString("spepln", AppSession.parentLastName);
                    editor.putString("specfn", AppSession.childFirstName);
                    editor.putString("specln", AppSession.childLastName);
                    editor.putString("specstid", AppSession.studentId);

                    // apply writes in the background; the AppSession fields set above already hold
                    // the new values.
                    editor.apply();

                    finish();
                }
            }
        });

        Button Cancelbutton = (Button) findViewById(R.id.par_cancel_btn);
        Cancelbutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cancel takes the back path and so also sets the exit flag.
                onBackPressed();
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cc__parent, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_about:
                Intent aintent = new Intent(this, CC_About.class);
                startActivity(aintent);
                return true;

            // This item opens the database restore screen.
            case R.id.action_dbrest:
                Intent rintent = new Intent(this, CC_DB_Restore.class);
                startActivity(rintent);
                return true;

            case R.id.action_exit:
                AppSession.exitRequested = true;
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Finishes at once if another screen requested an exit while this one was in the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(AppSession.exitRequested) finish();
    }

}
