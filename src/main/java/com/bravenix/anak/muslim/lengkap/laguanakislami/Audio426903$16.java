package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426903$16 implements Downloader.DownloadListener {

	final Audio426903				this$0;
	final AudioItem	val$item;

	Audio426903$16(Audio426903 paramAudio, AudioItem paramAudioItem) {
		this$0 = paramAudio;
		val$item = paramAudioItem;
	}

	@Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2) {
    // Passes the result on together with the item this listener was created for.
    this$0.showTrackInfo(val$item, paramTrackInfo2);
  }

	@Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the error text in lastBadHtml. Every other error is dropped.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lastBadHtml = paramString;
    }
  }
}
