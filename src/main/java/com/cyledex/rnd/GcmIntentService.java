/*
 * Supplies the base push service's hooks with this app's activity class, its notification title
 * and its launcher icon.
 */
package com.cyledex.rnd;

import com.cyledex.android.push.PNGcmIntentService;

public class GcmIntentService extends PNGcmIntentService {
    
    @Override
    protected Class<?> getActivityClass() {        
        return RunAndDish.class;
    }

    @Override
    protected String getTitle() {        
        return "CookingStar";
    }

    @Override
    protected int getIcon() {
        return R.drawable.ic_launcher;
    }
}
