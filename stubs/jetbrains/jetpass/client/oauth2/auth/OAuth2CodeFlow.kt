// Replacement for the OAuth2 client library's code flow: the consent URI, and the handler that exchanges the code.
package jetbrains.jetpass.client.oauth2.auth

import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow
import java.net.URI
import java.net.URLEncoder
import javax.ws.rs.client.Client

class OAuth2CodeFlow(private val client: Client, private val authServerURI: String) {
    private val scopes = mutableListOf<String>()
    private var state: String? = null
    private var redirectUri: URI? = null
    private var clientId: String? = null

    fun addEncodedScope(scope: String) = apply { scopes += scope }

    fun state(state: String?) = apply { this.state = state }

    fun redirectUri(uri: URI) = apply { redirectUri = uri }

    fun clientId(id: String?) = apply { clientId = id }

    fun build() = this

    val authUri: URI
        get() = URI.create("$authServerURI/auth?" + listOf(
            "response_type" to "code", "client_id" to clientId, "redirect_uri" to redirectUri?.toString(),
            "scope" to scopes.joinToString(" "), "state" to state
        ).filter { it.second != null }.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" })

    val codeHandler get() = OAuth2TokenFlow(client, URI.create("$authServerURI/token"), clientId, redirectUri)
}
