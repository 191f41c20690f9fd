/*
 * Checks the timed prompts of the library activity: session counting in SessionPrefs, a
 * free-access alert, a banner area left hidden, and a rating dialog whose result depends on the
 * number of stars. launches seeds FiveStarsDialogPrefs so the next start counts as launch six, and
 * idleFor moves the clock far enough for each prompt to appear.
 */
package evremex.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import garant.ru.GarantActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PromptTest extends AppTestBase {

	private static int sessions() {
		// The -1 default means no session was ever stored, so reading 1 proves the first start
		// recorded one.
		return RuntimeEnvironment.getApplication().getSharedPreferences("SessionPrefs", 0).getInt("SESSION_NUM", -1);
	}

	private static void launches(int count) {
		// clear runs first, so RATED and any other earlier state are dropped and only LAUNCHES
		// carries over; commit writes before start reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("FiveStarsDialogPrefs", Context.MODE_PRIVATE).edit().clear().putInt("LAUNCHES", count).commit();
	}

	@Test
	public void firstSessionIsCountedAndOffersFreeAccessUntilFollowed() {
		GarantActivity activity = start(GarantActivity.class);
		assertEquals(1, sessions());
		// 61 s of clock time must be enough for the free-access alert to become the latest dialog.
		idleFor(61000);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.free_access_title), shadowOf(alert).getTitle().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(activity.getString(R.string.free_access_url), shadowOf(activity).getNextStartedActivity().getDataString());
		// A new FreeAccessAlert also reports false, so following the link is not remembered only
		// on the alert that was shown.
		assertFalse(new garant.ru.utils.FreeAccessAlert(activity).needToShow());
	}

	@Test
	public void bannerCampaignIsOverAndShowsNothing() {
		GarantActivity activity = start(GarantActivity.class);
		idleFor(16000);
		assertEquals(View.GONE, activity.findViewById(R.id.adv).getVisibility());
	}

	private AlertDialog rateDialogOnSixthLaunch() {
		launches(5);
		start(GarantActivity.class);
		// 121 s of clock time must be enough for the rating dialog to appear.
		idleFor(121000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void rate(AlertDialog dialog, int stars) {
		// The rating bar is read as child 1 of the dialog's view.
		ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
		((RatingBar) layout.getChildAt(1)).setRating(stars);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void manyStarsLeadToTheStoreAndEndTheAsking() {
		AlertDialog dialog = rateDialogOnSixthLaunch();
		assertEquals(GarantActivity.instance.getString(R.string.rate_title), shadowOf(dialog).getTitle().toString());
		rate(dialog, 5);
		assertEquals("market://details?id=evremex.ru", shadowOf(GarantActivity.instance).getNextStartedActivity().getDataString());
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("FiveStarsDialogPrefs", 0).getBoolean("RATED", false));
	}

	@Test
	public void fewStarsWriteToSupportAndLaterAsksAgainLater() {
		AlertDialog dialog = rateDialogOnSixthLaunch();
		rate(dialog, 2);
		// Two stars open a mail intent, not the store; the next call reseeds LAUNCHES to 5, so a
		// second dialog appears.
		assertEquals("mailto:mobile@company.example", shadowOf(GarantActivity.instance).getNextStartedActivity().getDataString());

		dialog = rateDialogOnSixthLaunch();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative button sets LAUNCHES back to 0, so counting starts over rather than ending.
		assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("FiveStarsDialogPrefs", 0).getInt("LAUNCHES", -1));
	}
}
