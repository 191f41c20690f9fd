/*
 * Covers launch and the first screens: the database copy showing all three book covers, a message
 * when storage is not mounted, and a covers area shorter than one cell. It also covers recycled
 * cells in the grid and list adapters, remeasuring the screen on rotation, and limits on database
 * loads. Each test starts its own activity; controller from the base class is used to push a
 * configuration change.
 */
package evremex.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import garant.ru.GarantActivity;
import garant.ru.adapter.BooksAdapter;
import garant.ru.manager.DBManager;
import garant.ru.object.CoverObject;
import garant.ru.utils.Params;

import evremex.ru.object.DpiCoverObject;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

	@Test
	public void copiesDatabaseAndShowsEveryBookCover() {
		EvreMexActivity activity = start(EvreMexActivity.class);
		List<String> shown = screen(activity);
		assertTrue(shown.toString(), shown.contains("Гражданский кодекс"));
		assertTrue(shown.toString(), shown.contains("Налоговый кодекс"));
		assertTrue(shown.toString(), shown.contains("Трудовой кодекс"));
	}

	@Test
	public void withoutAMountedCardSaysSo() {
		// The storage state is set before start so the launch sees it as removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		EvreMexActivity activity = start(EvreMexActivity.class);
		assertEquals(activity.getString(R.string.no_sd_card), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The timeout bounds a launch on a 480 by 200 dp screen, where the covers area is smaller than
	 * one cell.
	 */
	@Test(timeout = 60000)
	@Config(qualifiers = "w480dp-h200dp")
	public void coversAreaSmallerThanOneCellStillShowsTheCovers() {
		EvreMexActivity activity = start(EvreMexActivity.class);
		assertTrue(screen(activity).toString(), screen(activity).contains("Налоговый кодекс"));
	}

	@Test
	public void recycledCoverCellShowsAndOpensTheBookOfItsPosition() {
		EvreMexActivity activity = start(EvreMexActivity.class);
		GridView grid = (GridView) activity.findViewById(R.id.gridview);
		DpiCoverObject second = (DpiCoverObject) grid.getAdapter().getItem(1);
		// Position 1 is bound into the view made for position 0, so a stale title or click target
		// left from the first book fails the assertions.
		View cell = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
		assertEquals(second.doc.title, texts(cell).get(0));
		tap(cell, second.doc.title);
		// The tap must put the second book's rowID first in contentViewHistory.
		assertEquals(Long.valueOf(second.doc.rowID), EvreMexActivity.contentViewHistory.getAll().get(0));
	}

	@Test
	public void recycledBookRowHidesCoversStillLoading() {
		GarantActivity activity = start(GarantActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.booksListView);
		BooksAdapter adapter = (BooksAdapter) list.getAdapter();
		View row = list.getChildAt(0);
		CoverObject shown = adapter.getItem(0);
		// A cover with the three documents in reverse order is inserted ahead of the shown one, so
		// rebinding row 0 must show the progress bar and hide all three images while they load.
		adapter.insert(new CoverObject(shown.doc3, shown.doc2, shown.doc1), 0);
		adapter.getView(0, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.progress1).getVisibility());
		for (int image : new int[] {R.id.image1, R.id.image2, R.id.image3})
			assertNotEquals(View.VISIBLE, row.findViewById(image).getVisibility());
	}

	@Test
	public void rotationMeasuresTheScreenAgain() {
		start(GarantActivity.class);
		int portrait = Params.screenW;
		// "+land" adds the landscape qualifier; after configurationChange, Params.screenW must
		// equal the new display width and exceed the portrait one.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels, Params.screenW);
		assertTrue(Params.screenW > portrait);
	}

	@Test
	public void limitedLoadsOfChildrenAndVisibleBooksStopAtTheLimit() {
		start(EvreMexActivity.class);
		// The second argument caps both loads at 2 results.
		assertEquals(2, DBManager.getInstance().loadChildByParent(4294967296L, 2).size());
		assertEquals(2, DBManager.getInstance().loadVisibleRootDoc(0, 2).size());
	}
}
