package jetbrains.jetpass.auth.module.google

import example.ExampleHost
import example.main
import example.CLIENT_ID
import example.CLIENT_SECRET
import example.moduleItem
import google.standin.GoogleStandIn.Account
import jetbrains.jetpass.auth.module.google.api.user.details.GoogleUserDetailsImpl
import jetbrains.jetpass.auth.module.google.dnq.ui.login.GoogleAuthenticationException
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import org.glassfish.jersey.uri.UriComponent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.mock.web.MockHttpServletRequest
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class GoogleModuleTest {
    private val host = ExampleHost()
    /**
     * createModule creates the entity and then updates it from the same item, so every field of
     * the item is applied.
     */
    private val module = host.createModule(moduleItem(CLIENT_ID, CLIENT_SECRET, "@example.com"))

    @AfterEach
    fun close() = host.close()

    /**
     * A null e-mail gives no contact at all, and a given e-mail is marked verified. The default
     * identifier "7" matches the account that signIn registers.
     */
    private fun details(email: String?, fullName: String? = null, identifier: String = "7", module: XdGoogleAuthModule = this.module) =
        GoogleUserDetailsImpl().also {
            it.email = email?.let { EmailContactImpl(email, true) }
            it.fullName = fullName
            it.identifier = identifier
            it.authModule = legacyTransactional { host.provider.wrapEntity(module) }
        }

    private fun signIn(googlePlus: Boolean = true): GoogleUserDetails {
        host.google.signedIn = host.google.add(Account("7", "Alice Liddell", "alice@example.com", "https://lh3.example/a.jpg", googlePlus, listOf("alice@home.example")))
        return host.signIn.authenticate(module, host.consent(module).second) as GoogleUserDetails
    }

    /**
     * Requires a GoogleAuthenticationException and returns its code paired with its message, so
     * one assertEquals checks both.
     */
    private fun failure(block: () -> Unit) = assertThrows<GoogleAuthenticationException>(block).let { it.code to it.message }

    /**
     * Checks how module updates treat null versus empty values, and when the module counts as
     * active.
     */
    @Test
    fun `updateEntity leaves on null and clears on empty, activeID needs a secret and an enabled module`() = legacyTransactional {
        val api = host.provider.wrapEntity(module)
        // An all-null item, including the name, changes nothing, so the values written by
        // createModule remain.
        host.provider.updateEntity(module, moduleItem(null, null, null, null))
        assertEquals(listOf("Google", CLIENT_ID, CLIENT_SECRET, "@example.com"), listOf(api.name, api.clientId, api.clientSecret, api.newUserRestrictDomain))
        // While the module has a secret and is enabled, activeID is its uuid.
        assertEquals(module.uuid, XdGoogleAuthModule.activeID)
        // Empty strings clear the secret and the domain: they are stored as null, not as empty
        // text.
        host.provider.updateEntity(module, moduleItem(CLIENT_ID, "", ""))
        assertEquals(listOf(CLIENT_ID, null, null), listOf(api.clientId, api.clientSecret, api.newUserRestrictDomain))
        assertNull(XdGoogleAuthModule.activeID)
        // Restoring the secret does not make the module active again while it is disabled.
        module.clientSecret = CLIENT_SECRET
        module.disabled = true
        assertNull(XdGoogleAuthModule.activeID)
    }

    /**
     * Checks the consent redirect and that the returned state can be read back.
     */
    @Test
    fun `start answers 303 to the consent page and restoreState reads the state back`() {
        val response = host.signIn.start(module)
        val query = UriComponent.decodeQuery(response.location, true)
        // The status and the location without its query are compared together; the query is
        // checked separately below.
        assertEquals(303 to "https://accounts.google.com/o/oauth2/auth", response.status to response.location.toString().substringBefore('?'))
        val returnUri = legacyTransactional { module.getRedirectUri(host.authUrl) }
        // The consent request asks for an authorization code for this client, sent back to the
        // module's redirect URI, with the scopes "profile email".
        assertEquals(listOf("code", CLIENT_ID, returnUri, "profile email"), listOf("response_type", "client_id", "redirect_uri", "scope").map(query::getFirst))
        val request = MockHttpServletRequest().apply { addParameter("state", query.getFirst("state")) }
        // restoreState gives back the state the browser returns. FederatedSignIn uses that id to
        // find the State it stored in start.
        assertEquals(query.getFirst("state"), legacyTransactional { module.authenticationHandler }.restoreState(request))
        legacyTransactional { module.usesOldReturnUri = true }
        assertEquals("http://localhost:8080/hub/cas/google/landing", legacyTransactional { module.getRedirectUri(host.authUrl) })
    }

    @Test
    fun `the Google+ profile, else the basic profile, gives the details`() {
        // The same expectations hold for both profile sources.
        for (googlePlus in listOf(true, false)) {
            val details = signIn(googlePlus)
            val expected = listOf("7", "Alice Liddell", "alice@example.com", true, "https://lh3.example/a.jpg")
            assertEquals(expected, listOf(details.identifier, details.fullName, details.email.email, details.email.isVerified, details.avatar))
        }
    }

    @Test
    fun `token and profile failures become GoogleAuthenticationException`() {
        // With a wrong secret the token endpoint answers invalid_client, and the message joins the
        // error and its description with ": ".
        legacyTransactional { module.clientSecret = "wrong" }
        assertEquals("google-token-exchange-failed" to "invalid_client: The OAuth client was not found.", failure { signIn() })
        legacyTransactional { module.clientSecret = CLIENT_SECRET }
        val back = host.consent(module).second
        host.signIn.authenticate(module, back)
        assertEquals("google-token-exchange-failed" to "invalid_grant", failure { host.signIn.authenticate(module, back) })
        val next = host.consent(module).second
        // The token is still issued for the cleared account's id, but the profile endpoint cannot
        // find the account and answers 401. That failure maps to google-user-fetch.
        host.google.accounts.clear()
        assertEquals("google-user-fetch" to "Cannot get Google user data", failure { host.signIn.authenticate(module, next) })
    }

    /**
     * Checks which e-mails the restrict domain lets through for new users.
     */
    @Test
    fun `restrict domain admits its domain and subdomains only`() = legacyTransactional {
        val emails = listOf("alice@example.com", "bob@eu.example.com", "eve@example.org", null)
        // With or without a leading "@", the domain admits example.com and its subdomain
        // eu.example.com. It refuses example.org and details with no e-mail.
        for (domain in listOf("example.com", "@example.com")) {
            module.newUserRestrictDomain = domain
            assertEquals(listOf(true, true, false, false), emails.map { host.provider.isCreateNewUserAllowed(module, details(it)) })
        }
        // No stored details match and a new user is refused, so login gives null.
        assertNull(host.signIn.login(module, details("eve@example.org")))
        // With no domain set, every e-mail passes, and so do details with no e-mail.
        module.newUserRestrictDomain = null
        assertEquals(listOf(true, true, true, true), emails.map { host.provider.isCreateNewUserAllowed(module, details(it)) })
    }

    /**
     * Checks the fallback order for the new login and for the visible name.
     */
    @Test
    fun `new login and visible name fall back in their own orders`() = legacyTransactional {
        val cases = listOf(details("alice@example.com", "Alice Liddell"), details(null, "Alice Liddell"), details("alice@example.com"), details(null))
        // The login takes the e-mail's local part first ("alice"), then the full name with its
        // space turned into an underscore ("Alice_Liddell"), then the identifier ("7").
        assertEquals(listOf("alice", "Alice_Liddell", "alice", "7"), cases.map { host.provider.getNewUserLogin(it) })
        val visibleNames = cases.map { XdUser.new().apply { host.provider.setupNewUser(this, it) }.visibleName }
        // The visible name prefers the full name, then the e-mail's local part, then the
        // identifier.
        assertEquals(listOf("Alice Liddell", "Alice Liddell", "alice", "7"), visibleNames)
    }

    /**
     * Checks how stored details are matched to an existing user.
     */
    @Test
    fun `stored details are found by identifier, then e-mail, within their module`() {
        val user = host.signIn.login(module, details("alice@example.com", "Alice Liddell"))
        // Same identifier "7" with a different e-mail still finds the first user.
        assertEquals(user, host.signIn.login(module, details("alice@eu.example.com")))
        // New identifier "8" with the stored e-mail also finds that user.
        assertEquals(user, host.signIn.login(module, details("alice@example.com", identifier = "8")))
        val other = host.createModule(moduleItem("other", "secret", null))
        // The same identifier and e-mail under another module resolve to nothing, so lookups stay
        // within one module.
        assertNull(host.serializer.resolveUserDetails(details("alice@example.com", module = other)))
        assertNull(host.serializer.resolveUserDetails(details("nobody@example.com", identifier = "9")))
    }

    /**
     * Checks createEntity's required inputs and how updateEntity treats null and empty fields.
     */
    @Test
    fun `createEntity needs an identifier and a Google module, updateEntity keeps or clears`() = legacyTransactional {
        assertEquals("Identifier is required!", assertThrows<ItemNotFoundException> { host.serializer.createEntity(details("a@example.com", identifier = ""), module) }.message)
        assertEquals("Auth provider is not found", assertThrows<ItemNotFoundException> { host.serializer.createEntity(details("a@example.com"), null) }.message)
        val xd = host.serializer.createEntity(details("alice@example.com", "Alice Liddell"), module)
        // Details with every field null leave the stored identifier, full name and e-mail
        // untouched.
        host.serializer.updateEntity(xd, GoogleUserDetailsImpl())
        assertEquals(listOf("7", "Alice Liddell", "alice@example.com"), listOf(xd.identifier, xd.fullName, xd.toItem().email.email))
        // An empty full name clears the stored value to null.
        host.serializer.updateEntity(xd, GoogleUserDetailsImpl().apply { fullName = "" })
        assertNull(xd.fullName)
    }

    @Test
    fun `the example hands the hooks to the host`() {
        // main's output is captured by swapping System.out; the finally block restores it even if
        // main throws.
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out))
        try {
            main(arrayOf("alice@example.com", "Alice Liddell", "example.com"))
        } finally {
            System.setOut(stdout)
        }
        // Only the last six non-empty lines, the part that exercises the plugin hooks, are
        // compared.
        val hooks = out.toString().lines().filter(String::isNotEmpty).takeLast(6)
        // The lookups find login "alice", from the e-mail's local part. The number is the
        // identifier the example derives from the e-mail's hash code. A reader of all users gets
        // one suggestion and another reader none. Each event mapping pairs a field with the getter
        // it is read through, or null where none.
        assertEquals(listOf(
            "users by identifier, full name, 'x': [[alice], [alice], []]",
            "details by full name: [2145772861]",
            "suggestions for a reader of all users, then another: [1, 0]",
            "text: 2145772861",
            "duplicate finders: [FindDuplicateAuthSettingEmailAlgorithm(Google), FindDuplicateAuthSettingEmailUsernameAlgorithm(Google)]",
            "event mapping of the module, then details: [name->getName, clientId->getClientId, clientSecret->getClientSecret, disabled->null, newUserRestrictDomain->null, " +
                "authModule->getAuthModule, emailContacts->getEmail, user->null, urlAvatar->getAvatar]"
        ), hooks)
    }
}
