/*
 * Calls StatisticsManager.fillStartData once on a background thread. Any exception is printed and
 * swallowed, and the task yields nothing.
 */
package garant.ru.tasks;

import android.os.AsyncTask;
import android.util.Log;

import garant.ru.manager.StatisticsManager;

public class PrepareStatPacksTask extends AsyncTask<Void, Void, Void> 
{
	/**
	 * Built from StatisticTask's class name, so this task's log lines appear under that class's
	 * tag.
	 */
	private static final String TAG = StatisticTask.class.getName();
	
	private StatisticsManager mStatisticsManager = null;
	
	public PrepareStatPacksTask(StatisticsManager statisticsManager)
	{
		mStatisticsManager = statisticsManager;
	}
	
	@Override
    protected void onPreExecute() {	}
	
	@Override
	protected Void doInBackground(Void... arg) 
	{
		try
		{
			Log.d(TAG, "Start feeling stat packs");
			
			mStatisticsManager.fillStartData();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}
}
