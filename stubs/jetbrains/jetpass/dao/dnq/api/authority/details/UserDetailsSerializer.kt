// Stand-in for the host's user-details DAO: the serializer each module registers, and the base of its API wrapper.
package jetbrains.jetpass.dao.dnq.api.authority.details

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.firstOrNull
import kotlin.reflect.KClass

interface UserDetailsSerializer<API : UserDetails, XD : XdUserDetails> {
    val entityType: XdEntityType<XD>
    val apiType: KClass<API>

    fun createEntity(item: API, setting: XdAuthModule?): XD

    fun updateEntity(xd: XD, item: API)

    fun resolveUserDetails(item: API): API?

    fun wrapEntity(xd: XD): API
}

open class JetPassBaseUserDetails<XD : XdUserDetails>(val xd: XD, val container: JetPassDAOContainer) : UserDetails {
    override fun getAuthModule() = legacyTransactional { xd.authModule?.let { container.jetPassAuthModuleDAO.wrapEntity(it) } }

    override fun getEmail() = legacyTransactional {
        xd.emailContacts.firstOrNull()?.let { EmailContactImpl(it.email, it.verified) }
    }
}
