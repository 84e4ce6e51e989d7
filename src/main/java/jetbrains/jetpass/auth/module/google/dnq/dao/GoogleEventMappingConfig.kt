/*
 * Describes how stored Google auth modules and Google user details map onto their API types for
 * persistence events. Each builder lambda first applies the shared mapping for its kind of entity,
 * then adds one Google-specific property.
 */
package jetbrains.jetpass.auth.module.google.dnq.dao

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapExternalOAuth2Module
import jetbrains.jetpass.userManagement.persistence.event.mapping.mapUserDetails

class GoogleEventMappingConfig {
    val googleAuthModuleEventMapping: TypeDescriptorBuilder<XdGoogleAuthModule, out GoogleAuthModule>.() -> Unit = {
        mapExternalOAuth2Module()
        map(XdGoogleAuthModule::newUserRestrictDomain, null)
    }

    /**
     * Unlike the domain property in the module mapping, which is given null, the avatar property
     * is paired with the API getter GoogleUserDetails::getAvatar.
     */
    val googleUserDetailsEventMapping: TypeDescriptorBuilder<XdGoogleUserDetails, out GoogleUserDetails>.() -> Unit = {
        mapUserDetails()
        map(XdGoogleUserDetails::urlAvatar, GoogleUserDetails::getAvatar)
    }
}
