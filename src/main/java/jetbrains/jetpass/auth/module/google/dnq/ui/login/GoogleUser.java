package jetbrains.jetpass.auth.module.google.dnq.ui.login;

/** The basic profile of oauth2/v1/userinfo, read when there is no Google+ profile. */
public class GoogleUser implements User {
    /** Field selector naming only the properties this class maps. */
    public static final String FIELDS = "id,name,email,picture";

    /**
     * These field names match the userinfo keys id, name, email and picture. Keep FIELDS in step
     * when adding one.
     */
    public String id;
    public String name;
    public String email;
    public String picture;

    public String getIdentifier() { return id; }
    public String getFullName() { return name; }
    public String getEmail() { return email; }
    public String getAvatar() { return picture; }
}
