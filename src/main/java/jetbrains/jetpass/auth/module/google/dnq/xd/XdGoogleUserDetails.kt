/*
 * Stores Google sign-in details as the entity type GoogleUserDetails, on top of the host's user
 * details. It adds a required identifier, an optional full name and at most one linked URL avatar.
 * toItem wraps the entity as the API view. The companion builds a new entity from an init value
 * holding module, e-mail, identifier, name and avatar.
 */
package jetbrains.jetpass.auth.module.google.dnq.xd

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.auth.module.google.dnq.dao.JetPassGoogleUserDetails
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.dao.dnq.query.value.daoContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdUrlAvatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDetails
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdGoogleUserDetails(entity: Entity) : XdUserDetails(entity) {
    var identifier by xdRequiredStringProp()
    var fullName by xdStringProp()
    var urlAvatar by xdLink0_1<XdUrlAvatar>()

    /**
     * The first call creates and links an avatar entity; later calls only overwrite its url, so
     * repeated updates never add a second avatar.
     */
    fun createOrUpdateAvatar(url: String) {
        (urlAvatar ?: XdUrlAvatar.new().also { urlAvatar = it }).url = url
    }

    fun toItem(): GoogleUserDetails = JetPassGoogleUserDetails(this, daoContainer)

    companion object : XdEntityType<XdGoogleUserDetails>("GoogleUserDetails") {
        fun new(identifier: String?, email: EmailContact, fullName: String?, avatar: String?, module: XdGoogleAuthModule) =
            new(GoogleUserDetailsInit(module, email, identifier, fullName, avatar))
    }
}
