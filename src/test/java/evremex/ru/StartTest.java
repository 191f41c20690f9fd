package evremex.ru;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void copiesDatabaseAndShowsEveryBookCover() {
		EvreMexActivity activity = start(EvreMexActivity.class);
		List<String> shown = screen(activity);
		assertTrue(shown.toString(), shown.contains("Гражданский кодекс"));
		assertTrue(shown.toString(), shown.contains("Налоговый кодекс"));
		assertTrue(shown.toString(), shown.contains("Трудовой кодекс"));
	}
}
