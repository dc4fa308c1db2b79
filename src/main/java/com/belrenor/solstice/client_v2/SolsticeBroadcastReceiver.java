package com.belrenor.solstice.client_v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes configuration changes (a rotation) to the activity and locale changes to the native core.
 */
public class SolsticeBroadcastReceiver extends BroadcastReceiver {
	private final SolsticeActivity mActivity;

	public SolsticeBroadcastReceiver(SolsticeActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
			mActivity.handleOrientationChange();
		} else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
			JNIInterface.localeChanged(context.getResources().getConfiguration().locale.toString());
		}
	}
}
