package com.renverix.arijit.singh;

/**
 * Holds the callback type of a track lookup that hands back a resolved track or an error.
 * Nothing in this build resolves tracks; the type exists for the activity's callback.
 */
final class TrackResolver {

    interface ResolveCallback {
        /**
         * ResolvedTrack has no members, so a resolved track carries no data in this build.
         */
        void onResolved(ResolvedTrack resolvedTrack);

        /**
         * @param lastBadHtml the page that could not be resolved
         * @param errorCode negative error code (-1 and -3 keep the page)
         */
        void onError(String lastBadHtml, int errorCode);
    }
}
