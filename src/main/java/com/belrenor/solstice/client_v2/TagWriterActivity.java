/*
 * Writes an NDEF message onto an NFC tag that the user taps while this screen is in front.
 * onResume registers foreground dispatch for tag-discovered intents, first asking the user to turn
 * NFC on if it is off, and onPause unregisters it. Each tapped tag arrives through onNewIntent,
 * which checks that the tag supports Ndef or NdefFormatable and is writable. getTagAsNdef then
 * builds the message from the extras of the intent that started the activity, and writeTag writes
 * it or formats the tag with it, reporting the result in a toast. All user-facing text is fetched
 * through JNIInterface.nativePGetText.
 */
package com.belrenor.solstice.client_v2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;

@TargetApi(14)
public class TagWriterActivity extends Activity {
    /**
     * Null when the device has no NFC hardware; onResume and onPause both check it before use.
     */
    private NfcAdapter mNfcAdapter;
    private Context mContext;
    /**
     * Reopens this same activity with SINGLE_TOP, so a tapped tag is delivered to onNewIntent of
     * the running instance instead of creating a new one.
     */
    private PendingIntent mNfcPendingIntent;
    private IntentFilter[] mWriteTagFilters;

    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tag_activity);

        Button button = findViewById(R.id.close_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exit out of this activity
                TagWriterActivity.this.finish();
            }
        });

        // Toasts in this class are shown through this application context.
        this.mContext = this.getApplicationContext();
        this.mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        this.mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);

        // Only the tag-discovered action is registered, and onNewIntent acts on that same action
        // alone.
        this.mWriteTagFilters = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
        };
    }

    @Override
    protected void onResume(){

        super.onResume();
        if( mNfcAdapter != null ){

            // Dispatch is still enabled after the dialog is shown. Returning from Settings runs
            // onResume again, which re-checks the state. Cancelling the dialog closes the screen.
            if( !mNfcAdapter.isEnabled() ){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(JNIInterface.nativePGetText("Client", "NFC Disabled"));
                builder.setMessage(JNIInterface.nativePGetText("Client", "NFC is not enabled on this device. Click the button to go to Settings and enable."));
                builder.setPositiveButton(JNIInterface.nativePGetText("Client", "Update Settings"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //Opens wireless settings so NFC can be enabled
                        Intent setnfc = new Intent( Settings.ACTION_WIRELESS_SETTINGS );
                        startActivity(setnfc);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //Exit out of this activity
                        TagWriterActivity.this.finish();
                    }
                });
                builder.show();
            }
            // A null tech list means tags are matched by the intent filter's action only. This
            // must be paired with the disable call in onPause.
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mWriteTagFilters, null);

        } else {    // NFC Adapter was null
            String message = JNIInterface.nativePGetText("Client", "Sorry, No NFC Adapter found.");
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onPause(){
        super.onPause();
        if( mNfcAdapter != null )
            mNfcAdapter.disableForegroundDispatch(this);

    }

    @Override
    protected void onNewIntent( Intent intent ){

        /*
        * This method gets called, when a new Intent gets associated with the current activity instance.
        * Instead of creating a new activity, onNewIntent will be called.
        *
        * In our case this method gets called, when the user attaches an NFC Tag to the device.
        */

        // This method is called when the Tag Activity receives an NFC intent (an Intent launched by tapping
        // the tag). In that case, write to tag and don't do anything else.

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {

            // The Tag extra is expected on every tag-discovered intent and is used without a null
            // check.
            Tag destTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            // Checks run in order: supported technology first, then writability, then the write
            // itself.
            if( supportedTechs( destTag.getTechList() ) ){

                if( writableTag(destTag) ){

                    // The message is rebuilt on every tap from the activity's launching intent,
                    // since getIntent is never replaced here.
                    WriteResponse writeResponse = writeTag(getTagAsNdef(), destTag);
                    // A status of 1 means success and 0 means failure; the detail text from
                    // writeTag is appended.
                    String message = (writeResponse.getStatus() == 1 ? JNIInterface.nativePGetText("Client", "Success: ") : JNIInterface.nativePGetText("Client", "Failed: ")) + writeResponse.getMessage();
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT ).show();

                } else {

                    String message = JNIInterface.nativePGetText("Client", "This tag is not writable");
                    Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
                    toast.show();
                }

            } else {
                String message = JNIInterface.nativePGetText("Client", "This tag type is not supported");
                Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    public WriteResponse writeTag(NdefMessage message, Tag tag) {

        // The serialized size is measured up front so it can be compared with the tag's capacity.
        int size = message.toByteArray().length;

        // Ndef.get returns null for tags without Ndef support; try-with-resources skips closing a
        // null resource.
        try (Ndef ndef = Ndef.get(tag)) {
            if (ndef != null) {

                ndef.connect();

                if (!ndef.isWritable()) {
                    String errorString = JNIInterface.nativePGetText("Client", "Tag is read-only.");
                    return new WriteResponse(0, errorString);
                }

                // For example, a capacity of 137 and a 180-byte message give "Tag capacity is 137
                // bytes, message is 180 bytes." and nothing is written.
                if (ndef.getMaxSize() < size) {
                    String errorString = JNIInterface.nativePGetText("Client", "Tag capacity is") + " " + ndef.getMaxSize() + " " + JNIInterface.nativePGetText("Client", "bytes, message is") + " " + size + " " + JNIInterface.nativePGetText("Client", "bytes.");
                    return new WriteResponse(0, errorString);
                }

                ndef.writeNdefMessage(message);

                return new WriteResponse(1, JNIInterface.nativePGetText("Client", "Wrote message to pre-formatted tag."));

            } else {

                // A blank but formattable tag is formatted and written in a single format call.
                NdefFormatable format = NdefFormatable.get(tag);

                if (format != null) {
                    try {
                        format.connect();
                        format.format(message);
                        return new WriteResponse(1, JNIInterface.nativePGetText("Client", "Formatted tag and wrote message"));
                    } catch (IOException e) {
                        return new WriteResponse(0, JNIInterface.nativePGetText("Client", "Failed to format tag."));
                    } finally {
                        // If close throws here, it replaces the pending return, and the outer
                        // catch turns it into "Failed to write tag".
                        format.close();
                    }
                }
            }

            // Reached only when the tag exposes neither Ndef nor NdefFormatable.
            return new WriteResponse(0, JNIInterface.nativePGetText("Client", "Tag doesn't support NDEF."));

        } catch (Exception e) {
            return new WriteResponse(0, JNIInterface.nativePGetText("Client", "Failed to write tag"));
        }
    }

    /**
     * Carries the outcome of writeTag: status 1 for success, 0 for failure, plus text for the
     * toast.
     */
    private class WriteResponse {

        int status;
        String message;

        WriteResponse(int status, String message) {
            this.status = status;
            this.message = message;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() { return message; }
    }

    /**
     * Compares the fully qualified technology class names from Tag.getTechList. The first match of
     * either name returns true; an empty array returns false.
     */
    public static boolean supportedTechs(String[] techs) {
        for (String tech : techs) {
            if (tech.equals("android.nfc.tech.Ndef")) {
                return true;
            } else if (tech.equals("android.nfc.tech.NdefFormatable")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true for a tag that exposes Ndef and reports writable, or that is only
     * NdefFormatable (writeTag() formats it). A read error returns false.
     */
    private boolean writableTag( Tag tag ) {

        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {

                ndef.connect();

                if (!ndef.isWritable()) {
                    String message = JNIInterface.nativePGetText("Client", "Tag is read-only.");
                    Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
                    toast.show();
                    // The connection is closed before returning so that writeTag can connect to
                    // the tag again.
                    ndef.close();
                    return false;
                }

                ndef.close();
                return true;
            }
        } catch (Exception e) {
            String message = JNIInterface.nativePGetText("Client", "Failed to read tag");
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }

        // This line is also reached after a read error, so a tag that reports NdefFormatable still
        // returns true even though the failure toast was shown.
        return NdefFormatable.get(tag) != null;
    }

    /**
     * Records are ordered as follows: the MIME record with the display id, then the optional
     * launch URI, then the application record last.
     */
    private NdefMessage getTagAsNdef() {

        ArrayList<NdefRecord> records = new ArrayList<NdefRecord>();

        /* CUSTOM NDEF RECORD */
        Intent intent = getIntent();
        // The display id extra must be present; its ASCII bytes form the MIME record payload.
        String recordString = intent.getStringExtra(SolsticeActivity.DISPLAY_ID);

        String mimeType = "application/vnd.com.belrenor.solstice.client_v2";
        records.add(NdefRecord.createMime(mimeType, recordString.getBytes(Charset.forName("US-ASCII"))));

        /* URI NDEF RECORD */
        // we have to parse the integer IP address as 4 chars of bytes and then convert that to an IP address string using the inet methods
        int ipAdd =  intent.getIntExtra(SolsticeActivity.IP_ADDRESS, 0);
        // A missing IP or port defaults to 0, which leaves out the URI record.
        int port = intent.getIntExtra(SolsticeActivity.PORT, 0);
        // ensure that neither ip or port are 0
        if (ipAdd != 0 && port != 0) {

            try {

                // build the uri in this format: solsticelaunch://connect?ip={{ ip }}&port={{ port }}
                Uri uri = Uri.parse("solsticelaunch://" + "connect?ip=" +
                        InetAddress.getByAddress(BigInteger.valueOf( ipAdd ).toByteArray()).getHostAddress() +
                        "&port=" + port);
                records.add(NdefRecord.createUri(uri));

            } catch (UnknownHostException e) {
                // When conversion fails, only the URI record is dropped; the message still carries
                // the MIME and application records.
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /* APPLICATION AAR NDEF RECORD */
        // Add the package name of the application
        String pkgName = "com.belrenor.solstice.client_v2";
        // The application record makes Android open this package when the tag is scanned.
        records.add(NdefRecord.createApplicationRecord(pkgName));

        // The list always holds at least two records, so toArray allocates a new array of the
        // right size.
        NdefRecord[] recordsArr = records.toArray(new NdefRecord[1]);

        return new NdefMessage(recordsArr);
    }
}
