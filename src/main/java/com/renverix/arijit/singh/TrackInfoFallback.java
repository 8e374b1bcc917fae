/*
 * Fills the activity's track info from the item alone. It removes dialog 3 and clears the
 * activity's lookup task and pending item. Title and description come from the item, while artist,
 * album, year and the Shoutcast text are blanked. It then resets the scroll and shows dialog 2.
 */
package com.renverix.arijit.singh;

final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio574426 activity;

    TrackInfoFallback(final Audio574426 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio574426.clearTrackInfoTask(this.activity);
        Audio574426.clearPendingTrackInfoItem(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio574426.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
