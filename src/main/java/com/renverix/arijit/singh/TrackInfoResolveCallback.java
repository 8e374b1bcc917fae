/*
 * Passes a resolved track to Audio574426.showEmptyTrackInfo with the item. On error it keeps the
 * failed page, but only for codes -1 and -3.
 */
package com.renverix.arijit.singh;

final class TrackInfoResolveCallback implements TrackResolver.ResolveCallback {
    final AudioItem item;
    final Audio574426 activity;

    TrackInfoResolveCallback(final Audio574426 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResolved(final ResolvedTrack resolvedTrack) {
        Audio574426.showEmptyTrackInfo(this.activity, this.item, resolvedTrack);
    }

    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Any other code leaves lastBadHtml as it was.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
