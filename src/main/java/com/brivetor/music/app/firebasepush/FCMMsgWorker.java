/*
 * A WorkManager job that only logs one line under the MUSIC_IPTV tag and always reports success,
 * so WorkManager treats the work as done and does not retry it.
 */
package com.brivetor.music.app.firebasepush;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.logging.AppLogger;

public final class FCMMsgWorker extends Worker {
    public FCMMsgWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        AppLogger.log("MUSIC_IPTV", "====>Performing long running task in scheduled job");
        // Indicate whether the work finished successfully with the Result
        return ListenableWorker.Result.success();
    }
}
