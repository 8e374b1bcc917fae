/*
 * Turns the tags read for an item into the activity's track info and shows it. Dialog 3 is removed
 * and the lookup task cleared. Title and description come from the item; artist, album and year
 * come from the tags. Dialog 2 is shown after the pending item is cleared.
 */
package com.renverix.arijit.singh;

final class TrackInfoTagCallback implements TagCallback {
    final AudioItem item;
    final Audio574426 activity;

    TrackInfoTagCallback(final Audio574426 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTagsLoaded(final TrackTags trackTags) {
        this.activity.removeDialog(3);
        Audio574426.clearTrackInfoTask(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Null tags set the three fields to empty strings, so an earlier track's values are not
        // shown.
        if (trackTags != null) {
            this.activity.trackInfoArtist = trackTags.artist;
            this.activity.trackInfoAlbum = trackTags.album;
            this.activity.trackInfoYear = trackTags.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio574426.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio574426.clearPendingTrackInfoItem(this.activity);
        this.activity.showDialog(2);
    }
}
