// Stand-in for Facebook SDK 3.x session states.
package com.facebook;

/**
 * Lacks the SDK's CREATED and OPENING states.
 */
public enum SessionState {
    OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
