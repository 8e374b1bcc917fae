package com.renverix.arijit.singh;

/**
 * A track as a TrackResolver would hand it back (the playable source behind an item's uri).
 * Nothing in this build creates one; the type exists for TrackResolver.ResolveCallback.
 */
final class ResolvedTrack {
}
