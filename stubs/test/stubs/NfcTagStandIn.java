// Stand-in for an NFC tag and the NFC service behind it, which Robolectric doesn't have: a Tag
// built with its hidden constructor over an INfcTag proxy that answers as a present, up-to-date
// tag and keeps what is written to it.
package stubs;

import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NfcTagStandIn {
	/** The messages written to tags made here, in order. */
	public static final List<NdefMessage> WRITTEN = new CopyOnWriteArrayList<>();

	/** An NDEF tag of this capacity, writable or read-only. */
	public static Tag ndef(int maxSize, boolean writable) {
		Bundle extras = new Bundle();
		extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
		extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
		extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		return tag(TagTechnology.NDEF, extras, 0);
	}

	/** A blank tag that can be formatted for NDEF; formatting fails unless formats. */
	public static Tag formatable(boolean formats) {
		return tag(TagTechnology.NDEF_FORMATABLE, new Bundle(), formats ? 0 : -1);
	}

	/** A tag with neither Ndef nor NdefFormatable. */
	public static Tag other() {
		return tag(TagTechnology.NFC_A, new Bundle(), 0);
	}

	private static Tag tag(int technology, Bundle extras, int formatResult) {
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
				new Class<?>[] {INfcTag.class}, (proxy, method, args) -> {
					switch (method.getName()) {
						case "isTagUpToDate":
						case "isPresent":
						case "isNdef":
							return true;
						case "formatNdef":
							return formatResult;
						case "ndefWrite":
							WRITTEN.add((NdefMessage) args[1]);
							return 0;
					}
					Class<?> type = method.getReturnType();
					if (type == boolean.class) return false;
					if (type == int.class) return 0;
					return null;
				});
		Tag tag = new Tag(new byte[] {1, 2, 3, 4}, new int[] {technology}, new Bundle[] {extras}, 1, 0L, service);
		// Robolectric's connect() only sets a flag of its own: the tag counts as connected here.
		tag.setConnectedTechnology(technology);
		return tag;
	}
}
