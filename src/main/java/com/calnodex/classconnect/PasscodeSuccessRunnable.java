/*
 * Runs on the UI thread after a passcode ack with a non-empty value. It reads
 * AppSession.newPasscode, encrypts it with the session user key, stores the result for the
 * listener's group, and shows the plain passcode to the user. If encryption throws, an empty
 * string is stored, so About Group later shows a blank passcode.
 */
package com.calnodex.classconnect;

import static com.calnodex.classconnect.LogConfig.Module.MOD_GROUP;
import static com.calnodex.classconnect.LogConfig.Module.MOD_TCH_MSG_LIST;

import android.app.AlertDialog;

class PasscodeSuccessRunnable implements Runnable
{
	final PasscodeAckWaiter waiter;

	PasscodeSuccessRunnable(PasscodeAckWaiter waiter) {
		this.waiter = waiter;
	}

	public void run() {
		String passcode = AppSession.newPasscode;
		String enc_pin = "";
		try {
			enc_pin=this.waiter.listener.activity.connection.encryptString(this.waiter.listener.activity.connection.getUserKey(), passcode);
		} catch (Exception e) {
			LogConfig.error(MOD_TCH_MSG_LIST, "CC_Connection", "Encrypt Exception");
		}
		this.waiter.listener.activity.database.updateGroupPassword(this.waiter.listener.groupId,enc_pin);
        LogConfig.info(MOD_GROUP, "CC_Mgmt", "Group pin generated");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.waiter.listener.activity);
        builder.setMessage("The new passcode for this group is " + passcode + ". This information can also be accessed at any time by long-pressing on the group and selecting About menu item");
	    builder.setPositiveButton("OK", new PasscodeDialogOkListener(PasscodeSuccessRunnable.this));
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }
}
