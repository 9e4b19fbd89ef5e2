/*
 * A WorkManager worker that collects the String-valued entries of its input data and passes them
 * to PushNotifier.processData. It reports success whatever processing does.
 */
package com.dravitro.auroranotifier;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;

public class MyFCMWorker extends Worker {
    public MyFCMWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Get all the input data as a map
        Map<String, Object> data = getInputData().getKeyValueMap();
        // Values of other types, such as numbers, booleans or arrays, are dropped here and never
        // reach PushNotifier.
        Map<String, String> stringData = new HashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object val = entry.getValue();
            if (val instanceof String) {
                stringData.put(entry.getKey(), (String)val);
            }
        }
        PushNotifier pn = new PushNotifier(getApplicationContext());
        pn.processData(stringData);

        // Report the outcome of the work with the Result
        return ListenableWorker.Result.success();
    }
}
