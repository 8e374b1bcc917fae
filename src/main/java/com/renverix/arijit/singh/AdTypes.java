/*
 * Constants for ad types; only the default, zero, is defined.
 */
package com.renverix.arijit.singh;

final class AdTypes {
    static final int DEFAULT_TYPE = 0;

    private AdTypes() {
    }
}
