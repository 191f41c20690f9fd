/*
 * Builds and wires the service tab: onShow inflates its layout, then attaches click handlers that
 * switch to other tabs, open web links, start rating and sharing intents and drive two nested
 * ViewFlippers. vf_service flips between the service menu and the settings list, and vf_settings
 * flips between that list and a single option page. Every option row shares one page: its handler
 * hides the other four option containers, shows its own, marks the value currently stored in
 * SettingsManager and attaches listeners that write new choices back. Each flip first tells the
 * activity the new view state. goBackToService and goBackToSettings undo the flips, and the two
 * static helpers lock or release screen rotation.
 */
package garant.ru.modules;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import garant.ru.GarantActivity;
import garant.ru.GarantActivity.CURRENT_VIEW;
import garant.ru.GarantActivity.DIALOG_TYPE;
import garant.ru.interfaces.ModuleView;
import garant.ru.manager.SettingsManager;
import garant.ru.manager.SettingsManager.FONT_SIZE;
import garant.ru.manager.SettingsManager.SEARCH_IN_CONTENTS;

import lib.garant.ru.R;

public class ServiceModule extends ModuleView {

	/**
	 * Singleton taken once in the constructor; every option page reads the stored values from it
	 * and its listeners write straight back to it.
	 */
	private SettingsManager settingsManager;
	private Resources res;
	/**
	 * Assigned in onShow and retitled by each option handler to match the option page shown; it is
	 * null until onShow has run.
	 */
	private TextView optionTitle;

	/**
	 * The activity field comes from ModuleView and is set before the resources are read, since res
	 * is taken from the same instance.
	 */
	public ServiceModule(GarantActivity instance) {
		super();
		this.activity = instance;
		this.settingsManager = SettingsManager.getInstance();
		this.res = instance.getResources();
	}

	/**
	 * Catches any Exception, including ActivityNotFoundException when no app can open the URI; the
	 * failure is only printed, so the user sees nothing happen.
	 */
	private void goToWeb(final String url) {

		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
			activity.startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	

	/**
	 * These four overrides give the resource ids for this module's tab-bar button: its image view,
	 * its active drawable, its layout and its label.
	 */
	@Override
	protected int getTabButtonImageViewResource() {
		return R.id.iv_button_service;
	}

	@Override
	protected int getTabButtonActiveDrawableResource() {
		return R.drawable.service_active;
	}

	@Override
	protected int getTabButtonLayoutResource() {
		return R.id.service_btn;
	}

	@Override
	protected int getTabButtonTextResource() {
		return R.id.tv_button_service;
	}

	@Override
	public void onShow() {
		// setContentView replaces the whole view tree, so every view below is fresh and all
		// listeners must be attached again on each show.
		activity.setContentView(R.layout.service);
		activateTabBarButton();
		optionTitle = (TextView) activity.findViewById(R.id.option_title);
		LinearLayout books = (LinearLayout) activity
				.findViewById(R.id.books_btn);
		LinearLayout bookmarks = (LinearLayout) activity
				.findViewById(R.id.bookmark_btn);
		LinearLayout search = (LinearLayout) activity
				.findViewById(R.id.search_btn);

		bookmarks.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.changeView(CURRENT_VIEW.MENU_BOOKMARKS, false);
			}
		});

		books.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.changeView(CURRENT_VIEW.MENU_BOOKS, false);
			}
		});

		search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.changeView(CURRENT_VIEW.MENU_SEARCH, false);
			}
		});

		Button backToService = (Button) activity
				.findViewById(R.id.settings_back_btn);
		backToService.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goBackToService();
			}
		});

		RelativeLayout settingsL = (RelativeLayout) activity
				.findViewById(R.id.rl_settings);
		settingsL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flipper is looked up at click time. Animations are set before showNext
				// because the flipper plays the last ones set, and goBackToService leaves the
				// right-sliding pair in place.
				ViewFlipper vf = (ViewFlipper) activity
						.findViewById(R.id.vf_service);
				vf.setInAnimation(v.getContext(), R.anim.slide_left);
				vf.setOutAnimation(v.getContext(), R.anim.push_left_out);
				// The activity is told the new view state before the flip starts, the same order
				// every forward and back step here uses.
				activity.changeView(CURRENT_VIEW.MENU_SERVICE_SETTINGS, false);
				vf.showNext();
			}
		});

		RelativeLayout siteL = (RelativeLayout) activity
				.findViewById(R.id.rl_site);
		siteL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goToWeb(activity.getString(R.string.service_site));
			}
		});
		RelativeLayout twitterL = (RelativeLayout) activity
				.findViewById(R.id.rl_twitter);
		twitterL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				goToWeb(res.getString(R.string.twitter_link));

			}
		});

		RelativeLayout facebookL = (RelativeLayout) activity
				.findViewById(R.id.rl_facebook);
		facebookL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				goToWeb(res.getString(R.string.facebook_link));
			}
		});

		Button rateB = (Button) activity.findViewById(R.id.put_mark_btn);

		rateB.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id="+activity.getString(R.string.packageName)));
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(activity, "No way to rate",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button shareB = (Button) activity.findViewById(R.id.share_btn);

		shareB.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends plain text with the share_text subject and a Play Store web link to this
				// package as the body. Wrapping it in a chooser lets the user pick the target app.
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT,
						activity.getString(R.string.share_text));
				i.putExtra(android.content.Intent.EXTRA_TEXT,
						"https://play.google.com/store/apps/details?id="+activity.getString(R.string.packageName));
				try {
					activity.startActivity(Intent.createChooser(i,
							activity.getString(R.string.share_title)));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(activity, "No way to share",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		// The five option containers start hidden so that no option page shows until a row is
		// picked. They are final so the handlers below can reach them.
		final LinearLayout fontsL = (LinearLayout) activity
				.findViewById(R.id.l_fonts);
		fontsL.setVisibility(View.GONE);
		final LinearLayout searchL = (LinearLayout) activity
				.findViewById(R.id.l_search_c);
		searchL.setVisibility(View.GONE);
		final LinearLayout orientationL = (LinearLayout) activity
				.findViewById(R.id.l_orientation);
		orientationL.setVisibility(View.GONE);

		final LinearLayout recentSizeL = (LinearLayout) activity
				.findViewById(R.id.l_recent_size);
		recentSizeL.setVisibility(View.GONE);

		final LinearLayout searchSizeL = (LinearLayout) activity
				.findViewById(R.id.l_search_size);
		searchSizeL.setVisibility(View.GONE);

		RelativeLayout fontsRL = (RelativeLayout) activity
				.findViewById(R.id.rl_fonts);
		// Each option handler follows the same steps: retitle the page, show only its own
		// container, mark the stored value, attach listeners, point the back button to the
		// settings list, then flip. The row listeners are set anew on each opening, and
		// setOnClickListener replaces the old one rather than adding to it.
		fontsRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewFlipper vf = (ViewFlipper) activity
						.findViewById(R.id.vf_settings);
				vf.setInAnimation(v.getContext(), R.anim.slide_left);
				vf.setOutAnimation(v.getContext(), R.anim.push_left_out);

				optionTitle
						.setText(activity.getResources().getString(
								R.string.rl_tv_fonts));

				fontsL.setVisibility(View.VISIBLE);
				searchL.setVisibility(View.GONE);
				orientationL.setVisibility(View.GONE);
				recentSizeL.setVisibility(View.GONE);
				searchSizeL.setVisibility(View.GONE);

				final ImageView ivFontSmall = (ImageView) activity
						.findViewById(R.id.iv_fonts_small);
				final ImageView ivFontNormal = (ImageView) activity
						.findViewById(R.id.iv_fonts_normal);
				final ImageView ivFontBig = (ImageView) activity
						.findViewById(R.id.iv_fonts_big);

				// There is no default branch, so a value not listed here leaves the three marks as
				// they were before.
				switch (settingsManager.getFontSize()) {
				case SMALL:
					ivFontSmall.setVisibility(View.VISIBLE);
					ivFontNormal.setVisibility(View.INVISIBLE);
					ivFontBig.setVisibility(View.INVISIBLE);
					break;
				case NORMAL:
					ivFontSmall.setVisibility(View.INVISIBLE);
					ivFontNormal.setVisibility(View.VISIBLE);
					ivFontBig.setVisibility(View.INVISIBLE);
					break;
				case BIG:
					ivFontSmall.setVisibility(View.INVISIBLE);
					ivFontNormal.setVisibility(View.INVISIBLE);
					ivFontBig.setVisibility(View.VISIBLE);
					break;
				}

				RelativeLayout fontSmallRL = (RelativeLayout) activity
						.findViewById(R.id.rl_font_small);
				fontSmallRL.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// The choice is stored first, then exactly one of the three marks is left
						// visible, so the page matches SettingsManager without being reopened.
						settingsManager.setFont(FONT_SIZE.SMALL);

						ivFontSmall.setVisibility(View.VISIBLE);
						ivFontNormal.setVisibility(View.INVISIBLE);
						ivFontBig.setVisibility(View.INVISIBLE);

					}
				});

				RelativeLayout fontNormalRL = (RelativeLayout) activity
						.findViewById(R.id.rl_font_normal);
				fontNormalRL.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						settingsManager.setFont(FONT_SIZE.NORMAL);

						ivFontSmall.setVisibility(View.INVISIBLE);
						ivFontNormal.setVisibility(View.VISIBLE);
						ivFontBig.setVisibility(View.INVISIBLE);

					}
				});

				RelativeLayout fontBigRL = (RelativeLayout) activity
						.findViewById(R.id.rl_font_big);
				fontBigRL.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						settingsManager.setFont(FONT_SIZE.BIG);

						ivFontSmall.setVisibility(View.INVISIBLE);
						ivFontNormal.setVisibility(View.INVISIBLE);
						ivFontBig.setVisibility(View.VISIBLE);

					}
				});

				// All option pages share the one return_to_settings button, so each handler
				// rebinds it. Every binding leads to goBackToSettings.
				Button backToSettings = (Button) activity
						.findViewById(R.id.return_to_settings);

				backToSettings.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						goBackToSettings();

					}
				});
				// Every option page reports the same MENU_SERVICE_SETTINGS_ANY state, whichever
				// option is open.
				activity.changeView(CURRENT_VIEW.MENU_SERVICE_SETTINGS_ANY,
						false);
				vf.showNext();

			}

		});

		RelativeLayout searchRL = (RelativeLayout) activity
				.findViewById(R.id.rl_search);
		searchRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewFlipper vf = (ViewFlipper) activity
						.findViewById(R.id.vf_settings);
				vf.setInAnimation(v.getContext(), R.anim.slide_left);
				vf.setOutAnimation(v.getContext(), R.anim.push_left_out);

				optionTitle
						.setText(activity.getResources().getString(
								R.string.rl_tv_search_c));

				fontsL.setVisibility(View.GONE);
				searchL.setVisibility(View.VISIBLE);
				orientationL.setVisibility(View.GONE);
				recentSizeL.setVisibility(View.GONE);
				searchSizeL.setVisibility(View.GONE);

				final ImageView ivSearchBegin = (ImageView) activity
						.findViewById(R.id.iv_serach_c_begin);
				final ImageView ivSearchAny = (ImageView) activity
						.findViewById(R.id.iv_search_c_any);

				// Only two values are handled: match from the beginning or anywhere. Exactly one
				// of the two marks is shown.
				switch (settingsManager.getSearchOptions()) {
				case FROM_BEGINING:
					ivSearchBegin.setVisibility(View.VISIBLE);
					ivSearchAny.setVisibility(View.INVISIBLE);
					break;
				case ANY_PLACE:
					ivSearchBegin.setVisibility(View.INVISIBLE);
					ivSearchAny.setVisibility(View.VISIBLE);
					break;
				}

				RelativeLayout searchBeginRL = (RelativeLayout) activity
						.findViewById(R.id.rl_search_c_begin);
				searchBeginRL.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Store first, then swap the marks, as on the font page.
						settingsManager
								.setSearchOptions(SEARCH_IN_CONTENTS.FROM_BEGINING);

						ivSearchBegin.setVisibility(View.VISIBLE);
						ivSearchAny.setVisibility(View.INVISIBLE);

					}
				});

				RelativeLayout searchAnyRL = (RelativeLayout) activity
						.findViewById(R.id.rl_search_c_any);
				searchAnyRL.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						settingsManager
								.setSearchOptions(SEARCH_IN_CONTENTS.ANY_PLACE);
						ivSearchBegin.setVisibility(View.INVISIBLE);
						ivSearchAny.setVisibility(View.VISIBLE);

					}
				});

				Button backToSettings = (Button) activity
						.findViewById(R.id.return_to_settings);

				backToSettings.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						goBackToSettings();

					}
				});
				activity.changeView(CURRENT_VIEW.MENU_SERVICE_SETTINGS_ANY,
						false);
				vf.showNext();

			}
		});

		RelativeLayout orientationRL = (RelativeLayout) activity
				.findViewById(R.id.rl_orientation);
		orientationRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewFlipper vf = (ViewFlipper) activity
						.findViewById(R.id.vf_settings);
				vf.setInAnimation(v.getContext(), R.anim.slide_left);
				vf.setOutAnimation(v.getContext(), R.anim.push_left_out);

				optionTitle.setText(activity.getResources().getString(
						R.string.rl_tv_orientation));

				fontsL.setVisibility(View.GONE);
				searchL.setVisibility(View.GONE);
				orientationL.setVisibility(View.VISIBLE);
				recentSizeL.setVisibility(View.GONE);
				searchSizeL.setVisibility(View.GONE);

				// The box is set from the stored value before this opening attaches its listener.
				CheckBox tbOrientation = (CheckBox) activity
						.findViewById(R.id.checkBox);

				tbOrientation.setChecked(settingsManager.getAutoOrientation());

				tbOrientation
						.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {

								settingsManager.setAutoOrientation(isChecked);
								// Checked hands orientation to the sensor. Unchecked locks the
								// screen to whatever orientation it has at that moment, so the
								// lock depends on how the device is held when the box is cleared.
								if (isChecked) {
									enableRotation(activity);
								} else {
									disableRotation(activity);
								}

							}
						});

				Button backToSettings = (Button) activity
						.findViewById(R.id.return_to_settings);

				backToSettings.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						goBackToSettings();

					}
				});
				activity.changeView(CURRENT_VIEW.MENU_SERVICE_SETTINGS_ANY,
						false);
				vf.showNext();

			}
		});

		RelativeLayout recentSizeRL = (RelativeLayout) activity
				.findViewById(R.id.rl_recent_list_size);
		recentSizeRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewFlipper vf = (ViewFlipper) activity
						.findViewById(R.id.vf_settings);
				vf.setInAnimation(v.getContext(), R.anim.slide_left);
				vf.setOutAnimation(v.getContext(), R.anim.push_left_out);

				optionTitle.setText(activity.getResources().getString(
						R.string.rl_tv_recent));

				fontsL.setVisibility(View.GONE);
				searchL.setVisibility(View.GONE);
				orientationL.setVisibility(View.GONE);
				recentSizeL.setVisibility(View.VISIBLE);
				searchSizeL.setVisibility(View.GONE);

				final ImageView ivRecentFive = (ImageView) activity
						.findViewById(R.id.iv_recent_size_five);
				final ImageView ivRecentTen = (ImageView) activity
						.findViewById(R.id.iv_recent_size_ten);
				final ImageView ivRecentTwentyfive = (ImageView) activity
						.findViewById(R.id.iv_recent_size_twentyfive);

				// The stored size is matched only against 5, 10 and 25; any other number leaves
				// all three marks unchanged.
				switch (settingsManager.getRecentSize()) {
				case 5:
					ivRecentFive.setVisibility(View.VISIBLE);
					ivRecentTen.setVisibility(View.INVISIBLE);
					ivRecentTwentyfive.setVisibility(View.INVISIBLE);
					break;
				case 10:
					ivRecentFive.setVisibility(View.INVISIBLE);
					ivRecentTen.setVisibility(View.VISIBLE);
					ivRecentTwentyfive.setVisibility(View.INVISIBLE);
					break;
				case 25:
					ivRecentFive.setVisibility(View.INVISIBLE);
					ivRecentTen.setVisibility(View.INVISIBLE);
					ivRecentTwentyfive.setVisibility(View.VISIBLE);
					break;
				}

				RelativeLayout recentFiveRL = (RelativeLayout) activity
						.findViewById(R.id.rl_recent_five);
				recentFiveRL.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Each of the three rows stores its number and shows only its own mark.
						settingsManager.setRecentSize(5);

						ivRecentFive.setVisibility(View.VISIBLE);
						ivRecentTen.setVisibility(View.INVISIBLE);
						ivRecentTwentyfive.setVisibility(View.INVISIBLE);

					}
				});

				RelativeLayout recentTenRL = (RelativeLayout) activity
						.findViewById(R.id.rl_recent_ten);
				recentTenRL.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						settingsManager.setRecentSize(10);
						ivRecentFive.setVisibility(View.INVISIBLE);
						ivRecentTen.setVisibility(View.VISIBLE);
						ivRecentTwentyfive.setVisibility(View.INVISIBLE);

					}
				});

				RelativeLayout recentTwentyfiveRL = (RelativeLayout) activity
						.findViewById(R.id.rl_recent_twentyfive);
				recentTwentyfiveRL.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						settingsManager.setRecentSize(25);
						ivRecentFive.setVisibility(View.INVISIBLE);
						ivRecentTen.setVisibility(View.INVISIBLE);
						ivRecentTwentyfive.setVisibility(View.VISIBLE);

					}
				});

				Button backToSettings = (Button) activity
						.findViewById(R.id.return_to_settings);

				backToSettings.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						goBackToSettings();

					}
				});
				activity.changeView(CURRENT_VIEW.MENU_SERVICE_SETTINGS_ANY,
						false);
				vf.showNext();

			}
		});

		RelativeLayout searchSizeRL = (RelativeLayout) activity
				.findViewById(R.id.rl_search_list_size);
		searchSizeRL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewFlipper vf = (ViewFlipper) activity
						.findViewById(R.id.vf_settings);
				vf.setInAnimation(v.getContext(), R.anim.slide_left);
				vf.setOutAnimation(v.getContext(), R.anim.push_left_out);

				optionTitle.setText(activity.getResources().getString(
						R.string.rl_tv_search));

				fontsL.setVisibility(View.GONE);
				searchL.setVisibility(View.GONE);
				orientationL.setVisibility(View.GONE);
				recentSizeL.setVisibility(View.GONE);
				searchSizeL.setVisibility(View.VISIBLE);

				final ImageView ivSearchTen = (ImageView) activity
						.findViewById(R.id.iv_search_size_ten);
				final ImageView ivSearchTwentyfive = (ImageView) activity
						.findViewById(R.id.iv_search_size_twentyfive);
				final ImageView ivSearchFifty = (ImageView) activity
						.findViewById(R.id.iv_search_size_fifty);

				// The search list size is matched only against 10, 25 and 50; any other stored
				// number leaves the marks untouched.
				switch (settingsManager.getSearchListSize()) {
				case 10:
					ivSearchTen.setVisibility(View.VISIBLE);
					ivSearchTwentyfive.setVisibility(View.INVISIBLE);
					ivSearchFifty.setVisibility(View.INVISIBLE);
					break;
				case 25:
					ivSearchTen.setVisibility(View.INVISIBLE);
					ivSearchTwentyfive.setVisibility(View.VISIBLE);
					ivSearchFifty.setVisibility(View.INVISIBLE);
					break;
				case 50:
					ivSearchTen.setVisibility(View.INVISIBLE);
					ivSearchTwentyfive.setVisibility(View.INVISIBLE);
					ivSearchFifty.setVisibility(View.VISIBLE);
					break;
				}

				RelativeLayout searchTenRL = (RelativeLayout) activity
						.findViewById(R.id.rl_search_ten);
				searchTenRL.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Each row stores its size and then shows only its own mark.
						settingsManager.setSearchListSize(10);

						ivSearchTen.setVisibility(View.VISIBLE);
						ivSearchTwentyfive.setVisibility(View.INVISIBLE);
						ivSearchFifty.setVisibility(View.INVISIBLE);

					}
				});

				RelativeLayout searchTwentyfiveRL = (RelativeLayout) activity
						.findViewById(R.id.rl_search_twentyfive);
				searchTwentyfiveRL.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						settingsManager.setSearchListSize(25);
						ivSearchTen.setVisibility(View.INVISIBLE);
						ivSearchTwentyfive.setVisibility(View.VISIBLE);
						ivSearchFifty.setVisibility(View.INVISIBLE);

					}
				});

				RelativeLayout searchFiftyRL = (RelativeLayout) activity
						.findViewById(R.id.rl_search_fifty);
				searchFiftyRL.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						settingsManager.setSearchListSize(50);
						ivSearchTen.setVisibility(View.INVISIBLE);
						ivSearchTwentyfive.setVisibility(View.INVISIBLE);
						ivSearchFifty.setVisibility(View.VISIBLE);

					}
				});

				Button backToSettings = (Button) activity
						.findViewById(R.id.return_to_settings);

				backToSettings.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						goBackToSettings();

					}
				});
				activity.changeView(CURRENT_VIEW.MENU_SERVICE_SETTINGS_ANY,
						false);
				vf.showNext();

			}
		});

		RelativeLayout resetRL = (RelativeLayout) activity
				.findViewById(R.id.rl_settings_resset);
		resetRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Reset does not flip to an option page. It hides all five containers and asks the
				// activity to show the RESET_SETTINGS dialog, with null as the second argument.
				fontsL.setVisibility(View.GONE);
				searchL.setVisibility(View.GONE);
				orientationL.setVisibility(View.GONE);
				recentSizeL.setVisibility(View.GONE);
				searchSizeL.setVisibility(View.GONE);

				activity.showDialog(DIALOG_TYPE.RESET_SETTINGS, null);

			}
		});

		// Called last, after the new layout is in place and every listener is attached.
		super.onShow();
	}

	// Locks the screen to its current orientation.
	public static void disableRotation(final Activity activity) {
		// orientation is only portrait or landscape, while rotation is the display's turn from its
		// natural position. Together they give one of four locks, e.g. a phone held upside down
		// reports ROTATION_180 with portrait and gets reverse portrait.
		final int orientation = activity.getResources().getConfiguration().orientation;
		final int rotation = activity.getWindowManager().getDefaultDisplay()
				.getOrientation();

		final int SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		final int SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		// At or below FROYO the plain constants stand in for the reverse ones, so a 180 or 270
		// degree rotation there locks to the upright form of the same orientation.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			SCREEN_ORIENTATION_REVERSE_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			SCREEN_ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else {
			SCREEN_ORIENTATION_REVERSE_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			SCREEN_ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		}
		// SCREEN_ORIENTATION_REVERSE_LANDSCAPE is only in API level >= 9
		// SCREEN_ORIENTATION_REVERSE_PORTRAIT is only in API level >= 9
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
			// If orientation is neither portrait nor landscape, no request is made and the current
			// setting stays.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else if (rotation == Surface.ROTATION_180
				|| rotation == Surface.ROTATION_270) {
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				activity.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				activity.setRequestedOrientation(SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
		}
	}

	public static void enableRotation(final Activity activity) {
		// Hands orientation back to the sensor, which undoes a lock set by disableRotation.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Undoes the flip made by the settings row: the right-sliding animations replace the left ones
	 * set on the way in, the activity is told MENU_SERVICE, then the flipper steps back. The
	 * settings_back_btn listener calls it.
	 */
	public void goBackToService() {
		ViewFlipper vf = (ViewFlipper) activity.findViewById(R.id.vf_service);
		vf.setInAnimation(activity, R.anim.slide_right);
		vf.setOutAnimation(activity, R.anim.push_right_out);
		activity.changeView(CURRENT_VIEW.MENU_SERVICE, false);
		vf.showPrevious();
	}

	/**
	 * Same as goBackToService but for vf_settings: it reports MENU_SERVICE_SETTINGS and steps back
	 * from whichever option page is shown. Every option page's return button ends here.
	 */
	public void goBackToSettings() {
		ViewFlipper vf = (ViewFlipper) activity
				.findViewById(R.id.vf_settings);
		vf.setInAnimation(activity, R.anim.slide_right);
		vf.setOutAnimation(activity, R.anim.push_right_out);
		activity.changeView(CURRENT_VIEW.MENU_SERVICE_SETTINGS, false);
		vf.showPrevious();
	}

}
