/*
 * Robolectric tests of the popup check that TimeRun makes as it opens. An HttpServer on a free
 * loopback port answers the show page with a fixed reply and counts each request. System
 * properties make that server the JVM's HTTP proxy. open() builds the activity and joins every
 * ConnectionThread for up to ten seconds. It then idles the main looper, so what the thread posted
 * runs before the assertions. passed() moves the stored popup time back to fake elapsed time.
 */
package com.velmevel.timerun;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The popup check that TimeRun starts as it opens, against a server on loopback set as the proxy. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {
	private HttpServer _server = null;
	/**
	 * It is never reset, so it counts requests across every serve() call within one test.
	 */
	private final AtomicInteger _asked = new AtomicInteger();
	
	private void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}
	
	private void serve(String reply) throws Exception {
		// A second serve() in one test replaces the old server, and proxy() then points at the new
		// port.
		if (null!=_server) _server.stop(0);
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/newapps/show.html", exchange -> {
			_asked.incrementAndGet();
			exchange.sendResponseHeaders(200, reply.length());
			exchange.getResponseBody().write(reply.getBytes());
			exchange.close();
		});
		_server.start();
		proxy(_server.getAddress().getPort());
	}
	
	/** Opens TimeRun and waits for the check it started. */
	private ActivityController<TimeRun> open() throws Exception {
		ActivityController<TimeRun> controller = Robolectric.buildActivity(TimeRun.class).setup();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread instanceof TimeRun.ConnectionThread) thread.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}
	
	private boolean popupShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof PopupDlg && dialog.isShowing();
	}
	
	@After
	public void close() {
		if (null!=_server) _server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
	
	/** Moves the time of the last popup back, as if that much time had passed since. */
	private void passed(TimeRun app, long ms) {
		SharedPreferences prefs = app.getPreferences(Context.MODE_PRIVATE);
		prefs.edit().putLong(TimeRun.POPUP_TIME, prefs.getLong(TimeRun.POPUP_TIME, 0) - ms).commit();
	}
	
	@Test
	public void showReplyOpensThePopupAtMostEveryThreeHours() throws Exception {
		serve("show");
		ActivityController<TimeRun> first = open();
		assertEquals(1, _asked.get());
		assertTrue(popupShown());
		PopupDlg popup = (PopupDlg)ShadowDialog.getLatestDialog();
		assertEquals("https://stopwatch-apps.example/newapps/popup.html", shadowOf(popup.webView()).getLastLoadedUrl());
		popup.dismiss();
		first.pause().stop().destroy();
		// A restart reads the time of the last popup from the prefs.
		passed(first.get(), TimeRun.THREEHOURS - 3600000);
		// One hour short of THREEHOURS since the popup, the count stays at 1, so no request is
		// made and no popup shows.
		open();
		assertEquals(1, _asked.get());
		assertFalse(popupShown());
		// A further hour brings the total to THREEHOURS, which is enough for a second request and
		// a popup.
		passed(first.get(), 3600000);
		open();
		assertEquals(2, _asked.get());
		assertTrue(popupShown());
	}
	
	@Test
	public void otherShortOrNoReplyOpensNothing() throws Exception {
		for (String reply : new String[] { "none", "sho" }) {
			serve(reply);
			open();
			assertFalse(reply, popupShown());
		}
		// Both replies reached the server, so only their text kept the popup away.
		assertEquals(2, _asked.get());
		// Binding and then closing a socket gives a loopback port with nothing listening, so the
		// check's connection fails and still no popup may show.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		closed.close();
		proxy(closed.getLocalPort());
		open();
		assertFalse(popupShown());
	}
}
