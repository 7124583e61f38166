/*
 * OK handler for the new-passcode dialog. It ignores its argument and leaves the dialog to close.
 */
package com.calnodex.classconnect;

import android.content.DialogInterface;

class PasscodeDialogOkListener implements DialogInterface.OnClickListener
{

	PasscodeDialogOkListener(PasscodeSuccessRunnable runnable) {

	}

	@Override
	public void onClick(DialogInterface dialog,
			int which) {
		return;
	}
}
