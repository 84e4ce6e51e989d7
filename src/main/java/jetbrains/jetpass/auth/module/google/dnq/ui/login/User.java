package jetbrains.jetpass.auth.module.google.dnq.ui.login;

/** A Google profile as the sign-in reads it. */
public interface User {
    /**
     * Each profile source implements this. GoogleUser maps the basic userinfo profile.
     */
    String getIdentifier();

    String getFullName();

    String getEmail();

    String getAvatar();
}
