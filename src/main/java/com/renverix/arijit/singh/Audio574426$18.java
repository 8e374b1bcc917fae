package com.renverix.arijit.singh;

/**
 * Fallback that shows the track info with only the title and description, all other fields
 * cleared.
 */
final class Audio574426$18 implements Runnable {
    final AudioItem val$item;
    final Audio574426 this$0;

    Audio574426$18(final Audio574426 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio574426.access$4900(this.this$0);
        Audio574426.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio574426.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
