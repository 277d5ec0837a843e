/*
 * Routes the base receiver's wakeful broadcasts to this app's GcmIntentService.
 */
package com.cyledex.rnd;

import com.cyledex.android.push.PNGcmBroadcastReceiver;

public class GcmBroadcastReceiver extends PNGcmBroadcastReceiver {

	@Override
	protected String getClassName() {
		return GcmIntentService.class.getName();
	}

}
