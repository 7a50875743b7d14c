/*
 * Background work that, when WorkManager runs it, broadcasts a stop action to AlarmReceiver and
 * stores "0" under appstart in the private pref file.
 */
package com.ixvalio.overlaydigitalclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class workerOneTime extends Worker {

    public String ACTION_SERVICE_STOP = "ActionServiceStop";
    Context context;

    public workerOneTime(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }


    @NonNull
    @Override
    public Result doWork() {

        // Always reports success. Neither the broadcast nor the preference write is checked.
        stopAllService();
        return Result.success();
    }

    public void stopAllService() {

        final Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
        intent.setAction(ACTION_SERVICE_STOP);
        context.sendBroadcast(intent);

        final SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = pref.edit();
        // apply writes asynchronously, so doWork can return before the value reaches disk.
        edt.putString("appstart", "0");
        edt.apply();
    }

}
