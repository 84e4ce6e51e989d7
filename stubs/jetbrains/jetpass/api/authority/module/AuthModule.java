// Stand-in for the host's API: an auth module, found by its id.
package jetbrains.jetpass.api.authority.module;

public interface AuthModule {
    String getId();

    String getName();
}
