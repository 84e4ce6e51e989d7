/*
 * Presents a stored Google auth module through the GoogleAuthModule API. It inherits the common
 * external OAuth2 module behaviour and adds the domain restriction for new users, which it reads
 * from the entity inside a transaction on every call.
 */
package jetbrains.jetpass.auth.module.google.dnq.dao

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleAuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.authModule.JetPassExternalOAuth2Module
import jetbrains.jetpass.dnq.legacyTransactional

class JetPassGoogleAuthModule(xdModule: XdGoogleAuthModule, container: JetPassDAOContainer) :
        JetPassExternalOAuth2Module<XdGoogleAuthModule>(xdModule, container), GoogleAuthModule {
    override fun getNewUserRestrictDomain(): String? = legacyTransactional {
        xd.newUserRestrictDomain
    }
}
