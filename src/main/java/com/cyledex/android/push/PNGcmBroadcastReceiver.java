/*
 * Forwards each received broadcast to the service named by getClassName(), starting it under a
 * wake lock and reporting RESULT_OK. Subclasses override getClassName() to choose their own
 * service.
 */
package com.cyledex.android.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PNGcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp =
			new ComponentName(context.getPackageName(), getClassName());
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }

	protected String getClassName() {
		return PNGcmIntentService.class.getName();
	}

}
