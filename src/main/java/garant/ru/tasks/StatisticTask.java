package garant.ru.tasks;

import android.os.AsyncTask;
import android.util.Log;

import garant.ru.manager.StatisticsManager;

public class StatisticTask extends AsyncTask<Void, Void, Void> 
{
	private static final String TAG = StatisticTask.class.getName();
	
	private StatisticsManager mStatisticsManager = null;
	
	public StatisticTask(StatisticsManager statisticsManager)
	{
		mStatisticsManager = statisticsManager;
	}
	
	@Override
    protected void onPreExecute() {	}
	
	@Override
	protected Void doInBackground(Void... arg) 
	{
		// Repeats until sendRequestInfoCycle returns false or the task is cancelled. Each round
		// waits while paused, then sleeps 5 seconds. An exception only skips that round.
		while (!isCancelled())
		{
			try
			{
				Log.d(TAG, "Iterate throw reg info cycle in thread:<" + Thread.currentThread().getId() + ">");
				
				mStatisticsManager.getTreadControl().waitIfPaused();
				
		        Thread.sleep(5000L);
		        
		        if (!mStatisticsManager.sendRequestInfoCycle()) break;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}

}
