package jetbrains.jetpass.auth.module.google.rest.client.api;

import jetbrains.jetpass.api.authority.module.AuthModule;

/**
 * The setting a Google module adds to the common auth module.
 */
public interface GoogleAuthModule extends AuthModule {
    /** New users are created only with an e-mail in this domain or below it; none set lets every e-mail pass. */
    String getNewUserRestrictDomain();
}
