/*
 * Checks the background list update that Init starts through MyService, against a list service run
 * as a separate Java process on a free local port. Plain HTTP requests are routed to that process
 * through the proxy system properties. Each test starts Init, replays the service intent Init
 * recorded and waits for the update thread, then compares the database rows and the stored
 * ListVersion; the last test feeds ContentList directly.
 */
package com.evmevo.dparpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The background list update, against the list service's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ListUpdateTest {

	static Process list_service;
	static int port;

	static int freePort() throws IOException {
		// Port 0 makes the system pick a free port; closing the socket frees it for the service
		// or, in unreachableServiceChangesNothing, leaves nothing listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startListService() throws Exception {
		port = freePort();
		// The java launcher runs the single source file directly, with the port and the list
		// folder as arguments.
		list_service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/ListService.java", String.valueOf(port), "stubs/lists").inheritIO().start();
		// Polls for a connection up to 150 times, 200 ms apart, which is about 30 seconds.
		for (int i = 0; i < 150; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		fail("the list service did not start");
	}

	@AfterClass
	public static void stopListService() {
		list_service.destroy();
		// Clearing the proxy keeps later tests in this JVM from being routed to the stopped
		// service.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Points ServiceComm's URLs at this machine. */
	static void proxy(int proxy_port) {
		// These properties send every plain HTTP request to this port, whatever host the URL
		// names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy_port));
	}

	/** Runs MyService as Init started it, and waits for its update thread. */
	static void runListUpdate(Intent started) throws InterruptedException {
		// Threads alive before the start are remembered, so only the ones the service starts are
		// joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Unnamed threads are named Thread-N, so this waits up to 20 seconds for each new one.
			if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
				thread.join(20000);
		}
	}

	/** Each satellite of the database as "name" or "name checked", by orbital position. */
	static List<String> contents(Init init) {
		List<String> rows = new ArrayList<String>();
		Cursor cursor = init.database_adapter.getAllContent();
		while (cursor.moveToNext())
			rows.add(cursor.getString(4) + (cursor.getInt(2) == 1 ? " checked" : ""));
		cursor.close();
		return rows;
	}

	static int storedVersion() {
		return InitTest.preferences().getInt("ListVersion", 0);
	}

	static Intent startedService() {
		// Init.onCreate calls startService and the shadow records the intent, so the update runs
		// as Init asked.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MyService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void newerListReplacesBundledOnesAndKeepsOwn() throws Exception {
		proxy(port);
		Init init = InitTest.startInit();
		init.database_adapter.saveContentItem(ContentItem.TYPE_CUSTON, 1, -12.5f, "Own Sat");
		Intent started = startedService();
		runListUpdate(started);
		// Version 2 replaces the bundled rows with the 18 served ones and keeps the own satellite
		// checked.
		assertEquals(2, storedVersion());
		List<String> rows = contents(init);
		assertEquals(Arrays.asList("Hispasat 30W-6", "Own Sat checked", "Eutelsat 8 West B",
				"Nilesat 201/301", "Eutelsat 5 West B", "Thor 5/6/7", "Astra 4A/SES-5", "Eutelsat 7B/7C",
				"Eutelsat 9B", "Eutelsat 10B", "Hot Bird 13F/13G checked", "Eutelsat 16A",
				"Astra 1KR/1L/1M/1N/1P checked", "Astra 3B/3C checked", "Astra 2E/2F/2G", "Astra 5B",
				"Eutelsat 36D", "Hellas Sat 3/4", "Turksat 4A/5A"), rows);

		// The same version again changes nothing.
		init.database_adapter.deleteAllDefaultItems();
		// With version 2 already stored, the same update loads nothing again, leaving only the own
		// satellite.
		runListUpdate(started);
		assertEquals(Arrays.asList("Own Sat checked"), contents(init));
	}

	@Test
	public void unreachableServiceChangesNothing() throws Exception {
		proxy(freePort());
		Init init = InitTest.startInit();
		List<String> bundled = contents(init);
		runListUpdate(startedService());
		// Version 1 was stored when the bundled list was loaded.
		assertEquals(1, storedVersion());
		assertEquals(bundled, contents(init));
		assertEquals(17, bundled.size());
	}

	@Test
	public void listItemsWithoutNumericPositionAreDropped() {
		ContentList list = new ContentList();
		list.newContentItem(ContentItem.TYPE_DEFAULT);
		list.setItemId("19.2");
		list.setItemContent("Astra 1KR/1L/1M/1N");
		list.storeContentItem();
		list.newContentItem(ContentItem.TYPE_DEFAULT);
		list.setItemId("far east");
		list.setItemContent("Broken");
		list.storeContentItem();
		// "far east" and "two" aren't numbers, so the item is dropped on store and the version
		// reads 0.
		list.setListVersion("two");
		assertEquals(1, list.getSize());
		assertEquals("Astra 1KR/1L/1M/1N", list.getIterator().next().getContent());
		assertEquals(0, list.getListVersion());
	}
}
