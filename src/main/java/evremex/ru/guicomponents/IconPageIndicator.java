/*
 * Binds to one ViewPager at a time and takes over its page change listener slot, so page events
 * arrive here first. onPageSelected moves the selection, and every event is then passed on to the
 * listener given through setOnPageChangeListener. notifyDataSetChanged rebuilds the icon views
 * from the pager's adapter and keeps the selected index inside the new page count. setViewPager
 * must be called before setCurrentItem or notifyDataSetChanged, since both use the bound pager.
 */
package evremex.ru.guicomponents;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import evremex.ru.interfaces.IconPagerAdapter;
import evremex.ru.interfaces.PageIndicator;

/**
 * Row of icons, one a page of the bound ViewPager, taken from its IconPagerAdapter; the icon of
 * the current page is selected.
 */
public class IconPageIndicator extends LinearLayout implements PageIndicator {
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	/**
	 * Last page selected here; it is kept across rebuilds so notifyDataSetChanged can restore it.
	 */
	private int selectedIndex;

	public IconPageIndicator(Context context) {
		this(context, null);
	}

	public IconPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again returns early, so the icons are not rebuilt.
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			// Unhooks the old pager so its page changes stop moving this selection.
			viewPager.setOnPageChangeListener(null);
		}
		viewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		selectedIndex = item;
		// Only the child at item is selected; an item past the last icon leaves none selected.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == item);
		}
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			ImageView view = new ImageView(getContext());
			// The adapter must implement IconPagerAdapter, or this cast throws.
			view.setImageResource(((IconPagerAdapter) adapter).getIconResId(i));
			view.setPadding(4, 0, 4, 0);
			addView(view);
		}
		// Clamps after the page count drops. With index 4 and a rebuild to 3 pages, index 2 is
		// selected. With 0 pages the index becomes -1, and Math.max below turns it back into 0.
		if (selectedIndex >= count) {
			selectedIndex = count - 1;
		}
		setCurrentItem(Math.max(selectedIndex, 0));
		requestLayout();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
