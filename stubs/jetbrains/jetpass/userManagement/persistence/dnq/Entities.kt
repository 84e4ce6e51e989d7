// Stand-in for the host's stored users: user, e-mail contact, URL avatar and the base of every module's user details.
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.authority.profile.EmailContact
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp
import java.util.UUID

abstract class XdUUIDObjectNaturalEntityType<T : XdEntity>(entityTypeName: String) : XdEntityType<T>(entityTypeName) {
    override fun new(init: T.() -> Unit): T = super.new {
        entity.properties["uuid"] = UUID.randomUUID().toString()
        init()
    }
}

class XdUser(entity: Entity) : XdEntity(entity) {
    var login by xdStringProp()
    var visibleName by xdStringProp()

    companion object : XdEntityType<XdUser>("User")
}

class XdEmailContact(entity: Entity) : XdEntity(entity) {
    var email by xdStringProp(true)
    var verified by xdBooleanProp()

    companion object : XdEntityType<XdEmailContact>("EmailContact")
}

class XdUrlAvatar(entity: Entity) : XdEntity(entity) {
    var url by xdStringProp()

    /** This stand-in keeps no sizes. */
    @Suppress("UNUSED_PARAMETER")
    fun getAvatarURL(size: Int?, default: String?) = url ?: default

    companion object : XdEntityType<XdUrlAvatar>("UrlAvatar")
}

abstract class XdUserDetails(entity: Entity) : XdEntity(entity) {
    var authModule by xdLink0_1<XdAuthModule>()
    var user by xdLink0_1<XdUser>()
    val emailContacts by xdLink0_N<XdEmailContact>()

    fun init(module: XdAuthModule, email: EmailContact, verified: Boolean) {
        authModule = module
        email.email?.let { createOrUpdateEmailContact(it, verified) }
    }

    /** The details hold one e-mail contact: it is created on first use, then updated. */
    fun createOrUpdateEmailContact(email: String, verified: Boolean) {
        val contact = emailContacts.firstOrNull()
            ?: XdEmailContact.new().also { entity.links.getOrPut("emailContacts") { mutableSetOf() } += it.entity }
        contact.email = email
        contact.verified = verified
    }
}
