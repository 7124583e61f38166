/*
 * Shows the groups of one school, whose id comes from the "sid" intent extra, as a list read from
 * DataStore. loadGroups builds Group items into groupItems, which GroupListAdapter shows, and
 * onResume clears and rebuilds that list each time the screen returns. Long-pressing a row offers
 * delete for groups with the 0x4000 flag, leave for the others, and about for all of them. Leave
 * sends a broadcast with the school and group ids and then polls AppSession.groupLeaveAcked and
 * groupLeaveResult off the UI thread for up to about 12 seconds. The outcome is reported in a
 * dialog, and a success also sends a connection-restart broadcast.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class CC_Group extends AppCompatActivity {

    AppSession client;
    DataStore database;
    public Context appContext;
    public CC_Group self = null;
    /**
     * The same list object is handed to groupAdapter, so changes here show after
     * notifyDataSetChanged.
     */
    public ArrayList<Group> groupItems = new ArrayList<Group>();
    GroupListAdapter groupAdapter;
    ListView listView;
    String schoolName;
    String schoolId;

    /**
     * The reply is not returned here; it is read from the AppSession flags by the poll in
     * onContextItemSelected.
     */
    private void sendLeaveGroupBroadcast(String schoolId, String groupId) {
        Intent it = new Intent();
        it.setAction("CC_GroupLeave");
        it.putExtra("cc_sid", schoolId);
        it.putExtra("cc_gid", groupId);
        sendBroadcast(it);

    }

    /**
     * Sent through the application context, so it does not depend on this activity's lifetime.
     */
    private void sendRestartConnectionBroadcast() {
        Intent it = new Intent();
        it.setAction("CC_RestartConn");
        appContext.sendBroadcast(it);
    }

    /**
     * Clears the group's new-message count in the database before opening it. Group ids containing
     * "MNT" open CC_Tch_Msg_List and all others open CC_Msg_List; both get the id as "gid".
     */
    public void openGroupMessages(int position) {
        String gid = groupItems.get(position).getId();
        database.updateGroupNewCount(gid,0);
        if(gid.contains("MNT")) {
            Intent it = new Intent(getBaseContext(), CC_Tch_Msg_List.class);
            it.putExtra("gid", gid);
            startActivity(it);
        } else {
            Intent it = new Intent(getBaseContext(), CC_Msg_List.class);
            it.putExtra("gid", gid);
            startActivity(it);
        }
    }

    /**
     * Also sets up the session each call (initData, flushPending) and sets client and database. It
     * appends to groupItems without clearing, so callers must clear first, as onResume does. On
     * first start the list is built in onCreate and then cleared and rebuilt in onResume.
     */
    public void loadGroups() {
        schoolId = getIntent().getStringExtra("sid");
        appContext = getApplicationContext();
        client = AppSession.getInstance();
        client.initData(this);
        client.flushPending();
        database = DataStore.getInstance(appContext);
        schoolName = database.getSchool(schoolId).getSchoolName();
        String uid = client.getUserKey();
        // Groups are loaded only when the user key is non-null and equal to neither "0" nor
        // "CCTMPUID00"; otherwise the list stays empty and a warning is logged.
        if(uid != null && !uid.equals("0") && !uid.equals("CCTMPUID00")) {
            ArrayList<GroupRecord> records = database.getAllGroups(schoolId);
            LogConfig.debug(LogConfig.Module.MOD_GROUP, "CC_Group", "UID is " + uid + " and num groups is " + records.size());
            for (int i=0; i<records.size(); i++) {
                String name = records.get(i).getGroupName();
                String id = records.get(i).getGroupId();
                int threads = records.get(i).threadCount;
                int unread = records.get(i).unreadCount;
                // Counts are stored on Group as ready-made label strings; for example threadCount
                // 4 becomes "Threads: 4".
                final String th = "Threads: " + Integer.toString(threads);
                final String ur = "Unread: " + Integer.toString(unread);
                final Group group = new Group();
                group.setName(name);
                group.setId(id);
                group.setTotalThreads(th);
                group.setUnreadThreads(ur);
                groupItems.add(group);
            }
        } else {
            LogConfig.warn(LogConfig.Module.MOD_GROUP, "CC_Group", "UID is not yet initialized and is 0");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item){
        AlertDialog alertDialog = null;
        // records are matched by title, so these strings must stay identical to the ones added in
        // onCreateContextMenu. Every matching branch sets alertDialog, which is shown at the end.
        // Any other item returns false so it is not treated as handled.
        if(item.getTitle()=="Delete Group and Messages"){
            // The context-menu position indexes groupItems directly, since the adapter shows that
            // list in order.
            int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
            final Group selected = groupItems.get(position);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Are you sure, You want to delete the group and all associated messages ?");
            alertDialogBuilder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Runs only on Yes. It deletes from the database, then removes the
                            // item at the position captured when the menu opened, then refreshes
                            // the adapter.
                            String selectedGid = selected.getId();
                            database.deleteGroupAndMessages(selectedGid);
                            groupItems.remove(position);
                            groupAdapter.notifyDataSetChanged();
                        }
                    });
            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            alertDialog = alertDialogBuilder.create();

        } else if(item.getTitle()=="About Group"){
            int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
            String selectedGid = groupItems.get(position).getId();
            GroupRecord groupAbout = database.getGroup(selectedGid);
            String selectedOwn = groupAbout.owner;
            String selectedGStr = groupAbout.getName();
            // The owner's name and email are added on a new line only when the record names an
            // owner.
            if(!selectedOwn.isEmpty()){
                selectedGStr = selectedGStr + "\nOwner: " + groupAbout.getOwnerName() + " " + groupAbout.getOwnerEmail();
            }
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(selectedGStr);
            alertDialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            alertDialog = alertDialogBuilder.create();
        } else if(item.getTitle()=="Leave Group"){
            int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
            final String leaveId = groupItems.get(position).getId();
            GroupRecord groupAbout = database.getGroup(leaveId);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Are you sure, You want to leave the group ?");
            alertDialogBuilder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Both flags are reset before the broadcast, so the check below
                            // reflects only the reply to this request; a result of 0 means the leave
                            // succeeded.
                            AppSession.groupLeaveAcked = false;
                            AppSession.groupLeaveResult = 1;
                            sendLeaveGroupBroadcast(schoolId, leaveId);
                            Toast.makeText(CC_Group.this, "Please wait while we check with server", Toast.LENGTH_LONG).show();
                            Handler handler = new Handler(AppSession.replyLooper());
                            // The Runnable runs 3000 ms later on the thread of
                            // AppSession.replyLooper, not the UI thread, so its sleeps do not
                            // freeze the screen. Dialogs are posted back with runOnUiThread. In
                            // total it waits 3 s, then up to three more 3 s sleeps, about 12 s,
                            // before showing "Server not responding".
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    int count = 0;
                                    // The ack is checked before each sleep, so a reply that has
                                    // already arrived skips the waiting.
                                    while(!AppSession.groupLeaveAcked && count < 3) {
                                        ++count;
                                        try {
                                            LogConfig.debug(LogConfig.Module.MOD_GROUP, "CC_Group", "Waiting for group leave ack");
                                            Thread.sleep(3000);
                                        } catch(InterruptedException ie) {
                                            ie.printStackTrace();
                                        }
                                    }
                                    if(AppSession.groupLeaveAcked) {
                                        if(AppSession.groupLeaveResult == 0) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // After a successful leave, the connection-restart
                                                    // broadcast is sent before the confirmation dialog
                                                    // appears.
                                                    sendRestartConnectionBroadcast();
                                                    LogConfig.debug(LogConfig.Module.MOD_GROUP, "CC_Group", "Group Left");
                                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CC_Group.this);
                                                    alertDialogBuilder.setMessage("You request has been registered. The change will take effect within the next few minutes.");
                                                    alertDialogBuilder.setPositiveButton("OK",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {

                                                                }
                                                            });
                                                    AlertDialog ad = alertDialogBuilder.create();
                                                    ad.show();
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    LogConfig.debug(LogConfig.Module.MOD_GROUP, "CC_Group", "Group Leave failed");
                                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CC_Group.this);
                                                    alertDialogBuilder.setMessage("Failed to leave group.");
                                                    alertDialogBuilder.setPositiveButton("OK",
                                                            new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {

                                                                }
                                                            });
                                                    AlertDialog ad = alertDialogBuilder.create();
                                                    ad.show();
                                                }
                                            });
                                        }
                                    } else {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LogConfig.debug(LogConfig.Module.MOD_GROUP, "CC_Group", "Server not responding");
                                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CC_Group.this);
                                                alertDialogBuilder.setMessage("Server not responding. Please retry after some time");
                                                alertDialogBuilder.setPositiveButton("OK",
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {

                                                            }
                                                        });
                                                AlertDialog ad = alertDialogBuilder.create();
                                                ad.show();
                                            }
                                        });
                                    }
                                }
                            }, 3000);
                        }
                    });
            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            alertDialog = alertDialogBuilder.create();
        } else { return false;}
        alertDialog.show();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__group);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        self = this;
        // loadGroups must run before setTitle, because it sets schoolName, and before
        // resetCounters, because it sets client.
        loadGroups();
        // loadGroups has already set schoolName; the two leading spaces match the other screens'
        // titles.
        setTitle("  " + schoolName);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logo_gim_ab);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        Resources res = this.getResources();
        listView = (ListView)findViewById(R.id.group_list);
        groupAdapter = new GroupListAdapter(self, groupItems, res);
        listView.setAdapter(groupAdapter);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        client.resetCounters(schoolId);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select The Action");
        // Every item is added with v.getId() as its id, so the items share one id and
        // onContextItemSelected must tell them apart by title.
        int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        String selectedGid = groupItems.get(position).getId();
        // A stale group gets Delete instead of Leave; About is offered for every group.
        GroupRecord selected = database.getGroup(selectedGid);
        // 0x4000 marks a stale (read-only) group, which can only be deleted
        int staleBit = (selected.flags&0x4000);
        if(staleBit==0x4000) {
            menu.add(0, v.getId(), 0, "Delete Group and Messages");
        } else {
            menu.add(0, v.getId(), 0, "Leave Group");
        }
        menu.add(0, v.getId(), 0, "About Group");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cc__group, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // About opens CC_About; Exit sets the shared exit flag so the screens below finish when
        // they resume.
        if (id == R.id.action_about){
            Intent aboutIntent = new Intent(this, CC_About.class);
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
        // Counters are reset on every resume, even when the screen is about to finish for an exit.
        client.resetCounters(schoolId);
        if(AppSession.exitRequested) {
            finish();
        } else {
            // The list is cleared first because loadGroups only appends; without this each resume
            // would duplicate every group.
            groupItems.clear();
            listView.invalidate();
            loadGroups();
            groupAdapter.notifyDataSetChanged();
        }
    }

}
