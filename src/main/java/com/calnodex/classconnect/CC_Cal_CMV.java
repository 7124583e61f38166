/*
 * Activity screen that creates a calendar event, or loads a stored one so its owner can modify it
 * and anyone else can read it. initData copies the intent extras and session values into fields,
 * then onCreate picks a branch from the mode extra, fills the form and sets modeFlags. The date
 * and time pickers write the shared start and end fields. On Done, those fields are packed into a
 * CalendarEvent, turned into JSON, encrypted under a fresh key and stored with a MessageRecord
 * through DataStore. Pressing OK on the confirmation then broadcasts the key and finishes.
 */
package com.calnodex.classconnect;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds the form's working values in fields shared by the picker listeners, onCreate and the Done
 * handler: the pickers write them and Done reads them when it builds the event.
 */
public class CC_Cal_CMV extends AppCompatActivity
{
    public Context appContext;

    /**
     * Working dates, with 1-based months (picker month plus one). In create mode they start from
     * the day, month and year intent extras, each 0 when missing.
     */
    private int startYear, endYear, startMonth, endMonth, startDay, endDay;
    /**
     * Today's date and time from the device calendar. currentMonth stays 0-based as Calendar
     * returns it, which is the form the pickers take when they open on today.
     */
    private int currentYear, currentMonth, currentDay;
    /**
     * Start and end default to 8:00, so a new event shows 08:00 AM on both time buttons until a
     * time is picked.
     */
    private int startHour = 8, endHour = 8, startMinute = 0, endMinute = 0, currentHour, currentMinute;
    /**
     * modeFlags holds the screen mode as one bit: 8192 for create, 16384 for owner modify, and 0
     * when the event is only shown, in which case Done just closes. eventFlags is the value stored
     * on the outgoing message.
     */
    private int eventFlags = 0, modeFlags = 0;

    /**
     * Set by Done when any field differs from the loaded event; a modification is stored only when
     * it is true.
     */
    private Boolean changed = false;

    private String schoolId, groupId, recipientUid1 = "", recipientUid2 = "", userName = "", targetName = "", mode = "",
                  task = "", messageId = "";

    private String userId, location = "School", ownerId = "";

    private Calendar calendar;
    /**
     * Shared DataStore used to load the message and its events and to store new ones.
     */
    private DataStore dbHelper;

    /**
     * Part of the create check on Done. Create and modify modes set it on entry, so a prefilled
     * date already counts as chosen.
     */
    private Boolean dateSelected = false;
    private Button startDateButton, endDateButton, startTimeButton, endTimeButton;

    ArrayList<CalendarEvent> eventList;

    private String savedLocation, details = "";
    private String eventKey = "";
    /**
     * Snapshot of the loaded event, together with savedLocation, details, title and the saved
     * month, year and type fields below, kept so Done can compare every edited value against it.
     */
    private int savedStartTimeCode, savedEndTimeCode, savedStartDay, savedEndDay;

    private MessageRecord newMessage = null;
    MessageRecord loadedMessage;
    private long timestamp = 0;
    /**
     * Event JSON encrypted with the new message key. It is stored in the new message and, on
     * modify, also as the event's updated data.
     */
    private String encryptedData = "";
    private String title = "";
    private int savedStartMonth, savedEndMonth, savedStartYear, savedEndYear, savedEventType;
    /**
     * Session singleton supplying the user key and name, the clock, key generation and JSON
     * conversion.
     */
    private AppSession appState;

    /**
     * Writes day/month/year with no padding, so day 5 and month 3 show 5/3/ followed by the year.
     */
    private void showStartDate(int year, int month, int day)
    {
        startDateButton.setText(new StringBuilder().append(day).append("/").append(month).append("/").append(year));
    }

    private void showEndDate(int year, int month, int day)
    {
        endDateButton.setText(new StringBuilder().append(day).append("/").append(month).append("/").append(year));
    }

    /**
     * Expects an hour already converted to 12-hour form and pads both parts to two digits: 2, 5
     * and PM show 02:05 PM, and hour 0 shows 00.
     */
    private void showStartTime(int hour, int minute, String postfix)
    {

        String hourString = "00";
        if (hour != 0)
        {
            hourString = String.format("%02d", hour);
        }

        String minuteString = "00";
        if (minute != 0)
        {
            minuteString = String.format("%02d", minute);
        }
        startTimeButton.setText(hourString + ":" + minuteString + " " + postfix);
    }

    /**
     * Same formatting as showStartTime, written to the end-time button.
     */
    private void showEndTime(int hour, int minute, String postfix)
    {


        String hourString = "00";
        if (hour != 0)
        {
            hourString = String.format("%02d", hour);
        }

        String minuteString = "00";
        if (minute != 0)
        {
            minuteString = String.format("%02d", minute);
        }
        endTimeButton.setText(hourString + ":" + minuteString + " " + postfix);
    }

    /**
     * Picking a start date also resets the end date to the same day, so the end date has to be
     * picked afterwards to differ. DatePicker months are 0-based, hence the +1 before storing and
     * showing.
     */
    private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            startYear = year;
            endYear = year;
            startMonth = monthOfYear + 1;
            endMonth = monthOfYear + 1;
            startDay = dayOfMonth;
            endDay = dayOfMonth;
            showStartDate(year, monthOfYear + 1, dayOfMonth);
            showEndDate(year, monthOfYear + 1, dayOfMonth);
            dateSelected = true;
        }
    };

    /**
     * Changes only the end fields; the start date is left as it is.
     */
    private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            endYear = year;
            endMonth = monthOfYear + 1;
            endDay = dayOfMonth;
            showEndDate(year, monthOfYear + 1, dayOfMonth);
            dateSelected = true;
        }
    };

    /**
     * Stores the 24-hour value for saving and shows a 12-hour value. 14:30 stores 14 and 30 and
     * shows 02:30 PM, 12:15 shows 12:15 PM, and 0:10 shows 00:10 AM.
     */
    private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            startHour = hourOfDay;
            startMinute = minute;

            String am_pm = (hourOfDay >= 12) ? "PM" : "AM";
            //the time is in 24 hour format
            int calculateHour = hourOfDay;
            if(calculateHour > 12)
                calculateHour -= 12;
            showStartTime(calculateHour,minute, am_pm);

            startTimeSelected = true;
        }
    };

    /**
     * Same conversion as the start listener, applied to the end fields.
     */
    private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

            endHour = hourOfDay;
            endMinute = minute;

            String am_pm = (hourOfDay >= 12) ? "PM" : "AM";

            int calculateHour = hourOfDay;
            if(calculateHour > 12)
                calculateHour -= 12;
            showEndTime(calculateHour, minute, am_pm);

            endTimeSelected = true;
        }
    };

    private Boolean startTimeSelected = false;
    private Boolean endTimeSelected = false;

    /**
     * Must run before onCreate reads mode or the date fields. AppSession is initialised with this
     * activity before the user key and name are read from it. The day, month and year extras fill
     * both start and end, so a new event starts as a single-day event.
     */
    public void initData()
    {
        appContext = this.getApplicationContext();
        appState = AppSession.getInstance();
        appState.initData(this);

        dbHelper = DataStore.getInstance(appContext);
        calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        currentMinute = calendar.get(Calendar.MINUTE);

        userId = appState.getUserKey();

        Intent intent = getIntent();
        if (intent != null)
        {
            schoolId = intent.getStringExtra("sid");
            groupId = intent.getStringExtra("gid");
            recipientUid1 = intent.getStringExtra("ruid1");
            recipientUid2 = intent.getStringExtra("ruid2");
            targetName = intent.getStringExtra("tname");
            mode = intent.getStringExtra("mode");
            task = intent.getStringExtra("task");
            messageId = intent.getStringExtra("msgid");
            startDay = intent.getIntExtra("day", 0);
            endDay = startDay;
            startMonth = intent.getIntExtra("month", 0);
            endMonth = startMonth;
            startYear = intent.getIntExtra("year", 0);
            endYear = startYear;
        }
        else
        {
            schoolId = "";
            groupId = "";
            recipientUid1 = "";
            recipientUid2 = "";
            targetName = "";
            mode = "";
            task = "";
            messageId = "";
        }
        userName = appState.getUserName();
    }

    /**
     * Done and Cancel both leave through this; it only finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        finish();
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cc__cal_cmv);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);

        // initData fills the mode, ids and dates that the branches below depend on.
        initData();

        TextView msgLabel, senderLabel, recipientLabel, locLabel, descLabel, edtLabel, stmLabel, etmLabel;
        final EditText titleText, descText, locText;

        msgLabel = (TextView) findViewById(R.id.ccmv_txt);
        locLabel = (TextView) findViewById(R.id.ccmv_loc);
        descLabel = (TextView) findViewById(R.id.ccmv_desc);
        edtLabel = (TextView) findViewById(R.id.ccmv_edt);
        stmLabel = (TextView) findViewById(R.id.ccmv_stm);
        etmLabel = (TextView) findViewById(R.id.ccmv_etm);

        senderLabel = (TextView) findViewById(R.id.ccmv_from);
        recipientLabel = (TextView) findViewById(R.id.ccmv_to);

        titleText = (EditText) findViewById(R.id.ccmv_etitle);
        descText = (EditText) findViewById(R.id.ccmv_edesc);
        locText = (EditText) findViewById(R.id.ccmv_eloc);

        startDateButton = (Button) findViewById(R.id.ccmv_sdt_btn);
        endDateButton = (Button) findViewById(R.id.ccmv_edt_btn);
        startTimeButton = (Button) findViewById(R.id.ccmv_stm_btn);
        endTimeButton = (Button) findViewById(R.id.ccmv_etm_btn);

        // Create mode shows the session user as sender and the target name as recipient, the date
        // passed in, and 08:00 AM for both times. dateSelected is set here, so Done only requires
        // a title.
        if (mode.equals("create"))
        {
            setTitle("  " + "Create Event");
            msgLabel.setText("Please enter the information below to create a new event");

            // create mode flag
            modeFlags = 8192;

            senderLabel.setText(userName);
            recipientLabel.setText(targetName);

            showStartDate(startYear, startMonth, startDay);
            showEndDate(endYear, endMonth, endDay);
            dateSelected = true;

            showStartTime(startHour,startMinute,"AM");
            showEndTime(endHour,endMinute,"AM");

        }
        else if (mode.equals("modview"))
        {
            // With an empty message id nothing is loaded and modeFlags stays 0, so the form stays
            // empty and Done simply closes.
            if (!"".equals(messageId)) {
                loadedMessage = dbHelper.getMessage(messageId);
                senderLabel.setText(loadedMessage.getFromName());
                recipientLabel.setText(loadedMessage.getToName());

                // Only the first event linked to the message is used; with none, ownerId keeps its
                // initial value.
                eventList = dbHelper.getEventsForMessage(messageId);

                if (eventList.size() > 0) {
                    ownerId = eventList.get(0).getOwnerId();
                }

                // only the owner of the event may modify it
                if (ownerId.equals(appState.getUserKey()))
                {
                    setTitle("  " + "View/Modify Event");
                    msgLabel.setText("Please modify the information below if necessary");

                    // modify mode flag
                    modeFlags = 16384;

                    titleText.setEnabled(true);
                    descText.setEnabled(true);
                    locText.setEnabled(true);

                    startDateButton.setEnabled(true);
                    endDateButton.setEnabled(true);
                    startTimeButton.setEnabled(true);
                    endTimeButton.setEnabled(true);
                    dateSelected = true;

                    // The loaded values go into the saved fields for change detection and are also
                    // copied into the working fields that the pickers overwrite.
                    details = eventList.get(0).getDetails();
                    title = eventList.get(0).getTitle();
                    savedLocation = eventList.get(0).getLocation();
                    savedStartTimeCode = eventList.get(0).getStartTimeCode();
                    savedEndTimeCode = eventList.get(0).getEndTimeCode();
                    savedStartDay = eventList.get(0).getStartDay();
                    savedEndDay = eventList.get(0).getEndDay();
                    savedStartMonth = eventList.get(0).getStartMonth();
                    savedEndMonth = eventList.get(0).getEndMonth();
                    savedStartYear = eventList.get(0).getStartYear();
                    savedEndYear = eventList.get(0).getEndYear();
                    savedEventType = eventList.get(0).getEventType();

                    startYear = savedStartYear;
                    endYear = savedEndYear;
                    startMonth = savedStartMonth;
                    endMonth = savedEndMonth;
                    startDay = savedStartDay;
                    endDay = savedEndDay;
                    // time codes are stored as hour * 100 + minute
                    startHour = savedStartTimeCode/100;
                    endHour = savedEndTimeCode/100;
                    startMinute = savedStartTimeCode % 100;
                    endMinute = savedEndTimeCode % 100;

                    titleText.setText(title);
                    descText.setText(details);
                    locText.setText(savedLocation);

                    showStartDate(startYear, startMonth, startDay);
                    showEndDate(endYear, endMonth, endDay);

                    // Stored hours are 24-hour and are converted for display the same way the time
                    // listeners do, so time code 1745 shows 05:45 PM.
                    String am_pm = (startHour >= 12) ? "PM" : "AM";
                    int calculateHour = startHour;
                    if(calculateHour > 12)
                        calculateHour -= 12;
                    showStartTime(calculateHour,startMinute, am_pm);

                    am_pm = (endHour >= 12) ? "PM" : "AM";

                    calculateHour = endHour;
                    if(calculateHour > 12)
                        calculateHour -= 12;
                    showEndTime(calculateHour,endMinute, am_pm);
                }
                else if (!eventList.isEmpty())
                {
                    // The viewer gets the same fields as the owner, but disabled and restyled so
                    // the disabled text stays readable in black. A message whose event is gone
                    // shows neither.
                    setTitle("  " + "Event Details");
                    msgLabel.setText("Please find the details of the event below");

                    titleText.setEnabled(false);
                    descText.setEnabled(false);
                    locText.setEnabled(false);

                    startDateButton.setEnabled(false);
                    endDateButton.setEnabled(false);
                    startTimeButton.setEnabled(false);
                    endTimeButton.setEnabled(false);

                    startDateButton.setBackgroundResource(R.drawable.disabled_btn);
                    endDateButton.setBackgroundResource(R.drawable.disabled_btn);
                    startTimeButton.setBackgroundResource(R.drawable.disabled_btn);
                    endTimeButton.setBackgroundResource(R.drawable.disabled_btn);

                    startDateButton.setTextColor(Color.BLACK);
                    endDateButton.setTextColor(Color.BLACK);
                    startTimeButton.setTextColor(Color.BLACK);
                    endTimeButton.setTextColor(Color.BLACK);

                    titleText.setTextColor(Color.BLACK);
                    descText.setTextColor(Color.BLACK);
                    locText.setTextColor(Color.BLACK);

                    locLabel.setText("Location");
                    descLabel.setText("Details");
                    edtLabel.setText("End Date");
                    stmLabel.setText("Start Time");
                    etmLabel.setText("End Time");

                    dateSelected = true;

                    details = eventList.get(0).getDetails();
                    title = eventList.get(0).getTitle();
                    savedLocation = eventList.get(0).getLocation();
                    savedStartTimeCode = eventList.get(0).getStartTimeCode();
                    savedEndTimeCode = eventList.get(0).getEndTimeCode();
                    savedStartDay = eventList.get(0).getStartDay();
                    savedEndDay = eventList.get(0).getEndDay();
                    savedStartMonth = eventList.get(0).getStartMonth();
                    savedEndMonth = eventList.get(0).getEndMonth();
                    savedStartYear = eventList.get(0).getStartYear();
                    savedEndYear = eventList.get(0).getEndYear();
                    savedEventType = eventList.get(0).getEventType();

                    startYear = savedStartYear;
                    endYear = savedEndYear;
                    startMonth = savedStartMonth;
                    endMonth = savedEndMonth;
                    startDay = savedStartDay;
                    endDay = savedEndDay;
                    startHour = savedStartTimeCode/100;
                    endHour = savedEndTimeCode/100;
                    startMinute = savedStartTimeCode % 100;
                    endMinute = savedEndTimeCode % 100;

                    // modeFlags stays 0 in this branch, so Done closes without storing anything
                    // even though the fields are filled.
                    location = savedLocation;

                    String am_pm;
                    int calculateHour;

                    titleText.setText(title);
                    descText.setText(details);
                    locText.setText(savedLocation);

                    showStartDate(startYear, startMonth, startDay);
                    showEndDate(endYear, endMonth, endDay);

                    am_pm = (startHour >= 12) ? "PM" : "AM";

                    calculateHour = startHour;
                    if(calculateHour > 12)
                        calculateHour -= 12;

                    showStartTime(calculateHour,startMinute, am_pm);

                    am_pm = (endHour >= 12) ? "PM" : "AM";

                    calculateHour = endHour;
                    if(calculateHour > 12)
                        calculateHour -= 12;

                    showEndTime(calculateHour,endMinute, am_pm);
                }
            }
        }

        // The action bar is fetched again after the mode setup to show the logo.
        actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.logo_gim_ab);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        Button doneButton = (Button) findViewById(R.id.ccmv_done_btn);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // modeFlags is 0 for the read-only view and when nothing was loaded, so in those
                // cases Done just closes.
                if (modeFlags != 0)
                {
                    if (mode.equals("create"))
                    {
                        // The title must be non-empty: matches with an empty pattern is true only
                        // for an empty string.
                        if ((!titleText.getText().toString().matches("")) && (dateSelected))
                        {
                            // The fresh key built from the user id and the time serves as the
                            // event key, the message key and the encryption key for the payload.
                            timestamp = appState.now();
                            eventKey = appState.appendTimestamp(userId);

                            if (locText.getText().toString().matches(""))
                            {
                                location = "School";
                            } else
                            {
                                location = locText.getText().toString();
                            }

                            // Times are packed as hour*100+minute, so 14:30 becomes 1430, the same
                            // form that is unpacked when an event is loaded.
                            int startCalTimeCode = startHour*100 + startMinute;
                            int endCalTimeCode = endHour*100 + endMinute;

                            // The event is built with type 4 and the creator as owner, then
                            // serialised to JSON and encrypted before it is stored.
                            CalendarEvent event = new CalendarEvent(0, eventKey, userId, titleText.getText().toString(), descText.getText().toString(), location, 4, startCalTimeCode, endCalTimeCode, startDay, endDay, startMonth, endMonth, startYear, endYear, 0);

                            String msgContent = appState.toJson(event);

                            // If encryption throws, the failure is logged and the handler returns:
                            // nothing is stored, no dialog appears and the screen stays open.
                            try {
                                encryptedData = AppSession.encryptString(eventKey, msgContent);
                            } catch (Exception e) {
                                LogConfig.log(LogConfig.Module.MOD_CR_BCAST, "CC_Cal_CMV", "Encrypt Exception");
                                return;
                            }

                            // Task ievt adds 128 and passes 1 as the last argument; other tasks
                            // add 4 and pass 0. With create's 8192 and the fixed 16, ievt gives
                            // 8336 and other tasks give 8212.
                            if (task.equals("ievt")) {
                                eventFlags = modeFlags + 128 + 16;
                                newMessage = new MessageRecord(eventKey, "", encryptedData, "", userId, groupId, recipientUid1, recipientUid2, userId, schoolId, 0, 0, userName, targetName, timestamp, 1, eventFlags, 1);
                            } else {
                                eventFlags = modeFlags + 4 + 16;
                                newMessage = new MessageRecord(eventKey, "", encryptedData, "", userId, groupId, recipientUid1, recipientUid2, userId, schoolId, 0, 0, userName, targetName, timestamp, 1, eventFlags, 0);
                            }

                            if (newMessage != null)
                            {
                                // Message and event are stored in one call before the confirmation
                                // dialog opens.
                                dbHelper.addMessageWithEvent(newMessage, event);
                            }

                            // The record is already stored by now; only the broadcast and the
                            // finish wait for OK.
                            AlertDialog.Builder dialog = new AlertDialog.Builder(CC_Cal_CMV.this);
                            dialog.setMessage("New Event has been created.");
                            dialog.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            broadcastToConnection(eventKey, schoolId, groupId);
                                            finish();
                                        }
                                    }
                            );
                            dialog.create().show();

                        } else
                        {
                            Toast.makeText(appContext, "Please enter all mandatory fields", Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        // In modify mode an empty location is kept as empty, whereas create
                        // substitutes School.
                        location = locText.getText().toString();

                        // Each working value is compared with the snapshot. Hours and minutes are
                        // recovered from the stored codes with /100 and %100, so 1430 compares as
                        // 14 and 30.
                        if ((!location.equals(savedLocation)) ||
                                (!titleText.getText().toString().equals(title)) ||
                                (!descText.getText().toString().equals(details)) ||
                                (startHour != savedStartTimeCode/100) ||
                                (endHour != savedEndTimeCode/100) ||
                                (startMinute != savedStartTimeCode % 100) ||
                                (endMinute != savedEndTimeCode % 100) ||
                                (startDay != savedStartDay) ||
                                ((startMonth != savedStartMonth)) ||
                                ((endDay != savedEndDay)) ||
                                ((endMonth != savedEndMonth)) ||
                                ((startYear != savedStartYear)) ||
                                ((endYear != savedEndYear)))
                        {
                            changed = true;
                        }

                        // With no change, Done acts like Cancel and nothing is stored or
                        // broadcast.
                        if (changed) {

                            int newStartCalTimeCode = startHour*100 + startMinute;
                            int newEndCalTimeCode = endHour*100 + endMinute;

                            // The updated event keeps the original message id as its key and the
                            // loaded event type, while the message that carries it gets a fresh
                            // key below.
                            CalendarEvent event = new CalendarEvent(0, messageId, userId, titleText.getText().toString(), descText.getText().toString(), location, savedEventType, newStartCalTimeCode, newEndCalTimeCode, startDay, endDay, startMonth, endMonth, startYear, endYear, 0);

                            String msgContent = appState.toJson(event);

                            timestamp = appState.now();
                            // eventKey is the key of the new modification message and the
                            // encryption key for its payload.
                            eventKey = appState.appendTimestamp(userId);

                            try {
                                encryptedData = AppSession.encryptString(eventKey, msgContent);
                            } catch (Exception e) {
                                LogConfig.log(LogConfig.Module.MOD_CR_BCAST, "CC_Cal_CMV", "Encrypt Exception");
                                return;
                            }

                            // The original message is reloaded to copy its routing fields, names,
                            // flags and ownFlag into the new message. For example, stored flags
                            // 8212 ORed with 16384 and 16 give 24596, and clearing 8192 then
                            // leaves 16404.
                            loadedMessage = dbHelper.getMessage(messageId);
                            // Flags are combined by OR, so a bit the stored flags already have
                            // (16 while the event is still pending) stays as it is.
                            eventFlags = modeFlags | loadedMessage.getFlags() | 16;
                            // a modification is never sent in create mode
                            eventFlags = eventFlags & ~0x2000;
                            // The group (kind) fills the group position and the key fills the school
                            // position, the same order the create path uses. The broadcast on OK
                            // passes them in that order too.
                            newMessage = new MessageRecord(eventKey, "", encryptedData, "", userId, loadedMessage.kind, loadedMessage.altKey, loadedMessage.bodyType, loadedMessage.group, loadedMessage.key, 0, 0, loadedMessage.getFromName(), loadedMessage.getToName(), timestamp, 1, eventFlags, loadedMessage.ownFlag);

                            // The new message is added, and the stored event under the original
                            // message id is overwritten with the new payload and values.
                            if (newMessage != null)
                            {
                                dbHelper.addMessage(newMessage);
                                dbHelper.updateEvent(messageId, encryptedData, event);
                            }

                            AlertDialog.Builder dialog = new AlertDialog.Builder(CC_Cal_CMV.this);
                            dialog.setMessage("Event has been modified.");

                            dialog.setPositiveButton(
                                    "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            broadcastToConnection(eventKey, loadedMessage.key, loadedMessage.kind);
                                            finish();
                                        }
                                    }
                            );
                            dialog.create().show();
                        } else {
                            onBackPressed();
                        }
                    }
                } else
                {
                    onBackPressed();
                }
            }
        });

        // Cancel leaves without storing anything, whatever has been edited.
        final Button cancelButton = (Button) findViewById(R.id.ccmv_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
    }

    /**
     * Maps the four picker ids to dialogs that open on today's date and time rather than on the
     * event's stored values, with the time pickers in 12-hour display. Any other id gives null.
     * Through showDialog, each dialog is built on first use and reused afterwards.
     */
    protected Dialog onCreateDialog(int id)
    {
        if (id == 990)
        {
            return new DatePickerDialog(this, startDateListener, currentYear, currentMonth, currentDay);
        }
        else if (id == 991)
        {
            return new DatePickerDialog(this, endDateListener, currentYear, currentMonth, currentDay);
        }
        else if (id == 992)
        {
            return new TimePickerDialog(this, startTimeListener, currentHour, currentMinute, false);
        }
        else if (id == 993)
        {
            return new TimePickerDialog(this, endTimeListener, currentHour, currentMinute, false);
        }
        return null;
    }

    /**
     * Opens the start-date picker. The three handlers below open the end-date, start-time and
     * end-time pickers the same way.
     */
    public void setsDate(View v)
    {
        showDialog(990);
    }

    public void seteDate(View v)
    {
        showDialog(991);
    }

    public void setsTime(View v)
    {
        showDialog(992);
    }

    public void seteTime(View v)
    {
        showDialog(993);
    }

    /**
     * Sends an implicit broadcast with action CC_ToConnection carrying the message key, school id
     * and group id. Both Done paths call it only after OK is pressed on the confirmation.
     */
    private void broadcastToConnection(String key, String schoolId, String group)
    {
        Intent intent = new Intent();
        intent.setAction("CC_ToConnection");
        intent.putExtra("cc_msgid", key);
        intent.putExtra("cc_sid", schoolId);
        intent.putExtra("cc_gid", group);
        sendBroadcast(intent);
    }

    /**
     * Inflates the menu whose About and Exit items are handled below.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_cc__cal_cmv, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_about:
                // About opens CC_About on top, and this screen stays underneath it.
                final Intent intent = new Intent(this, CC_About.class);
                startActivity(intent);
                return true;

            case R.id.action_exit:
                // exitRequested is a static flag on AppSession. onResume below finishes this screen
                // whenever it is set, so once Exit is chosen the screen closes on any later
                // resume.
                AppSession.exitRequested = true;
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The check runs on every resume, so coming back from About closes this screen if the flag has
     * been set in the meantime.
     */
    public void onResume()
    {
        super.onResume();

        if (AppSession.exitRequested)
            finish();
    }
}
