/*
 * Base class for screens hosted in GarantActivity. It handles the advertising banner and wires the
 * tab-bar buttons. onShow passes this object to AdvManager as the banner visibility handler.
 * showAdv then loads the banner GIF with Glide into the adv ImageView and installs a touch handler
 * that either closes the banner or opens its link, then hides it. onAdvShown and onAdvHided are
 * empty hooks for subclasses. Subclasses supply the tab-button resource ids used by
 * activateTabBarButton and call the set*Button methods to attach navigation listeners. All of this
 * depends on the activity field having been assigned.
 */
package garant.ru.interfaces;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import garant.ru.GarantActivity;
import garant.ru.manager.AdvManager;

import jedi.tuple.Tuple2;

import lib.garant.ru.R;

import utils.reznic.net.Utils;

public abstract class ModuleView implements AdvManager.IAdvVisibilityHandler {
	/**
	 * Subclasses must assign this. If it is null, showAdv, reloadAdv and activateTabBarButton only
	 * log the failure, while the set*Button methods throw NullPointerException.
	 */
	protected GarantActivity activity;

	public void onShow() {
		AdvManager.getInstance().showAdvIfNeed(this);
	}

	public void onBack() {

	}

	public void notifyUpdateList() {

	}

	protected void onAdvHided() {
	}

	protected void onAdvShown() {
	}

	@Override
	public void showAdv(boolean show) {
		try {
			final ImageView iv = ((ImageView) activity.findViewById(R.id.adv));
			if (show) {
				if (iv != null) {
					// The banner is loaded only while it is hidden, so repeated show calls on a
					// visible banner do not reload it or add a new touch listener.
					if (iv.getVisibility() == View.GONE) {
						// Component a is loaded as the GIF, and component b serves as the
						// placeholder while it loads.
						Tuple2<Integer, Integer> res = AdvManager.getInstance().getAdvDrawable();
						if (res != null) {
							Glide.with(activity).load(res.a()).asGif().placeholder(res.b()).crossFade().into(iv);

									iv.setVisibility(View.VISIBLE);
							onAdvShown();
							iv.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									int[] coords = new int[2];
									iv.getLocationOnScreen(coords);
									Utils.LOG.d(getClass(), "Adv Location X:" + coords[0] + " Y:" + coords[1]);
									int advHeight = iv.getHeight();
									int advWidth = iv.getWidth();
									Utils.LOG.d(getClass(), "Adv size width:" + advWidth + " height:" + advHeight);
									int x = (int) event.getX();
									int y = (int) event.getY();
									Utils.LOG.d(getClass(), "Adv touch pos X" + x + " Y:" + y);
									// Right square area of a wide banner closes it, the rest opens the link
									if (advWidth > advHeight) {
										// For a 320x50 banner, a touch with x above 270 hits the
										// rightmost 50x50 square and closes the banner; any other
										// x follows the link. Either way the banner is hidden. A
										// banner whose width does not exceed its height ignores
										// touches.
										if (x > (advWidth - advHeight)) {
											AdvManager.getInstance().onClose();
										} else {
											AdvManager.getInstance().onLink();
										}
										iv.setVisibility(View.GONE);
										onAdvHided();
									}
									// Returning false leaves the event unconsumed.
									return false;
								}
							});
						}
					}
				}
			} else {
				// A missing adv view makes this throw, and the catch below only logs it.
				iv.setVisibility(View.GONE);
				onAdvHided();
			}
		} catch (Exception e) {
			Utils.LOG.e(getClass(), e, e.getMessage());
		}
	}

	public void reloadAdv() {
		try {
			final ImageView iv = ((ImageView) activity.findViewById(R.id.adv));
			// Only a banner that is already visible gets its image refreshed; a hidden one stays
			// hidden.
			if (iv != null && iv.getVisibility() == View.VISIBLE) {
				Tuple2<Integer, Integer> res = AdvManager.getInstance().getAdvDrawable();
				if (res != null) {
					Glide.with(activity).load(res.a()).asGif().placeholder(res.b()).crossFade().into(iv);
				}
			}
		} catch (Exception e) {
			Utils.LOG.e(getClass(), e, e.getMessage());
		}
	}

	@Override
	public boolean needToShow() {
		return true;
	}

	/**
	 * These four defaults return 0, which names no resource. On the base class,
	 * activateTabBarButton therefore finds no views, fails, and only logs the error.
	 */
	protected int getTabButtonImageViewResource() {
		return 0;
	}

	protected int getTabButtonActiveDrawableResource() {
		return 0;
	}

	protected int getTabButtonLayoutResource() {
		return 0;
	}

	protected int getTabButtonTextResource() {
		return 0;
	}

	/**
	 * Highlights this screen's tab: it swaps in the active icon, makes the label white at 14dip,
	 * and sets the round_rect background. Any missing view aborts the remaining steps and is
	 * logged.
	 */
	protected void activateTabBarButton() {
		try {
			ImageView codexButtonImageView = (ImageView) activity.findViewById(getTabButtonImageViewResource());
			codexButtonImageView.setImageDrawable(activity.getResources().getDrawable(getTabButtonActiveDrawableResource()));
			TextView textViewForButton = (TextView) activity.findViewById(getTabButtonTextResource());
			textViewForButton.setTextColor(Color.parseColor("#ffffff"));
			textViewForButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			LinearLayout ll = (LinearLayout) activity.findViewById(getTabButtonLayoutResource());
			ll.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.round_rect));
		} catch (Exception e) {
			Utils.LOG.e(getClass(), e, e.getMessage());
		}
	}

	protected void setMainMenuButton() {
		// Each set*Button method does nothing when its button is absent from the current layout.
		LinearLayout booksBtn = (LinearLayout) activity.findViewById(R.id.books_btn);
		if (booksBtn != null) {
			booksBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.changeView(GarantActivity.CURRENT_VIEW.MENU_BOOKS, false);
				}
			});
		}
	}

	protected void setBookMarkButton() {
		LinearLayout bookmarksBtn = (LinearLayout) activity.findViewById(R.id.bookmark_btn);
		if (bookmarksBtn != null) {
			bookmarksBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The favorites, search and service tabs log a statistics event before
					// switching views; the books tab logs none.
					activity.sendStatisticEvents("TabBar", "FavoriteTab");
					activity.changeView(GarantActivity.CURRENT_VIEW.MENU_BOOKMARKS, false);
				}
			});
		}
	}

	protected void setSearchButton() {
		LinearLayout searchBtn = (LinearLayout) activity.findViewById(R.id.search_btn);
		if (searchBtn != null) {
			searchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.sendStatisticEvents("TabBar", "SearchTab");
					activity.changeView(GarantActivity.CURRENT_VIEW.MENU_SEARCH, false);
				}
			});
		}
	}

	protected void setServiceButton() {
		LinearLayout serviceBtn = (LinearLayout) activity.findViewById(R.id.service_btn);
		if (serviceBtn != null) {
			serviceBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.sendStatisticEvents("TabBar", "ServiceTab");
					activity.changeView(GarantActivity.CURRENT_VIEW.MENU_SERVICE, false);
				}
			});
		}
	}
}
