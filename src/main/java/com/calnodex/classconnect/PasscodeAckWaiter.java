/*
 * Runs on the reply looper after PasscodeClickListener posts it with a 3-second delay, polling
 * AppSession.newPasscodeAcked up to three more times at 3-second intervals. It then posts the
 * outcome to the activity's UI thread: success for an ack with a non-empty passcode, failure for
 * an empty one, timeout when no ack came.
 */
package com.calnodex.classconnect;

import static com.calnodex.classconnect.LogConfig.Module.MOD_GROUP;

class PasscodeAckWaiter implements Runnable
{
	final PasscodeClickListener listener;

	PasscodeAckWaiter(PasscodeClickListener listener) {
		this.listener = listener;
	}

	public void run() {
		int w = 0;
		while ((AppSession.newPasscodeAcked != true) && (w < 3)) {
			w++;
			try {
                		LogConfig.info(MOD_GROUP, "CC_Mgmt", "Waiting for group generate pin ack");
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (AppSession.newPasscodeAcked)
		{
			// A non-empty new passcode is treated as success. An empty
			// one means failure.
			if (AppSession.newPasscode.isEmpty() == false)
			{	
				this.listener.activity.runOnUiThread(new PasscodeSuccessRunnable(PasscodeAckWaiter.this));
			}
			else
			{
				this.listener.activity.runOnUiThread(new PasscodeFailedRunnable(PasscodeAckWaiter.this));
			}
		}
		else
		{
			this.listener.activity.runOnUiThread(new ServerTimeoutRunnable(PasscodeAckWaiter.this));
		}
	}
}
