/*
 * Runnable holding only the Audio426881 it was built with; it neither changes the activity's track
 * info fields nor opens dialog 2.
 */
package com.bravenix.anak.muslim.lengkap.laguanakislami;

import android.widget.Toast;

final class Audio426881NoItemRunnable implements Runnable {
	final Audio426881 audio;

	Audio426881NoItemRunnable(Audio426881 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast saying track info is unavailable.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
