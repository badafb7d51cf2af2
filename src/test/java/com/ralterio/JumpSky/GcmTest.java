/*
 * Checks Gcm's registration against a local GameServer. startGCM finishes on other threads: it
 * posts the new ID to the server and caches it in Util's preferences with the app version and an
 * expiry time. cachedIdOtherThan polls that cache, so each test waits on a change of the cached
 * ID, not on the threads. The tests expect a new registration when nothing is cached, the cache
 * has expired or the app version differs, and an empty cache when the server does not answer 200.
 */
package com.ralterio.JumpSky;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
	/**
	 * One day is 86,400,000 ms; the expiry is expected more than 13 days ahead.
	 */
	private static final long DAY_MS = 24L * 3600 * 1000;

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = Util.getPreferences(context);
	private GameServer server;

	@Before
	public void startServer() throws Exception {
		// A new server per test starts with an empty ids list on free ports.
		server = new GameServer(0, 0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Waits up to three seconds for the registration threads to cache an ID other than the given one. */
	private String cachedIdOtherThan(String id) throws InterruptedException {
		// 60 tries at 50 ms make the three seconds. On a timeout the unchanged value is returned,
		// and the caller's assertion then fails.
		for (int i = 0; i < 60 && id.equals(prefs.getString(Gcm.PROPERTY_REG_ID, "")); i++)
			Thread.sleep(50);
		return prefs.getString(Gcm.PROPERTY_REG_ID, "");
	}

	@Test
	public void startGcmPostsANewIdOnceAndCachesIt() throws Exception {
		new Gcm().startGCM(context, server.httpUrl());
		String id = cachedIdOtherThan("");
		assertFalse(id.isEmpty());
		assertEquals(asList(id), server.ids);
		assertEquals(Util.getAppVersion(context), prefs.getInt("appVersion", 0));
		assertTrue(prefs.getLong("onServerExpirationTimeMs", 0) > System.currentTimeMillis() + 13 * DAY_MS);

		new Gcm().startGCM(context, server.httpUrl());
		// With a valid cache the second call must neither change the ID nor post again.
		assertEquals(id, cachedIdOtherThan(id));
		assertEquals(asList(id), server.ids);
	}

	@Test
	public void anExpiredOrOtherVersionCacheRegistersAgain() throws Exception {
		new Gcm().startGCM(context, server.httpUrl());
		String first = cachedIdOtherThan("");
		// An expiry one millisecond in the past counts as expired.
		prefs.edit().putLong("onServerExpirationTimeMs", System.currentTimeMillis() - 1).commit();
		new Gcm().startGCM(context, server.httpUrl());
		String second = cachedIdOtherThan(first);
		assertNotEquals(first, second);

		prefs.edit().putInt("appVersion", Util.getAppVersion(context) + 1).commit();
		new Gcm().startGCM(context, server.httpUrl());
		assertEquals(asList(first, second, cachedIdOtherThan(second)), server.ids);
	}

	@Test
	public void theIdIsCachedOnlyWhenTheServerAnswers200() throws Exception {
		// Runs once over HTTP and once over HTTPS; clearing the preferences makes each round start
		// with nothing cached.
		for (String url : asList(server.httpUrl(), server.httpsUrl())) {
			prefs.edit().clear().commit();
			// A URL under /missing reaches no handler on the server, so nothing may be cached.
			new Gcm().startGCM(context, url + "/missing");
			assertEquals(url, "", cachedIdOtherThan(""));

			new Gcm().startGCM(context, url);
			String id = cachedIdOtherThan("");
			assertEquals(url, server.ids.get(server.ids.size() - 1), id);
		}
	}
}
