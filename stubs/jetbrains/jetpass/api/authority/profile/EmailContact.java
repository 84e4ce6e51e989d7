// Stand-in for the host's API: an e-mail address of a user and whether it is verified.
package jetbrains.jetpass.api.authority.profile;

public interface EmailContact {
    String getEmail();

    boolean isVerified();
}
