// Stand-in for Google's sign-in service, on loopback: consent, token, Google+ profile and basic profile.
package google.standin

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Google for one OAuth2 client; [accounts] by id, and the one [signedIn] in the browser gives consent. */
class GoogleStandIn(private val clientId: String, private val clientSecret: String) : AutoCloseable {
    /** [googlePlus]: the account has a Google+ profile, which lists [otherEmails] before the account's own. */
    class Account(val id: String, val name: String, val email: String, val picture: String, val googlePlus: Boolean, val otherEmails: List<String> = emptyList())

    private class Grant(val accountId: String, val clientId: String?, val redirectUri: String?)

    val accounts = ConcurrentHashMap<String, Account>()
    @Volatile var signedIn: Account? = null
    private val codes = ConcurrentHashMap<String, Grant>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val mapper = ObjectMapper()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/o/oauth2/auth") { it.consent() }
        server.createContext("/o/oauth2/token") { it.token() }
        server.createContext("/plus/v1/people/me") { ex ->
            ex.profile { if (it.googlePlus) googlePlusProfile(it) else null }
        }
        server.createContext("/oauth2/v1/userinfo") { ex ->
            ex.profile { mapOf("id" to it.id, "name" to it.name, "email" to it.email, "picture" to it.picture) }
        }
        server.start()
    }

    fun add(account: Account) = account.also { accounts[it.id] = it }

    override fun close() = server.stop(0)

    private fun googlePlusProfile(account: Account) = mapOf(
        "id" to account.id, "displayName" to account.name, "image" to mapOf("url" to "${account.picture}?sz=50"),
        "emails" to account.otherEmails.map { mapOf("value" to it, "type" to "home") } + mapOf("value" to account.email, "type" to "account")
    )

    private fun HttpExchange.consent() {
        val params = params(requestURI.rawQuery)
        val account = signedIn ?: return reply(401, mapOf("error" to "login_required"))
        val redirect = params["redirect_uri"] ?: return reply(400, mapOf("error" to "invalid_request"))
        val code = UUID.randomUUID().toString()
        codes[code] = Grant(account.id, params["client_id"], redirect)
        val query = listOfNotNull("code" to code, params["state"]?.let { "state" to it })
            .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        responseHeaders.add("Location", redirect + (if ('?' in redirect) "&" else "?") + query)
        reply(302, null)
    }

    private fun HttpExchange.token() {
        val form = params(requestBody.readBytes().decodeToString())
        if (form["client_id"] != clientId || form["client_secret"] != clientSecret) {
            return reply(400, mapOf("error" to "invalid_client", "error_description" to "The OAuth client was not found."))
        }
        val grant = form["code"]?.let { codes.remove(it) }
        if (grant == null || grant.clientId != clientId || grant.redirectUri != form["redirect_uri"]) {
            return reply(400, mapOf("error" to "invalid_grant"))
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = grant.accountId
        reply(200, mapOf("access_token" to token, "token_type" to "Bearer", "expires_in" to 3600))
    }

    /** The requested fields of the profile of the Bearer token's account; 404 where [profile] gives none. */
    private fun HttpExchange.profile(profile: (Account) -> Map<String, Any>?) {
        val token = requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = tokens[token]?.let { accounts[it] } ?: return reply(401, mapOf("error" to "invalid_token"))
        val body = profile(account) ?: return reply(404, mapOf("error" to "not_found"))
        val fields = params(requestURI.rawQuery)["fields"]?.replace(Regex("\\(.*?\\)"), "")?.split(',')?.map { it.substringBefore('/') }
        reply(200, body.filterKeys { fields == null || it in fields })
    }

    private fun HttpExchange.reply(status: Int, body: Any?) {
        val bytes = body?.let { mapper.writeValueAsBytes(it) }
        if (bytes != null) responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        responseBody.use { out -> bytes?.let { out.write(it) } }
    }

    private fun params(raw: String?) = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
}
