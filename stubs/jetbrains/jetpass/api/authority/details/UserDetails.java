// Stand-in for the host's API: what an auth module knows of a user.
package jetbrains.jetpass.api.authority.details;

import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.authority.profile.EmailContact;

public interface UserDetails {
    AuthModule getAuthModule();

    EmailContact getEmail();
}
