/*
 * Posted to the UI thread by PasscodeAckWaiter when the server acknowledged but returned an empty
 * passcode. It logs the failure and shows an OK-only alert on the activity reached through the
 * waiter's listener. The stored passcode is not touched.
 */
package com.calnodex.classconnect;

import static com.calnodex.classconnect.LogConfig.Module.MOD_GROUP;

import android.app.AlertDialog;
import android.content.DialogInterface;

class PasscodeFailedRunnable implements Runnable
{
	final PasscodeAckWaiter waiter;
	PasscodeFailedRunnable(PasscodeAckWaiter waiter) {
		this.waiter = waiter;
	}

	public void run() {
		LogConfig.info(MOD_GROUP, "CC_Mgmt", "Group generate new passcode failed");
        AlertDialog.Builder builder = new AlertDialog.Builder(waiter.listener.activity);
        builder.setMessage("Failed to generate new passcode for the group.");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int which) {
                return;
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
	}
}
