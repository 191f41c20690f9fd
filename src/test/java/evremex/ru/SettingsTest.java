/*
 * Opens the settings page under the service menu and checks each option. A chosen entry shows its
 * check image, a click stores the choice in activity.prefs, and the stored font size reaches the
 * document HTML. Reset asks in a dialog, then restores the defaults. The service links, rating and
 * sharing start intents. back sends a back key through onKeyDown, so tests move between pages as a
 * user does.
 */
package evremex.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import garant.ru.GarantActivity;
import garant.ru.manager.SettingsManager;
import garant.ru.view.DocumentView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {
	private GarantActivity activity;

	@Before
	public void openSettings() {
		activity = start(GarantActivity.class);
		// Settings are reached through the service menu; each click idles so the next page exists
		// before the next findViewById.
		click(R.id.service_btn);
		click(R.id.rl_settings);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void back() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private boolean marked(int id) {
		// An option counts as chosen when its check image is VISIBLE; an id absent from the
		// current page makes findViewById return null and this line throw.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void fontSizeIsShownStoredAndUsedInTheDocument() throws Exception {
		click(R.id.rl_fonts);
		// The normal font size is marked before any change.
		assertTrue(marked(R.id.iv_fonts_normal));
		click(R.id.rl_font_big);
		assertTrue(marked(R.id.iv_fonts_big));
		assertFalse(marked(R.id.iv_fonts_normal));
		assertEquals(SettingsManager.FONT_SIZE.BIG, activity.prefs.getFontSize());
		// Two backs leave the fonts page and settings; then the first book is opened from the
		// books menu.
		back();
		back();
		click(R.id.books_btn);
		click(R.id.image1);
		DocumentView view = (DocumentView) activity.findViewById(R.id.doc_view);
		// The BIG setting must appear as 18px in the page style.
		assertTrue(page(view).contains("font-size:18px"));
	}

	@Test
	public void listSizesSearchModeAndOrientationAreStored() {
		click(R.id.rl_recent_list_size);
		// Defaults checked along the way: five recents, twenty-five search results, search from
		// the beginning, auto orientation on.
		assertTrue(marked(R.id.iv_recent_size_five));
		click(R.id.rl_recent_ten);
		assertEquals(10, activity.prefs.getRecentSize());
		back();
		click(R.id.rl_search_list_size);
		assertTrue(marked(R.id.iv_search_size_twentyfive));
		click(R.id.rl_search_fifty);
		assertEquals(50, activity.prefs.getSearchListSize());
		back();
		click(R.id.rl_search);
		assertTrue(marked(R.id.iv_serach_c_begin));
		click(R.id.rl_search_c_any);
		assertEquals(SettingsManager.SEARCH_IN_CONTENTS.ANY_PLACE, activity.prefs.getSearchOptions());
		back();
		click(R.id.rl_orientation);
		CheckBox auto = (CheckBox) activity.findViewById(R.id.checkBox);
		assertTrue(auto.isChecked());
		// Unchecking auto orientation stores false and locks the activity to portrait.
		auto.performClick();
		idle();
		assertFalse(activity.prefs.getAutoOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	@Test
	public void resetAsksThenRestoresDefaults() {
		// Non-default values are set straight on prefs so the reset has something to undo.
		activity.prefs.setRecentSize(25);
		activity.prefs.setFont(SettingsManager.FONT_SIZE.SMALL);
		click(R.id.rl_settings_resset);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.reset_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(5, activity.prefs.getRecentSize());
		assertEquals(SettingsManager.FONT_SIZE.NORMAL, activity.prefs.getFontSize());
		// Reset turns auto orientation back on, so the requested orientation returns to sensor.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
	}

	@Test
	public void linksRateAndShareStartTheirIntents() {
		// One back returns to the service menu, where the links and buttons live.
		back();
		click(R.id.rl_site);
		assertEquals(activity.getString(R.string.service_site), shadowOf(activity).getNextStartedActivity().getDataString());
		click(R.id.rl_twitter);
		assertEquals(activity.getString(R.string.twitter_link), shadowOf(activity).getNextStartedActivity().getDataString());
		click(R.id.rl_facebook);
		assertEquals(activity.getString(R.string.facebook_link), shadowOf(activity).getNextStartedActivity().getDataString());
		click(R.id.put_mark_btn);
		assertEquals("market://details?id=evremex.ru", shadowOf(activity).getNextStartedActivity().getDataString());
		click(R.id.share_btn);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void rateWithoutAStoreAppShowsAToast() {
		back();
		// checkActivities(true) makes starting an intent fail when no activity matches it, as on a
		// device without a store app; the click must then show a toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(R.id.put_mark_btn);
		assertEquals("No way to rate", ShadowToast.getTextOfLatestToast());
	}
}
