/*
 * On a broadcast whose action is "ActionServiceStop", it stops both overlay services, LayerService
 * and LayerService2. Broadcasts with any other action are ignored.
 */
package com.ixvalio.overlaydigitalclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops both overlays when workerOneTime's timer has run out.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ActionServiceStop".equals(intent.getAction())) {
            context.stopService(new Intent(context, LayerService.class));
            context.stopService(new Intent(context, LayerService2.class));
        }
    }
}
