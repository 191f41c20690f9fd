/*
 * Runs StatisticsManager against a GAppRegistrationService built on port 443 with a PKCS12
 * keystore. The tests cover install registration, session start and end packs, keeping packs while
 * the service is stopped, packs containing a bar surviving a second init, and the reachability
 * probe closing its socket. await polls a condition every 100 ms, up to 300 times or about 30 s,
 * then asserts it.
 */
package evremex.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import garant.ru.manager.StatisticsManager;
import garant.ru.web.GAppRegistrationService;
import garant.ru.web.HttpStatisticsClient;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** StatisticsManager against the stand-in statistics service on this machine (stats.example). */
public class StatisticsTest extends AppTestBase {

	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300 && !condition.call(); i++)
			Thread.sleep(100);
		// This last call also catches a condition that turned true during the final sleep.
		assertTrue(condition.call());
	}

	private static boolean received(GAppRegistrationService service, String key) {
		for (JSONObject pack : service.packs())
			if (pack.has(key))
				return true;
		return false;
	}

	@Test
	public void registersInstallAndSessionsAndKeepsPacksWhileDown() throws Exception {
		// AsyncTasks run on a real thread pool, so network work goes on while the test thread
		// sleeps in await.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		Context context = RuntimeEnvironment.getApplication();
		GAppRegistrationService service = new GAppRegistrationService(443, "target/stats.p12", "changeit");
		final StatisticsManager statistics = StatisticsManager.getInstance();
		try {
			statistics.init(context);
			statistics.startApp();
			// A non-null install id shows the registration reply was handled; both the start and
			// full packs must have reached the service by then.
			await(() -> statistics.getAppInstallId() != null);
			assertTrue(received(service, "start") && received(service, "full"));
			assertEquals("inst-1", context.getSharedPreferences("StatisticsPrefs", 0).getString("AppInstallId", null));
			// The first session gets id "1".
			assertEquals("1", statistics.getSessionId());

			statistics.stopApp();
			await(() -> received(service, "end"));
		} finally {
			service.stop();
		}
		// The service was stopped in finally, so this session's packs cannot be delivered; after 6
		// s and stopApp, its start pack must be kept in UnsendedPacks.
		statistics.startApp();
		Thread.sleep(6000);
		statistics.stopApp();
		await(() -> context.getSharedPreferences("StatisticsPrefs", 0).getString("UnsendedPacks", "").contains("start"));
	}

	@Test
	public void queuedPackWithABarSurvivesARestart() {
		Context context = RuntimeEnvironment.getApplication();
		StatisticsManager statistics = StatisticsManager.getInstance();
		statistics.init(context);
		// Two alert packs are queued, one holding "да|нет"; after a second init and
		// storeStoredPacks, both values must be in UnsendedPacks.
		statistics.putUserDataToSend("alert", new ArrayList<String>(Arrays.asList("да|нет")));
		statistics.putUserDataToSend("alert", new ArrayList<String>(Arrays.asList("позже")));
		statistics.init(context);
		statistics.storeStoredPacks();
		String stored = context.getSharedPreferences("StatisticsPrefs", 0).getString("UnsendedPacks", "");
		assertTrue(stored, stored.contains("нет") && stored.contains("позже"));
	}

	@Test
	public void reachabilityProbeClosesItsConnection() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			// Port 0 asks the system for a free port; after the probe reports true, a read of -1
			// on the accepted socket shows the probe closed its side without sending bytes.
			assertTrue(HttpStatisticsClient.getHostAvailability("localhost", server.getLocalPort()));
			Socket probe = server.accept();
			probe.setSoTimeout(3000);
			assertEquals(-1, probe.getInputStream().read());
		}
	}
}
