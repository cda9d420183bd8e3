// Stand-in for a Facebook Graph API user.
package com.facebook.model;

/**
 * Does not extend GraphObject, as the SDK's does.
 */
public interface GraphUser {
    String getId();

    String getFirstName();

    String getLastName();

    Object getProperty(String name);
}
