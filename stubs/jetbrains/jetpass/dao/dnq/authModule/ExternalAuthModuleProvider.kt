// Stand-in for the host's auth-module DAO: the provider each external module registers, and the base of its API wrapper.
package jetbrains.jetpass.dao.dnq.authModule

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import org.springframework.beans.factory.annotation.Autowired

abstract class ExternalAuthModuleProvider<API : AuthModule, XD : XdAuthModule, DETAILS : UserDetails> {
    @Autowired
    lateinit var container: JetPassDAOContainer

    abstract val apiType: Class<API>
    abstract val entityType: XdEntityType<XD>

    abstract fun createEntity(item: API): XD

    abstract fun wrapEntity(xd: XD): API

    open fun updateEntity(xd: XD, item: API) {
        item.name?.let { xd.name = it }
    }

    /** The host's own rule: a disabled module creates no users. */
    open fun isCreateNewUserAllowed(xdModule: XD, detail: DETAILS) = !xdModule.disabled

    abstract fun setupNewUser(user: XdUser, detail: DETAILS)

    abstract fun getNewUserLogin(detail: DETAILS): String?

    companion object {
        fun resolveAuthModule(module: AuthModule?, entityType: XdEntityType<XdAuthModule>): XdAuthModule? =
            module?.id?.let { entityType.query(XdAuthModule::uuid eq it).firstOrNull() }
    }
}

open class JetPassExternalOAuth2Module<XD : XdExternalOAuth2Module>(val xd: XD, val container: JetPassDAOContainer) : AuthModule {
    override fun getId() = legacyTransactional { xd.uuid }

    override fun getName() = legacyTransactional { xd.name }

    override fun getClientId() = legacyTransactional { xd.clientId }

    override fun getClientSecret() = legacyTransactional { xd.clientSecret }
}
