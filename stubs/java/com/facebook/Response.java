// Stand-in for a Facebook Graph API response.
package com.facebook;

/**
 * Empty: the SDK's getError is absent.
 */
public class Response {
}
