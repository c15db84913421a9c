package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426868$17
    implements TrackInfoListener {
    final Audio426868 this$0;
    final AudioItem val$ai;

    Audio426868$17(Audio426868 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$ai = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and the progress indicator are cleared before dialog 2 opens.
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoProgress();
        this.this$0.infoTitle = this.val$ai.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$ai.description;
        // Runs after every field is assigned, so it sees the new values.
        this.this$0.resetTrackInfoFields();
        this.this$0.infoShowing = true;
        this.this$0.updateTrackInfoView();
        this.this$0.showDialog(2);
    }
}
