// Stand-in for Google's sign-in service, on loopback: consent, token, Google+ profile and basic profile.
package google.standin

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.glassfish.jersey.uri.UriComponent
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Google for one OAuth2 client: the account [signedIn] in the browser gives consent. */
class GoogleStandIn(private val clientId: String, private val clientSecret: String) : AutoCloseable {
    /** A Google+ profile lists [otherEmails] before the account's own. */
    class Account(val id: String, val name: String, val email: String, val picture: String, val googlePlus: Boolean, val otherEmails: List<String> = emptyList())

    private class Grant(val accountId: String, val clientId: String?, val redirectUri: String)

    val accounts = ConcurrentHashMap<String, Account>()
    @Volatile var signedIn: Account? = null
    private val codes = ConcurrentHashMap<String, Grant>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/o/oauth2/auth") { it.consent() }
        server.createContext("/o/oauth2/token") { it.token() }
        server.createContext("/plus/v1/people/me") { ex ->
            ex.profile { a ->
                val emails = a.otherEmails.map { it to "home" } + (a.email to "account")
                mapOf("id" to a.id, "displayName" to a.name, "image" to mapOf("url" to "${a.picture}?sz=50"),
                    "emails" to emails.map { mapOf("value" to it.first, "type" to it.second) }).takeIf { a.googlePlus }
            }
        }
        server.createContext("/oauth2/v1/userinfo") { ex -> ex.profile { mapOf("id" to it.id, "name" to it.name, "email" to it.email, "picture" to it.picture) } }
        server.start()
    }

    fun add(account: Account) = account.also { accounts[it.id] = it }

    override fun close() = server.stop(0)

    private fun HttpExchange.consent() {
        val params = params(requestURI.rawQuery)
        val account = signedIn ?: return reply(401, mapOf("error" to "login_required"))
        val redirect = params["redirect_uri"] ?: return reply(400, mapOf("error" to "invalid_request"))
        val code = UUID.randomUUID().toString()
        // The client_id is only recorded here and is checked at the token step, whereas Google
        // rejects an unknown client at the consent page.
        codes[code] = Grant(account.id, params["client_id"], redirect)
        val state = params["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        responseHeaders.add("Location", redirect + (if ('?' in redirect) "&" else "?") + "code=$code$state")
        reply(302, null)
    }

    private fun HttpExchange.token() {
        val form = params(requestBody.readBytes().decodeToString())
        if (form["client_id"] != clientId || form["client_secret"] != clientSecret) {
            return reply(400, mapOf("error" to "invalid_client", "error_description" to "The OAuth client was not found."))
        }
        val grant = form["code"]?.let { codes.remove(it) }
        if (grant == null || grant.clientId != clientId || grant.redirectUri != form["redirect_uri"]) return reply(400, mapOf("error" to "invalid_grant"))
        // The reply has no expires_in and the token never lapses, whereas Google's access tokens
        // expire.
        reply(200, mapOf("access_token" to UUID.randomUUID().toString().also { tokens[it] = grant.accountId }, "token_type" to "Bearer"))
    }

    /** The requested fields of the profile of the Bearer token's account; 404 where [profile] gives none. */
    private fun HttpExchange.profile(profile: (Account) -> Map<String, Any>?) {
        val account = tokens[requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]?.let { accounts[it] }
            ?: return reply(401, mapOf("error" to "invalid_token"))
        val body = profile(account) ?: return reply(404, mapOf("error" to "not_found"))
        // Only top-level field names are kept: selections in parentheses and paths after a slash
        // are dropped. Google's partial response would instead filter inside them.
        val fields = params(requestURI.rawQuery)["fields"]?.replace(Regex("\\(.*?\\)"), "")?.split(',')?.map { it.substringBefore('/') }
        reply(200, body.filterKeys { fields == null || it in fields })
    }

    private fun HttpExchange.reply(status: Int, body: Any?) {
        val bytes = body?.let { ObjectMapper().writeValueAsBytes(it) } ?: ByteArray(0)
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private fun params(raw: String?): Map<String, String> = UriComponent.decodeQuery(raw.orEmpty(), true).mapValues { it.value.first() }
}
