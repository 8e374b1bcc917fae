/*
 * Kinds of player; STREAM is the only one.
 */
package com.renverix.arijit.singh;

public enum PlayerType {
    STREAM
}
