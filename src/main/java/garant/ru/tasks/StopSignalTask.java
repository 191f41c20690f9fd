/*
 * Calls StatisticsManager.sendStopSignal once on a background thread. Any exception is printed and
 * swallowed, there is no work before or after, and the task yields null.
 */
package garant.ru.tasks;

import android.os.AsyncTask;
import android.util.Log;

import garant.ru.manager.StatisticsManager;

public class StopSignalTask extends AsyncTask<Void, Void, Void> 
{
	private static final String TAG = StopSignalTask.class.getName();
	
	private StatisticsManager mStatisticsManager = null;
	
	public StopSignalTask(StatisticsManager statisticsManager)
	{
		mStatisticsManager = statisticsManager;
	}
	
	@Override
	protected void onPreExecute() {}
	
	@Override
	protected Void doInBackground(Void... arg) 
	{
		try
		{
			Log.d(TAG, "Try to send stop signal from background thread");
			
			mStatisticsManager.sendStopSignal();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
