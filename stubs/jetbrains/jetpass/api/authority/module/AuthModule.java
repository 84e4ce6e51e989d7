// Stand-in for the host's API: an auth module, found by its id, that signs in through an OAuth2 server.
package jetbrains.jetpass.api.authority.module;

public interface AuthModule {
    String getId();

    String getName();

    String getClientId();

    String getClientSecret();
}
