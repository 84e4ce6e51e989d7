/*
 * Converts between Google user details API items and the stored entities that belong to a Google
 * auth module. createEntity and updateEntity write entity fields from an item. resolveUserDetails
 * looks up an existing entity inside a transaction. wrapEntity exposes an entity through
 * JetPassGoogleUserDetails, using the container that Spring injects.
 */
package jetbrains.jetpass.auth.module.google.dnq.dao

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.UserDetailsSerializer
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdEmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import kotlinx.dnq.util.isDefined

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component
open class GoogleUserDetailsSerializer : UserDetailsSerializer<GoogleUserDetails, XdGoogleUserDetails> {
    /**
     * Spring sets this after construction, and wrapEntity reads it, so it must be injected before
     * any entity is wrapped.
     */
    @Autowired
    @Qualifier("daoContainer")
    lateinit var daoContainer: JetPassDAOContainer

    override val entityType = XdGoogleUserDetails

    override val apiType = GoogleUserDetails::class

    /**
     * Throws ItemNotFoundException before anything is created if the identifier is null or empty,
     * or if the setting is null or not a Google auth module.
     */
    override fun createEntity(item: GoogleUserDetails, setting: XdAuthModule?): XdGoogleUserDetails {
        if (item.identifier.isNullOrEmpty()) throw ItemNotFoundException("Identifier is required!")

        val xdAuthModule = setting as? XdGoogleAuthModule ?: throw ItemNotFoundException("Auth provider is not found")
        return XdGoogleUserDetails.new(item.identifier, item.email, item.fullName, item.avatar, xdAuthModule)
    }

    /**
     * A field that is null in the item leaves the entity unchanged, so an item that carries only
     * some fields performs a partial update.
     */
    override fun updateEntity(xd: XdGoogleUserDetails, item: GoogleUserDetails) {
        item.identifier?.let {
            // The isDefined check lets the first write go through when the property holds no
            // stored value yet; after that, only a differing value is written.
            if (!xd.isDefined(XdGoogleUserDetails::identifier) || it != xd.identifier) {
                xd.identifier = it
            }
        }
        item.fullName?.let {
            if (!xd.isDefined(XdGoogleUserDetails::fullName) || it != xd.fullName) {
                // An empty name clears the stored name to null. For example, "" differs from a
                // stored "Ann", so the name becomes null.
                xd.fullName = it.ifEmpty { null }
            }
        }
        item.email?.let {
            xd.createOrUpdateEmailContact(it.email, it.isVerified)
        }
        item.avatar?.let { xd.createOrUpdateAvatar(it) }
    }

    /**
     * Returns null if the item's module does not resolve to a Google auth module, or if neither
     * lookup finds details in that module.
     */
    override fun resolveUserDetails(item: GoogleUserDetails): GoogleUserDetails? = legacyTransactional {
        val xdAuthModule = ExternalAuthModuleProvider.resolveAuthModule(item.authModule, XdGoogleAuthModule) as XdGoogleAuthModule?
        xdAuthModule?.let {
            val myDetails = XdGoogleUserDetails.query(XdGoogleUserDetails::authModule eq xdAuthModule)
            // Look up by identifier first, then fall back to the e-mail address
            val details = myDetails.firstOrNull(XdGoogleUserDetails::identifier eq item.identifier)
                ?: item.email?.email?.let { email ->
                    myDetails.firstOrNull(XdGoogleUserDetails::emailContacts matches (XdEmailContact::email eq email))
                }
            details?.toItem()
        }
    }

    override fun wrapEntity(xd: XdGoogleUserDetails): JetPassGoogleUserDetails = JetPassGoogleUserDetails(xd, daoContainer)
}
