package com.brinetec.key8a84329e.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/** Started at boot; it has no lasting work of its own, so it stops once started */
public class AppBackgroundService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("BrineTec", "Background service started");
		// stopSelf with a start id is ignored if a newer start request has arrived, so that
		// request still runs.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
