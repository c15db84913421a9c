package com.bravenix.anak.muslim.lengkap.laguanakislami;

final class Audio426868$18
    implements Runnable {
    final Audio426868 this$0;
    final AudioItem val$ai;

    Audio426868$18(Audio426868 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$ai = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoProgress();
        // Called before the fields below are assigned.
        this.this$0.updateTrackInfoView();
        this.this$0.infoTitle = this.val$ai.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$ai.description;
        this.this$0.resetTrackInfoFields();
        this.this$0.infoShowing = true;
        this.this$0.showDialog(2);
    }
}
