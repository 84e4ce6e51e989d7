// Replacement for the OAuth2 client library: a client of one authorization server.
package jetbrains.jetpass.client.oauth2

import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow
import javax.ws.rs.client.Client

class OAuth2Client private constructor(private val client: Client) {
    private var authServerURI: String? = null

    fun authServerURI(uri: String?) = apply { authServerURI = uri }

    fun build() = this

    fun codeFlow() = OAuth2CodeFlow(client, requireNotNull(authServerURI) { "No authorization server" })

    companion object {
        fun builder(client: Client) = OAuth2Client(client)
    }
}
