/*
 * Stores a Google OAuth2 login module as a "GoogleAuthSetting" entity. It recognizes its own URLs
 * and builds a new GoogleFederatedAuthenticationHandler each time authenticationHandler is read.
 * It also supplies that handler's redirect URI, which is either a fixed legacy path or the
 * federated URL keyed by the module's uuid. The companion creates modules with the Google OAuth2
 * URL and finds the active one.
 */
package jetbrains.jetpass.auth.module.google.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.google.dnq.ui.login.GoogleAPI
import jetbrains.jetpass.auth.module.google.dnq.ui.login.GoogleFederatedAuthenticationHandler
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module

import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdStringProp

class XdGoogleAuthModule(entity: Entity) : XdExternalOAuth2Module(entity) {
    var newUserRestrictDomain by xdStringProp(true)
    override val type = "Google"

    override fun matchesUrl(url: String?): Boolean {
        return super.matchesUrl(url) || url != null && URL_REGEX.matches(url)
    }

    override val authenticationHandler: GoogleFederatedAuthenticationHandler
        get() = GoogleFederatedAuthenticationHandler(
            this,
            GoogleAPI(webTargetCache.getOrCreateClient(this)),
            daoContainer
        )


    fun getRedirectUri(authUrl: AuthUrl): String {
        if (usesOldReturnUri) {
            return authUrl.builder.path("/cas/google/landing").build().toASCIIString()
        }
        return authUrl.getFederatedReturnURL(uuid)
    }

    fun getIconUri(authUrl: AuthUrl): String {
        return authUrl.builder.path("/cas/google/icon").build().toASCIIString()
    }

    companion object : XdUUIDObjectNaturalEntityType<XdGoogleAuthModule>("GoogleAuthSetting") {
        fun new(name: String?): XdGoogleAuthModule = new { init(name, URL) }

        val URL = "https://accounts.google.com/o/oauth2"
        val URL_REGEX = Regex("https?://www\\.google\\.com/.*/o8.*", RegexOption.IGNORE_CASE)

        val activeID: String?
            get() = legacyTransactional {
                // Only the first module is checked. If it is disabled or lacks a client id or
                // secret, the result is null.
                all().firstOrNull()?.takeIf { !it.disabled && it.clientId != null && it.clientSecret != null }?.uuid
            }
    }
}
