// Stand-in for the host's event mapping: keeps each stored property with the API getter it is reported by.
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import kotlinx.dnq.XdEntity
import kotlin.reflect.KFunction
import kotlin.reflect.KFunction1
import kotlin.reflect.KProperty1

class TypeDescriptorBuilder<XD : XdEntity, out API> {
    val mappings = mutableListOf<Pair<KProperty1<*, *>, KFunction<*>?>>()

    fun map(xdProperty: KProperty1<in XD, *>, apiGetter: KFunction1<API, *>?) {
        mappings += xdProperty to apiGetter
    }
}

fun <XD : XdExternalOAuth2Module> TypeDescriptorBuilder<XD, AuthModule>.mapExternalOAuth2Module() {
    map(XdExternalOAuth2Module::name, AuthModule::getName)
    map(XdExternalOAuth2Module::clientId, AuthModule::getClientId)
    map(XdExternalOAuth2Module::clientSecret, AuthModule::getClientSecret)
    map(XdExternalOAuth2Module::disabled, null)
}

fun <XD : XdUserDetails> TypeDescriptorBuilder<XD, UserDetails>.mapUserDetails() {
    map(XdUserDetails::authModule, UserDetails::getAuthModule)
    map(XdUserDetails::emailContacts, UserDetails::getEmail)
    map(XdUserDetails::user, null)
}
