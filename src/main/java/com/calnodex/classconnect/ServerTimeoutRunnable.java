/*
 * Posted to the UI thread by PasscodeAckWaiter when no ack arrived within its polling window. It
 * logs the timeout and shows a retry alert on the activity reached through the waiter's listener.
 * The stored passcode is not touched.
 */
package com.calnodex.classconnect;

import static com.calnodex.classconnect.LogConfig.Module.MOD_GROUP;

import android.app.AlertDialog;
import android.content.DialogInterface;

class ServerTimeoutRunnable implements Runnable
{
	final PasscodeAckWaiter waiter;
	ServerTimeoutRunnable(PasscodeAckWaiter waiter) {
		this.waiter = waiter;
	}

	public void run() {
		LogConfig.info(MOD_GROUP, "CC_Mgmt", "Server not responding");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.waiter.listener.activity);
        builder.setMessage("Server not responding. Please retry after some time");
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
