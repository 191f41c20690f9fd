package evremex.ru.interfaces;

import android.support.v4.view.ViewPager;

/**
 * An indicator that follows a ViewPager by listening to its page changes. Bind it with
 * setViewPager, and call notifyDataSetChanged after the adapter's pages change.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
	/**
	 * Bind the indicator to a ViewPager.
	 * @param view
	 */
	void setViewPager(ViewPager view);

	/**
	 * <p>Bind the indicator to a ViewPager.</p>
	 *
	 * @param view
	 * @param initialPosition
	 */
	void setViewPager(ViewPager view, int initialPosition);

	/**
	 * <p>Set the current page of both the ViewPager and indicator.</p>
	 *
	 * @param item
	 */
	void setCurrentItem(int item);

	/**
	 * <p>Set a page change listener which will receive forwarded events.</p>
	 *
	 * @param listener
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * <p>Notify the indicator that the adapter has changed.</p>
	 */
	void notifyDataSetChanged();

}
