/*
 * Adds the Google identifier, full name and avatar to the host's user details.
 */
package jetbrains.jetpass.auth.module.google.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

public interface GoogleUserDetails extends UserDetails {
    String getIdentifier();

    String getFullName();

    String getAvatar();
}
