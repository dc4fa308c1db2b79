/*
 * Tests TagWriterActivity, which takes a display ID, IP and port from its intent and writes an
 * NDEF message to each tag delivered by ACTION_TAG_DISCOVERED. Tags come from NfcTagStandIn, whose
 * static WRITTEN list keeps each message written. setUp clears that list and reports NFC hardware
 * and the NFC feature, so the activity finds an adapter. Outcomes are read from the written
 * records, toasts, the latest dialog and the next started activity.
 */
package com.belrenor.solstice.client_v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import stubs.NfcTagStandIn;
import stubs.ShadowJNIInterface;

/** Writing a display tag. */
@RunWith(RobolectricTestRunner.class)
public class TagWriterTest {
	/** 127.0.0.1 as the native core hands it over. */
	private static final int IP = 0x7f000001;

	/**
	 * The written list and the adapter flags are static, so each test starts from the same state.
	 */
	@Before
	public void setUp() {
		ShadowJNIInterface.reset();
		NfcTagStandIn.WRITTEN.clear();
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
	}

	/**
	 * The extras use SolsticeActivity's keys; the ID is always "DISPLAY-1", and ip and port vary
	 * per test.
	 */
	private static ActivityController<TagWriterActivity> writer(int ip, int port) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagWriterActivity.class)
				.putExtra(SolsticeActivity.DISPLAY_ID, "DISPLAY-1")
				.putExtra(SolsticeActivity.IP_ADDRESS, ip)
				.putExtra(SolsticeActivity.PORT, port);
		return Robolectric.buildActivity(TagWriterActivity.class, intent).setup();
	}

	/**
	 * A tag arrives through newIntent, as when one is scanned while the writer is already open.
	 */
	private static void tap(ActivityController<TagWriterActivity> writer, Tag tag) {
		writer.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
	}

	@Test
	public void tapWritesDisplayIdLaunchLinkAndApplicationRecord() {
		tap(writer(IP, 53100), NfcTagStandIn.ndef(1024, true));

		// Expected order: the MIME record with the ID, then the launch link, then the application
		// record.
		NdefRecord[] records = NfcTagStandIn.WRITTEN.get(0).getRecords();
		assertEquals(3, records.length);
		assertEquals("application/vnd.com.belrenor.solstice.client_v2", records[0].toMimeType());
		assertArrayEquals("DISPLAY-1".getBytes(), records[0].getPayload());
		// The int IP is written as dotted text, so 0x7f000001 becomes 127.0.0.1.
		assertEquals("solsticelaunch://connect?ip=127.0.0.1&port=53100", records[1].toUri().toString());
		assertEquals(NdefRecord.createApplicationRecord("com.belrenor.solstice.client_v2"), records[2]);
		assertEquals("Success: Wrote message to pre-formatted tag.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launchLinkIsLeftOutWithoutAddressOrPort() {
		// A zero address or a zero port drops the URI record, leaving the MIME and application
		// records, so 2 each.
		tap(writer(0, 53100), NfcTagStandIn.ndef(1024, true));
		tap(writer(IP, 0), NfcTagStandIn.ndef(1024, true));
		assertEquals(2, NfcTagStandIn.WRITTEN.get(0).getRecords().length);
		assertEquals(2, NfcTagStandIn.WRITTEN.get(1).getRecords().length);
	}

	@Test
	public void tagsThatCantBeWrittenToastTheirReason() {
		ActivityController<TagWriterActivity> writer = writer(IP, 53100);
		// Each failing tag below leaves a toast with its reason and writes nothing, which the
		// empty list checks at the end.
		tap(writer, NfcTagStandIn.ndef(1024, false));
		assertTrue(ShadowToast.showedToast("Tag is read-only."));

		// Capacity 10 bytes is smaller than the message, so the write is refused before any
		// ndefWrite.
		tap(writer, NfcTagStandIn.ndef(10, true));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed: Tag capacity is 10 bytes, message is "));

		tap(writer, NfcTagStandIn.other());
		assertEquals("This tag type is not supported", ShadowToast.getTextOfLatestToast());

		// formatable(false) makes formatNdef return -1, which the writer reports as a format
		// failure.
		tap(writer, NfcTagStandIn.formatable(false));
		assertEquals("Failed: Failed to format tag.", ShadowToast.getTextOfLatestToast());
		assertTrue(NfcTagStandIn.WRITTEN.isEmpty());
	}

	@Test
	public void withoutAdapterItToastsThatThereIsNone() {
		// Hardware must be turned off before the activity is built, since the adapter is looked up
		// at setup.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		writer(IP, 53100);
		assertEquals("Sorry, No NFC Adapter found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNfcOffTheDialogOpensSettingsOrCancelFinishes() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		// An adapter that exists but is disabled brings up the dialog instead of the no-adapter
		// toast.
		shadowOf(adapter).setEnabled(false);
		TagWriterActivity activity = writer(IP, 53100).get();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click handler, which should start the wireless settings screen.
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		dialog.cancel();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeButtonFinishes() {
		TagWriterActivity activity = writer(IP, 53100).get();
		activity.findViewById(R.id.close_button).performClick();
		assertTrue(activity.isFinishing());
	}
}
