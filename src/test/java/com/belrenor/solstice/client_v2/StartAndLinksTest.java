/*
 * Drives SolsticeActivity through Robolectric and checks what reaches the native layer through
 * ShadowJNIInterface's call log: the data files copied at start, the multicast lock and location
 * request, locale broadcasts, view links at launch and later, and NFC tags that connect to a
 * display or fall back to their URL. The log is static and shared by every test, so setUp clears
 * it first. firstArgs reduces logged calls to their first arguments, so tests can check whether
 * one was seen, whatever the order.
 */
package com.belrenor.solstice.client_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.ShadowJNIInterface;

/** The start, launch links and tapped display tags. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLinksTest {
	/**
	 * Later links append a query parameter to this one, so each handleURL argument can be told
	 * apart.
	 */
	private static final String LINK = "solsticelaunch://connect?ip=127.0.0.1&port=53100";

	@Before
	public void setUp() {
		// Without this, get(0) and size() could see calls or display reachability left over from
		// an earlier test.
		ShadowJNIInterface.reset();
	}

	/**
	 * calls(name) already drops the name, so element 0 is the first argument, such as the url
	 * given to handleURL.
	 */
	private static List<Object> firstArgs(String name) {
		List<Object> args = new ArrayList<>();
		for (Object[] call : ShadowJNIInterface.calls(name)) {
			args.add(call[0]);
		}
		return args;
	}

	@Test
	public void startCopiesAssetsHoldsMulticastLockAndAsksForLocation() {
		ActivityController<SolsticeActivity> controller = Robolectric.buildActivity(SolsticeActivity.class).setup();
		SolsticeActivity activity = controller.get();

		// The same external files directory is passed to the native layer as the second argument
		// of setSolsticeActivity.
		String dataDir = activity.getExternalFilesDir("").getAbsolutePath();
		assertEquals(dataDir, ShadowJNIInterface.calls("setSolsticeActivity").get(0)[1]);
		assertTrue(new File(dataDir, "options.txt").isFile());
		// Passing the locale as the message names the catalogue that was missing or empty.
		String[] locales = {"ar_SA", "cy_GB", "da_DK", "de_DE", "en_US", "es_ES", "fr_FR", "hi_IN", "it_IT",
				"ja_JP", "ko_KR", "nb_NO", "pl_PL", "pt_BR", "pt_PT", "ru_RU", "sv_SE", "tr_TR", "zh_CN", "zh_TW"};
		for (String locale : locales) {
			File catalogue = new File(dataDir, "lang/" + locale + "/LC_MESSAGES/translations.mo");
			assertTrue(locale, catalogue.length() > 0);
		}

		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(600, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

		// The lock is a private field, read by reflection; pausing and stopping must release it.
		WifiManager.MulticastLock lock = ReflectionHelpers.getField(activity, "mLock");
		assertTrue(lock.isHeld());
		controller.pause().stop();
		assertFalse(lock.isHeld());
	}

	@Test
	public void localeChangeReachesNativeCore() {
		SolsticeActivity activity = Robolectric.buildActivity(SolsticeActivity.class).setup().get();
		// Both the default locale and the configuration are set, so the expected value holds
		// whichever one the activity reads; idling the main looper delivers the broadcast.
		Locale.setDefault(Locale.GERMANY);
		activity.getResources().getConfiguration().setLocale(Locale.GERMANY);
		activity.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		shadowOf(activity.getMainLooper()).idle();

		// The expected form matches Locale.toString(), language then country joined by an
		// underscore.
		assertEquals("de_DE", ShadowJNIInterface.calls("localeChanged").get(0)[0]);
	}

	@Test
	public void launchLinkAndLaterLinkReachHandleURL() throws Exception {
		ActivityController<SolsticeActivity> controller = Robolectric.buildActivity(SolsticeActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
		// The launch link is handed over on a thread of the activity's own.
		ShadowJNIInterface.awaitCalls("handleURL");
		assertTrue(firstArgs("handleURL").contains(LINK));

		// A link arriving through newIntent is checked at once, with no wait.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "&later=1")));
		assertTrue(firstArgs("handleURL").contains(LINK + "&later=1"));
	}

	@Test
	public void tappedTagsConnectOrFallBackToTheirURL() {
		ActivityController<SolsticeActivity> controller = Robolectric.buildActivity(SolsticeActivity.class).setup();

		// DISPLAY_ID in the intent's URI; the display answers.
		ShadowJNIInterface.setDisplayReachable(true);
		String idLink = "solsticelaunch://connect?DISPLAY_ID=1234";
		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(idLink)));
		// Once the display answers, the tag's link must not also go to handleURL.
		assertEquals("1234", ShadowJNIInterface.calls("connectToDisplay").get(0)[0]);
		assertFalse(firstArgs("handleURL").contains(idLink));

		// The MIME record after the URI record; the display doesn't answer: the tag's URI is handled.
		ShadowJNIInterface.setDisplayReachable(false);
		// The URI record comes first, yet the ID must still be taken from the MIME record's
		// payload.
		NdefMessage message = new NdefMessage(NdefRecord.createUri(LINK),
				NdefRecord.createMime("application/vnd.com.belrenor.solstice.client_v2", "5678".getBytes()));
		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message}));
		// Index 1, because the log is not reset between steps and the first connect came from the
		// step above.
		assertEquals("5678", ShadowJNIInterface.calls("connectToDisplay").get(1)[0]);
		assertTrue(firstArgs("handleURL").contains(LINK));

		// No ID at all: the intent's URL is handled without a connect.
		String plainLink = LINK + "&plain=1";
		controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(plainLink)));
		// The count stays at 2: a link without an ID triggers no connect.
		assertEquals(2, ShadowJNIInterface.calls("connectToDisplay").size());
		assertTrue(firstArgs("handleURL").contains(plainLink));
	}
}
