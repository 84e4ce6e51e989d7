// Replacement for the OAuth2 client library's code flow: the consent URI, and the handler that exchanges the code.
package jetbrains.jetpass.client.oauth2.auth

import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow
import java.net.URI
import java.net.URLEncoder
import javax.ws.rs.client.Client

class OAuth2CodeFlow(val authUri: URI, val codeHandler: OAuth2TokenFlow) {
    class Builder(private val client: Client, private val authServerURI: String) {
        private val scopes = mutableListOf<String>()
        private var state: String? = null
        private var redirectUri: URI? = null
        private var clientId: String? = null

        fun addEncodedScope(scope: String) = apply { scopes += scope }

        fun state(state: String?) = apply { this.state = state }

        fun redirectUri(uri: URI) = apply { redirectUri = uri }

        fun clientId(id: String?) = apply { clientId = id }

        /** `<server>/auth` with the parameters that are set. */
        fun build(): OAuth2CodeFlow {
            val query = listOf(
                "response_type" to "code", "client_id" to clientId, "redirect_uri" to redirectUri?.toString(),
                "scope" to scopes.joinToString(" "), "state" to state
            ).filter { it.second != null }.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
            return OAuth2CodeFlow(URI.create("$authServerURI/auth?$query"), OAuth2TokenFlow(client, URI.create("$authServerURI/token"), clientId, redirectUri))
        }
    }
}
