/*
 * A plain mutable holder for the Google user details contract. Each getter returns exactly what
 * its setter stored, with no checks or defaults, so any field may be null. The module's tests fill
 * it one field at a time, or leave it empty, and pass it to sign-in, stored-details lookup, entity
 * creation and entity updates.
 */
package jetbrains.jetpass.auth.module.google.api.user.details;

import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.authority.profile.EmailContact;
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails;

public class GoogleUserDetailsImpl implements GoogleUserDetails {
    private AuthModule authModule;
    private EmailContact email;
    private String identifier;
    private String fullName;
    private String avatar;

    public AuthModule getAuthModule() { return authModule; }
    public void setAuthModule(AuthModule authModule) { this.authModule = authModule; }
    public EmailContact getEmail() { return email; }
    public void setEmail(EmailContact email) { this.email = email; }
    public String getIdentifier() { return identifier; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
}
