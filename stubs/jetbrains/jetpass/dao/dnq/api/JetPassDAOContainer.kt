// Stand-in for the host's DAO container: hands modules to their providers and answers the user DAO's security.
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.dnq.api.authority.details.UserDetailsSerializer
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.dao.dnq.query.value.daoContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import org.springframework.beans.factory.annotation.Autowired

@Suppress("UNCHECKED_CAST")
class JetPassDAOContainer {
    @Autowired
    lateinit var providers: List<ExternalAuthModuleProvider<*, *, *>>

    @Autowired
    lateinit var serializers: List<UserDetailsSerializer<*, *>>

    val jetPassAuthModuleDAO = AuthModuleDAO()
    val jetPassUserDAO = UserDAO()

    init {
        daoContainer = this
    }

    fun providerOf(xd: XdAuthModule) = providers.first { it.entityType.entityTypeName == xd.entity.type }
            as ExternalAuthModuleProvider<AuthModule, XdAuthModule, UserDetails>

    fun serializerOf(details: UserDetails) = serializers.first { it.apiType.isInstance(details) }
            as UserDetailsSerializer<UserDetails, XdUserDetails>

    inner class AuthModuleDAO {
        fun wrapEntity(xd: XdAuthModule) = providerOf(xd).wrapEntity(xd)
    }

    class UserDAO {
        val security = Security()
    }

    /** [readAll] is the setting behind [canReadAll]. */
    class Security {
        var readAll = false
        fun canReadAll() = readAll
    }
}
