package com.renverix.arijit.singh;

/**
 * Track resolution callback for one item; success hands the resolved track to the activity.
 */
final class Audio574426$16 implements TrackResolver.ResolveCallback {
    final AudioItem val$item;
    final Audio574426 this$0;

    Audio574426$16(final Audio574426 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResolved(final ResolvedTrack resolvedTrack) {
        Audio574426.access$3200(this.this$0, this.val$item, resolvedTrack);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the failing HTML; other codes leave lastBadHtml
        // unchanged.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
