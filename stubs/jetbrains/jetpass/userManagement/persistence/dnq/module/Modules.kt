// Stand-in for the host's stored auth modules, and for its cache of HTTP clients that modules call out with.
package jetbrains.jetpass.userManagement.persistence.dnq.module

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.glassfish.jersey.jackson.JacksonFeature
import java.net.URI
import javax.ws.rs.client.Client
import javax.ws.rs.client.ClientBuilder
import javax.ws.rs.client.ClientRequestFilter

abstract class XdAuthModule(entity: Entity) : XdEntity(entity) {
    val uuid by xdRequiredStringProp()
    var name by xdStringProp(true)
    var disabled by xdBooleanProp()
}

abstract class XdExternalOAuth2Module(entity: Entity) : XdAuthModule(entity) {
    var url by xdStringProp(true)
    var clientId by xdStringProp(true)
    var clientSecret by xdStringProp(true)
    var usesOldReturnUri by xdBooleanProp()

    abstract val type: String
    abstract val authenticationHandler: FederatedAuthenticationHandler<*>
    val webTargetCache get() = WebTargetCache
    val daoContainer get() = jetbrains.jetpass.dao.dnq.query.value.daoContainer

    fun init(name: String?, url: String) {
        this.name = name
        this.url = url
    }

    open fun matchesUrl(url: String?) = this.url?.let { url?.startsWith(it, ignoreCase = true) } == true
}

/** One JSON client per module; the system property [REDIRECT] sends every request to its base URL, path and query kept. */
object WebTargetCache {
    const val REDIRECT = "webTargetCache.redirect"
    private val clients = HashMap<String, Client>()

    fun getOrCreateClient(module: XdExternalOAuth2Module): Client = synchronized(clients) {
        clients.getOrPut(module.uuid) {
            ClientBuilder.newClient().register(JacksonFeature::class.java).register(ClientRequestFilter { request ->
                System.getProperty(REDIRECT)?.let {
                    request.uri = URI.create(it + request.uri.rawPath + (request.uri.rawQuery?.let { query -> "?$query" } ?: ""))
                }
            })
        }
    }
}
