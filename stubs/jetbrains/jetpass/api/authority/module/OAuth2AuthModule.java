// Stand-in for the host's API: an auth module that signs in through an OAuth2 server.
package jetbrains.jetpass.api.authority.module;

public interface OAuth2AuthModule extends AuthModule {
    String getClientId();

    String getClientSecret();
}
