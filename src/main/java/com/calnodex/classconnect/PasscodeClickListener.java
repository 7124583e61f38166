package com.calnodex.classconnect;

import static com.calnodex.classconnect.LogConfig.Module.MOD_MSG_LIST;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

class PasscodeClickListener implements DialogInterface.OnClickListener
{
	final CC_Mgmt activity;
	final String passcode;
	final String groupId;
	PasscodeClickListener(CC_Mgmt activity,String passcode,String groupId)
	{
		this.activity = activity;
		this.passcode=passcode;
		this.groupId=groupId;
	}
	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		// Both are reset before sending, so PasscodeAckWaiter sees only this reply.
		AppSession.newPasscodeAcked = false;
		String currentPin = "";
		AppSession.newPasscode = "";
		
        // currentPin stays empty if no passcode is stored or decryption fails, and the request is still
        // sent.
        if ((passcode != null) && (!passcode.trim().isEmpty())) {
       	    // decrypt the pin  
        	try {
        		currentPin = AppSession.decryptString(this.activity.connection.getUserKey(), passcode);
        	} catch (Exception e) {
                LogConfig.error(MOD_MSG_LIST, "CC_Mgmt",
                		"Decrypt Exception");				
        	}	            	            			
        }		
        
		this.activity.sendGroupGenPin(this.activity.sid, groupId, currentPin);
		Toast.makeText(this.activity, "Please wait while we check with server",
				Toast.LENGTH_LONG).show();
		
		// Check for the ACK after a delay
		Handler handle = new Handler(AppSession.replyLooper());
		handle.postDelayed(new PasscodeAckWaiter(PasscodeClickListener.this), 3000);
	}
}
