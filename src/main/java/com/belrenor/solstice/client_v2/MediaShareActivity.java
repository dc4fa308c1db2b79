package com.belrenor.solstice.client_v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives an image or video shared from another app while a session runs (enableSharing() in
 * SolsticeActivity turns this component on and off) and hands it to SolsticeService.
 */
public class MediaShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			// As in SolsticeActivity.onActivityResult(), the received intent is re-addressed, so
			// its stream and its read grant go along.
			Intent publish = new Intent(intent);
			publish.setAction("PUBLISH_MEDIA");
			publish.setClass(this, SolsticeService.class);
			startService(publish);
		}
		finish();
	}
}
