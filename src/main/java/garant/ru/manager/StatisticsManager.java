/*
 * Collects app usage statistics as a list of pending packs, keeps them in SharedPreferences and
 * posts them to a registration service over HTTP. A lazily created singleton holds three things:
 * the current session pack, a representation pack that mirrors the last values reported, and the
 * list of unsent packs, which loadStoredPacks restores during init. startApp marks the manager
 * active, makes sure a session pack is at the end of the list and starts background tasks that
 * share a static ThreadControl. fillStartData writes into the session pack only the device fields
 * that differ from the representation pack. sendRequestInfoCycle and sendStopSignal post the
 * pending list, clear it on an ok reply and read back the install and session ids, while stopApp
 * pauses the shared control and queues the stop signal.
 */
package garant.ru.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import garant.ru.tasks.PrepareStatPacksTask;
import garant.ru.tasks.StatisticTask;
import garant.ru.tasks.StopSignalTask;
import garant.ru.utils.ThreadControl;
import garant.ru.utils.openUdid.OpenUDID_manager;
import garant.ru.web.HttpStatisticsClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.reznic.net.Utils;

public class StatisticsManager {
	private static final String TAG = StatisticsManager.class.getName();
	private static final String PREFS_NAME = "StatisticsPrefs";
	private static final String APP_INSTALL_ID = "AppInstallId";
	private static final String REPRESENTATION_PACK_NAME = "RepresentationPack";
	private static final String UNSENDED_PACKS_NAME = "UnsendedPacks";

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static StatisticsManager instance = null;
	/**
	 * Static, so at most one StatisticTask is created per process; startApp builds it only while
	 * this is null.
	 */
	private static StatisticTask statisticsTask = null;
	/**
	 * Shared by the background tasks; startApp resumes it and stopApp pauses it.
	 */
	private static ThreadControl tControl = new ThreadControl();

	private Context context = null;
	/**
	 * Also the last element of mUnsendedPacks once prepareSessionPack has run, so fields put here
	 * are sent with that list.
	 */
	private Map<String, Object> mCurrentSessionPack = new HashMap<>();
	/**
	 * Last reported value of each field; fillStartData compares against it so only changed fields
	 * go into a new session pack.
	 */
	private Map<String, Object> mRepresentationPack = new HashMap<>();
	/**
	 * Pending packs in send order: session packs and userData packs, persisted by storeStoredPacks
	 * after each change.
	 */
	private ArrayList<Map<String, Object>> mUnsendedPacks = new ArrayList<>();
	private String mAppInstallId = null;
	private String mSessionId = null;
	/**
	 * Guards startApp and stopApp, so repeated calls to either do nothing until the other has run.
	 */
	private boolean isActive = false;

	public static StatisticsManager getInstance() {
		if (instance == null) {
			Log.d(TAG, "CREATE NEW StatisticsManager");
			instance = new StatisticsManager();
		}
		return instance;
	}

	/**
	 * The context must be set before loadStoredPacks, which reads SharedPreferences through it;
	 * any failure is logged and the packs stay as they were.
	 */
	public void init(Context context) {
		Log.d(TAG, "init");
		try {
			this.context = context;
			loadStoredPacks();
		} catch (Exception e) {
			Utils.LOG.e(getClass(), e, e.getMessage());
		}
	}

	public ThreadControl getTreadControl() {
		return tControl;
	}

	public String getAppInstallId() {
		return mAppInstallId;
	}

	/**
	 * Reads the id persisted by an earlier successful reply, whereas getAppInstallId is only set
	 * once the server answers in this process; init must have supplied the context first.
	 */
	public String getUnverifyedAppInstallId() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				0);
		return settings.getString(APP_INSTALL_ID, null);
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void startApp() {
		try {
			// The flag is set before the tasks start, so a second startApp during startup is
			// ignored.
			if (isActive == false) {
				isActive = true;
				Log.d(TAG, "startApp start async StatisticsTask!");
				// Started before the tasks; fillStartData waits up to about one second for
				// OpenUDID_manager to become initialized.
				OpenUDID_manager.sync(context);
				prepareSessionPack();
				tControl.resume();
				(new PrepareStatPacksTask(this)).execute();
				if (statisticsTask == null) {
					Log.d(TAG, "startApp CREATE NEW StatisticsTask!");
					statisticsTask = new StatisticTask(this);
					statisticsTask.execute();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private ArrayList<Map<String, Object>> regDataToSend() {
		// Returns null when there is nothing worth sending: no packs at all, or only one pack that
		// is empty. For example, [{}] gives null, while [{}, {userData}] returns the list itself.
		return ((mUnsendedPacks.size() <= 1) && (mUnsendedPacks.isEmpty() || mUnsendedPacks
				.get(0).isEmpty())) ? null : mUnsendedPacks;
	}

	private void regDataCompletelySended() {
		// The pending list is emptied and the empty state persisted; a fresh session pack is then
		// appended so later fields have somewhere to go.
		mUnsendedPacks.clear();
		storeStoredPacks();
		prepareSessionPack();
	}

	private void prepareSessionPack() {
		try {
			// A new map is appended only when the list is empty or its last pack already holds
			// data, so repeated calls do not stack empty packs.
			if (mUnsendedPacks.isEmpty()
					|| !mUnsendedPacks.get(mUnsendedPacks.size() - 1).isEmpty()) {

				Log.d(TAG,
						"Allocate new map for current session pack and appen to unsended:<"
								+ mUnsendedPacks + ">");
				mCurrentSessionPack = new HashMap<String, Object>();
				mUnsendedPacks.add(mCurrentSessionPack);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return false if the server asked to stop or requires a new version,
	 *         true otherwise
	 */
	public boolean sendRequestInfoCycle() {
		JSONObject responce;
		synchronized (this) {
			// The returned list is mUnsendedPacks itself, not a copy, so clearing it below also
			// empties the pending packs.
			ArrayList<Map<String, Object>> regDataToSend = regDataToSend();
			if (regDataToSend == null) {
				return true;
			}

			Log.d(TAG, "Try to send reg data");
			boolean reTry;
			do {
				reTry = false;
				HttpStatisticsClient httpClient = new HttpStatisticsClient(
						context, "GAppRegistrationService");
				responce = httpClient.sendSyncRequest(regDataToSend);
				// With no response the pending packs are kept for a later cycle and the call still
				// reports success.
				if (responce == null) {
					return true;
				}
				try {
					if (responce.has("ok")
							&& Boolean.parseBoolean(responce.getString("ok"))) {
						Log.d(TAG,
								"Responce code ok:" + responce.getString("ok"));
						regDataCompletelySended();
						// Inside a do-while this jumps to the reTry test; reTry is still false, so
						// the loop ends and the reply is read for ids below.
						continue;
					}

					if (responce.has("resend")
							&& Boolean.parseBoolean(responce
									.getString("resend"))) {
						Log.d(TAG, "Receive RESEND responce:"
								+ responce.getString("resend"));
						// On resend the pending list is replaced by the single representation pack
						// and posted again in the next pass.
						regDataToSend.clear();
						regDataToSend.add(mRepresentationPack);
						reTry = true;
					}

					if (responce.has("stop")
							&& Boolean.parseBoolean(responce.getString("stop"))) {
						Log.d(TAG,
								"Receive STOP responce:"
										+ responce.getString("stop"));
						return false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} while (reTry);
		}

		// Here responce is never null, because every null reply returned above. A reply whose ok
		// is false and that asks for no resend or stop also ends up here.
		try {
			if (responce.has("newVersionRequired")
					&& Boolean.parseBoolean(responce
							.getString("newVersionRequired"))) {
				Log.d(TAG, "Receive NEW_VERSION_REQUARED responce:"
						+ responce.getString("newVersionRequired"));
				return false;
			}

			// getString throws if "appInst" is absent; the catch then leaves mAppInstallId and
			// mSessionId unchanged.
			mAppInstallId = responce.getString("appInst");
			if (mAppInstallId != null) {
				mSessionId = responce.getString("session");
				// Store app install id
				SharedPreferences settings = context
						.getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(APP_INSTALL_ID, mAppInstallId);
				editor.commit();
			}
			Log.d(TAG, "AppInstId: " + mAppInstallId + " sessionID "
					+ mSessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return true;
	}

	public void sendStopSignal() {
		try {
			synchronized (this) {

				Log.d("stopApp", "stopApp try to get current time");
				// The end time is stamped and stored before any network call, so the closed
				// session survives in preferences even if the send fails.
				long stopTime = getGetTimeSimceReferenceDateMac();

				Log.d("stopApp",
						"stopApp try to set END current time to mCurrentSessionPack");
				mCurrentSessionPack.put("end", stopTime);
				if (mSessionId != null) {
					// A non-numeric session id throws here. The outer catch then skips the store,
					// the send and the reset of mSessionId.
					long session = Long.parseLong(mSessionId, 10);
					mCurrentSessionPack.put("session", session);
				}
				Log.d("stopApp", "stopApp storeStoredPacks");
				storeStoredPacks();

				Log.d("stopApp", "stopApp try send request");
				// The pending list is sent only once the server has issued both ids; otherwise it
				// stays stored for the next sendRequestInfoCycle.
				if (mAppInstallId != null && mSessionId != null) {
					HttpStatisticsClient httpClient = new HttpStatisticsClient(
							context, "GAppRegistrationService");
					JSONObject responce = httpClient
							.sendSyncRequest(regDataToSend());
					if (responce != null) {
						try {
							if (responce.has("ok")
									&& Boolean.parseBoolean(responce
											.getString("ok"))) {
								Log.d(TAG,
										"Responce code ok:"
												+ responce.getString("ok"));
								regDataCompletelySended();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Cleared even when the send failed, so the next registration reply supplies a new
				// session.
				mSessionId = null;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void stopApp() {
		Log.d(TAG, "stopApp");
		try {
			// Pausing the shared control comes before the stop task is queued, so the background
			// tasks stop their work while the final send runs.
			if (isActive == true) {
				tControl.pause();
				isActive = false;
				(new StopSignalTask(this)).execute();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void StopRegInfoTask() {
		Log.d(TAG, "Try to stop statistics task");
		statisticsTask.cancel(true);
	}

	/**
	 * Pads to 32 characters and splits into groups of 8-4-4-4-12. For example, "abc" becomes 29
	 * zeros plus "abc", giving 00000000-0000-0000-0000-000000000abc. Input longer than 32 is not
	 * padded, and characters after the 32nd are dropped by the last substring.
	 */
	public String getFormatedUdid(String udid) {
		if (udid == null) {
			return null;
		}

		// Left-pad with zeros to 32 chars, then format as 8-4-4-4-12
		StringBuilder sb = new StringBuilder();
		int appendLen = 32 - Math.min(32, udid.length());
		char[] array = new char[appendLen];
		Arrays.fill(array, '0');
		sb.insert(0, new String(array));

		sb.append(udid);
		udid = sb.toString();
		sb.setLength(0);
		if (udid.length() < 32) {
			return udid;
		}

		sb.append(udid.substring(0, 8));
		sb.append("-");
		sb.append(udid.substring(8, 12));
		sb.append("-");
		sb.append(udid.substring(12, 16));
		sb.append("-");
		sb.append(udid.substring(16, 20));
		sb.append("-");
		sb.append(udid.substring(20, 32));
		return sb.toString();
	}

	/**
	 * Each call appends its own userData pack after the session pack; the params list is wrapped
	 * in an outer array under "alertWithId:response".
	 */
	public void putUserDataToSend(String key, ArrayList<String> params) {
		synchronized (this) {
			JSONArray jParamsList = new JSONArray();
			JSONArray jParams = new JSONArray(params);
			JSONObject alertData = new JSONObject();
			try {
				jParamsList.put(jParams);
				alertData.put("alertWithId:response", jParamsList);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Map<String, Object> userData = new HashMap<String, Object>();
			userData.put("userData", alertData);
			mUnsendedPacks.add(userData);
			storeStoredPacks();
		}
	}

	public Map<String, Object> fillStartData() {
		synchronized (this) {
			if (context == null) {
				return null;
			}

			// An empty representation pack (a first run, or cleared preferences) marks this
			// session pack as carrying the full field set.
			if (mRepresentationPack.isEmpty()) {
				mCurrentSessionPack.put("full", true);
			}

			long time = getGetTimeSimceReferenceDateMac();
			mCurrentSessionPack.put("start", time);

			/** Some app data **/
			String packageName = context.getApplicationContext()
					.getPackageName();
			// This change check is repeated for every field: a value goes into the session pack
			// only when it is missing from the representation pack or differs from it. appVer and
			// osVer are compared as strings, matching how they were stored.
			if (!mRepresentationPack.containsKey("bundleId")
					|| !mRepresentationPack.get("bundleId")
							.equals(packageName)) {
				mCurrentSessionPack.put("bundleId", packageName);
			}

			try {
				PackageInfo pinfo = context.getApplicationContext()
						.getPackageManager().getPackageInfo(packageName, 0);
				int versionCode = pinfo.versionCode;
				if (!mRepresentationPack.containsKey("appVer")
						|| !mRepresentationPack.get("appVer").equals(
								Integer.toString(versionCode))) {
					mCurrentSessionPack.put("appVer",
							Integer.toString(versionCode));
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			String manufacturer = android.os.Build.MANUFACTURER;
			String model = android.os.Build.MODEL;
			String devModel = manufacturer + " " + model;
			if (!mRepresentationPack.containsKey("devModel")
					|| !mRepresentationPack.get("devModel").equals(devModel)) {
				mCurrentSessionPack.put("devModel", devModel);
			}

			String devName = "not available";
			if (!mRepresentationPack.containsKey("devName")
					|| !mRepresentationPack.get("devName").equals(devName)) {

				mCurrentSessionPack.put("devName", devName);
			}

			String osVer = Integer.toString(Build.VERSION.SDK_INT);
			if (osVer != null
					&& (!mRepresentationPack.containsKey("osVer") || !mRepresentationPack
							.get("osVer").equals(osVer))) {
				mCurrentSessionPack.put("osVer", osVer);
			}

			String osType = "Android";
			if (osType != null
					&& (!mRepresentationPack.containsKey("osType") || !mRepresentationPack
							.get("osType").equals(osType))) {

				mCurrentSessionPack.put("osType", osType);
			}

			TimeZone tz = TimeZone.getDefault();
			String timeZone = tz.getID();
			if (timeZone != null
					&& (!mRepresentationPack.containsKey("tz") || !mRepresentationPack
							.get("tz").equals(timeZone))) {
				mCurrentSessionPack.put("tz", timeZone);
			}

			String displayedLanguage = Locale.getDefault().getDisplayLanguage();
			if (displayedLanguage != null
					&& (!mRepresentationPack.containsKey("lang") || !mRepresentationPack
							.get("lang").equals(displayedLanguage))) {
				mCurrentSessionPack.put("lang", displayedLanguage);
			}

			// Polls at most 10 times at 100 ms each, so roughly one second, before falling back to
			// ANDROID_ID.
			int count = 10;
			while (!OpenUDID_manager.isInitialized() && (count-- > 0)) {
				Log.d(TAG, "Wait for OpenUDID_manager initialization..");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			String vndId;
			if (OpenUDID_manager.isInitialized()) {
				vndId = getFormatedUdid(OpenUDID_manager.getOpenUDID());
				Log.d(TAG, "OpenUDID_manager was successfully initialized: UDID" + vndId);
			} else {
				vndId = getFormatedUdid(Settings.Secure.getString(context
						.getContentResolver(), Settings.Secure.ANDROID_ID));
				Log.d(TAG, "OpenUDID_manager wasn't initialized: ANDROID_ID"
						+ vndId);
			}

			if (vndId != null
					&& (!mRepresentationPack.containsKey("vnd") || !mRepresentationPack
							.get("vnd").equals(vndId))) {
				mCurrentSessionPack.put("vnd", vndId);
			}

			// Both vnd and oudid carry the same formatted value.
			String openUdid = vndId;
			if (openUdid != null
					&& (!mRepresentationPack.containsKey("oudid") || !mRepresentationPack
							.get("oudid").equals(openUdid))) {
				mCurrentSessionPack.put("oudid", openUdid);
			}

			// Copy current data
			mRepresentationPack.putAll(mCurrentSessionPack);
			storeStoredPacks();
		}
		// Returned outside the lock, so the caller gets the live map that later puts still modify.
		return mCurrentSessionPack;
	}

	// Store representation data and unsended packs
	public void storeStoredPacks() {
		try {
			JSONObject jsonRepresentationPack = new JSONObject(
					mRepresentationPack);
			String serializedJsonRepresentationPack = jsonRepresentationPack
					.toString();

			Iterator<Map<String, Object>> iter = mUnsendedPacks.iterator();
			StringBuilder stringBuilder = new StringBuilder();
			// Packs are joined with '|'; a '|' inside a pack is written as its JSON escape \u007c.
			// An empty pack becomes "{}" and so survives the round trip through loadStoredPacks.
			while (iter.hasNext()) {
				// Each map is serialized through org.json, so the values must be types JSONObject
				// can represent.
				JSONObject jsonUnsendedPack = new JSONObject(iter.next());
				String serializedJsonUnsendedPack = jsonUnsendedPack.toString().replace("|", "\\u007c");
				stringBuilder
						.append(serializedJsonUnsendedPack)
						.append(iter.hasNext() ? "|"
								: "");
			}
			String unsendedPaksSerialized = stringBuilder.toString();

			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();

			Log.d(TAG, "Try to store REPRESENTATION_PACK:<"
					+ serializedJsonRepresentationPack + ">");
			editor.putString(REPRESENTATION_PACK_NAME,
					serializedJsonRepresentationPack);

			Log.d(TAG, "Try to store UNSENDED_PACKS_NAME:<"
					+ unsendedPaksSerialized + ">");
			editor.putString(UNSENDED_PACKS_NAME, unsendedPaksSerialized);

			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Load all stored data
	public void loadStoredPacks() {
		try {
			SharedPreferences settings = context.getSharedPreferences(
					PREFS_NAME, 0);
			String serializedJsonRepresentationPack = settings.getString(
					REPRESENTATION_PACK_NAME, null);
			Log.d(TAG, "Try to restore REPRESENTATION_PACK:<"
					+ serializedJsonRepresentationPack + ">");
			// Clearing first means that missing or unreadable preferences leave the map empty, not
			// stale.
			mRepresentationPack.clear();
			if (serializedJsonRepresentationPack != null) {
				JSONObject jsonObject = new JSONObject(
						serializedJsonRepresentationPack);
				Iterator<String> keys = jsonObject.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					mRepresentationPack.put(key, jsonObject.get(key));
				}
			}

			String unsendedPaksJsonSerialized = settings.getString(
					UNSENDED_PACKS_NAME, null);
			Log.d(TAG, "Try to restore UNSENDED_PACKS:<"
					+ unsendedPaksJsonSerialized + ">");
			mUnsendedPacks.clear();
			if (unsendedPaksJsonSerialized != null) {
				// The split pairs with the joining in storeStoredPacks; the escaped pipes are
				// turned back into '|' when JSONObject parses each piece.
				String[] unsendedPacksList = unsendedPaksJsonSerialized
						.split("\\|");

				for (String unsendedpack : unsendedPacksList) {
					// An empty stored string splits into one zero-length piece, which is skipped,
					// so the list stays empty.
					if (unsendedpack.length() > 0) {
						JSONObject jsonObject = new JSONObject(unsendedpack);
						Iterator<String> keys = jsonObject.keys();
						Map<String, Object> currentUnsendedPack = new HashMap<String, Object>();
						while (keys.hasNext()) {
							String key = keys.next();
							// Values come back as the types org.json parses them into, for example
							// nested JSONObject or number types, which need not match the types
							// originally put.
							currentUnsendedPack.put(key, jsonObject.get(key));
						}
						mUnsendedPacks.add(currentUnsendedPack);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns whole seconds between now and a fixed GMT reference instant; dividing by 1000.0 and
	 * casting truncates toward zero.
	 */
	public long getGetTimeSimceReferenceDateMac() {
		GregorianCalendar referenceDate = new GregorianCalendar(
				TimeZone.getTimeZone("GMT"));
		long currentTime = referenceDate.getTimeInMillis();
		// Calendar months count from zero, so 1 - 1 selects the first month. Setting the fields
		// leaves the milliseconds of the current time in place, and the truncating division
		// absorbs them.
		referenceDate.set(2001, 1 - 1, 1, 0, 0, 0);
		long referenceTime = referenceDate.getTimeInMillis();
		long time = (long) ((currentTime - referenceTime) / 1000.0);
		return time;
	}
}
