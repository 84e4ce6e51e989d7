/*
 * Maps Google auth module settings between their API form and the stored entity, and decides
 * whether users signing in through Google may be created and how they are named. The base provider
 * calls createEntity, wrapEntity and updateEntity to persist settings. It calls
 * isCreateNewUserAllowed, getNewUserLogin and setupNewUser when a Google user needs a new account.
 */
package jetbrains.jetpass.auth.module.google.dnq.plugin

import jetbrains.jetpass.auth.module.google.dnq.dao.JetPassGoogleAuthModule
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.dao.dnq.authModule.ExternalAuthModuleProvider
import jetbrains.jetpass.pojo.api.authority.profile.EmailUtils
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.util.isDefined

import org.springframework.stereotype.Component

@Component
class GoogleAuthModuleProvider : ExternalAuthModuleProvider<GoogleAuthModule, XdGoogleAuthModule, GoogleUserDetails>() {

  override val apiType: Class<GoogleAuthModule>
    get() = GoogleAuthModule::class.java

  override val entityType: XdGoogleAuthModule.Companion
    get() = XdGoogleAuthModule

  override fun createEntity(item: GoogleAuthModule): XdGoogleAuthModule {
    return XdGoogleAuthModule.new(item.name)
  }

  override fun wrapEntity(xd: XdGoogleAuthModule): JetPassGoogleAuthModule {
    return JetPassGoogleAuthModule(xd, container)
  }

  // Null values leave a setting untouched; empty values clear it.
  override fun updateEntity(xd: XdGoogleAuthModule, item: GoogleAuthModule) {
    // The base class applies the shared module settings before the Google-specific fields below.
    super.updateEntity(xd, item)

    // The write happens only when the field was never set or the value differs, so an unchanged
    // value causes no store update.
    item.clientId?.let { value ->
      if (!xd.isDefined(XdGoogleAuthModule::clientId) || value != xd.clientId) {
        xd.clientId = value.ifEmpty { null }
      }
    }

    item.clientSecret?.let { value ->
      if (!xd.isDefined(XdGoogleAuthModule::clientSecret) || value != xd.clientSecret) {
        xd.clientSecret = value.ifEmpty { null }
      }
    }

    item.newUserRestrictDomain?.let { value ->
      if (!xd.isDefined(XdGoogleAuthModule::newUserRestrictDomain) || value != xd.newUserRestrictDomain) {
        xd.newUserRestrictDomain = value.ifEmpty { null }
      }
    }
  }

  override fun isCreateNewUserAllowed(xdModule: XdGoogleAuthModule, detail: GoogleUserDetails): Boolean {
    // The base provider's checks come first; the domain restriction can only narrow them.
    if (!super.isCreateNewUserAllowed(xdModule, detail)) {
      return false
    }

    val domain = xdModule.newUserRestrictDomain
    if (!domain.isNullOrEmpty()) {
      // When a domain restriction is set, a user without an email cannot be created.
      val email = detail.email?.email?.trim() ?: return false
      // An address without '@' gives an empty domain, which is rejected below.
      val emailDomain = email.substringAfterLast('@', "")
      // The restriction may be stored with or without a leading '@'.
      val restrictDomain = domain.removePrefix("@")
      if (emailDomain.isEmpty() || restrictDomain.isEmpty()) {
        return false
      }
      return emailDomain.equals(restrictDomain, ignoreCase = true) ||
        emailDomain.endsWith(".$restrictDomain", ignoreCase = true)
    }
    return true
  }

  override fun setupNewUser(user: XdUser, detail: GoogleUserDetails) {
    getVisibleName(detail)?.let { user.visibleName = it }
  }

  private fun getVisibleName(details: GoogleUserDetails): String? {
    // Prefers the full name, then a name derived from the email, then the identifier.
    // getNewUserLogin tries the email before the full name.
    return when {
      !details.fullName.isNullOrEmpty() -> details.fullName
      !details.email?.email.isNullOrEmpty() -> EmailUtils.getUsernameOrEmail(details.email.email)
      else -> details.identifier
    }
  }

  override fun getNewUserLogin(detail: GoogleUserDetails): String? {
    return when {
      !detail.email?.email.isNullOrEmpty() -> EmailUtils.getUsernameOrEmail(detail.email.email)
      !detail.fullName.isNullOrEmpty() -> LoginUtils.fix(detail.fullName)
      else -> detail.identifier
    }
  }
}
