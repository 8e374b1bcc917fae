package com.renverix.arijit.singh;

/**
 * Fills the track info fields from the loaded tags, then swaps dialog 3 for dialog 2.
 */
final class Audio574426$17 implements TagCallback {
    final AudioItem val$item;
    final Audio574426 this$0;

    Audio574426$17(final Audio574426 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTagsLoaded(final TrackTags trackTags) {
        this.this$0.removeDialog(3);
        Audio574426.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Without tags, the artist, album and year become empty strings rather than null.
        if (trackTags != null) {
            this.this$0.trackInfoArtist = trackTags.artist;
            this.this$0.trackInfoAlbum = trackTags.album;
            this.this$0.trackInfoYear = trackTags.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this kind of item.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio574426.access$4700(this.this$0);
        // The flag is set before dialog 2 is shown, so the dialog sees its data already populated.
        this.this$0.showingTrackInfo = true;
        Audio574426.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}
