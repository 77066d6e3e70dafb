package com.evmevo.dparpro;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Service responsible for executing the default list updating routine in the 
 * background.
 */
public class MyService extends Service {
	
	/** Runnable that triggers the default list update. */
	public Runnable mRunnable = null;

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	/**
	 * Method runs on every Service launch and schedules the call to the database adapter's updating
	 * procedure after a delay of ten seconds.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		final Handler mHandler = new Handler();
		mRunnable = new Runnable() {			
			@Override
			public void run() {	
				DatabaseAdapter database_adapter=new DatabaseAdapter(getApplicationContext());
				database_adapter.startListUpdate();
			}
		};

		mHandler.postDelayed(mRunnable, 10000);

		return super.onStartCommand(intent, flags, startId);
	}

}
