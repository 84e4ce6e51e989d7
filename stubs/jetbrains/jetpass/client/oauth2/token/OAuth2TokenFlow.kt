// Replacement for the OAuth2 client library's token exchange: posts the form to the server's token URI.
package jetbrains.jetpass.client.oauth2.token

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import java.net.URI
import javax.ws.rs.client.Client
import javax.ws.rs.client.Entity
import javax.ws.rs.core.Form
import javax.ws.rs.core.MediaType

class OAuth2TokenFlow(private val client: Client, private val tokenUri: URI, private val clientId: String?, private val redirectUri: URI?) {
    /** How the client proves itself: FORM sends its id and secret in the form. */
    enum class ClientAuth { FORM }

    class Token(val rawToken: String)

    /** The third argument, a PKCE code verifier, is not sent by this replacement. */
    @Suppress("UNUSED_PARAMETER")
    fun exchange(clientSecret: String, code: String, codeVerifier: String?, clientAuth: ClientAuth): Token {
        val form = Form().param("grant_type", "authorization_code").param("code", code)
        redirectUri?.let { form.param("redirect_uri", it.toString()) }
        if (clientAuth == ClientAuth.FORM) form.param("client_id", clientId).param("client_secret", clientSecret)
        val response = client.target(tokenUri).request(MediaType.APPLICATION_JSON).post(Entity.form(form))
        val body = response.readEntity(Map::class.java)
        if (response.status != 200) throw OAuth2TokenLoadException(body["error"] as String?, body["error_description"] as String?)
        return Token(body["access_token"] as String)
    }
}
