// Stand-in for the host's federated sign-in: its URLs, the handler contract, and the host's part of a sign-in.
package jetbrains.jetpass.auth.module.dnq.authentication

import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassBaseUserDetails
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdExternalOAuth2Module
import org.glassfish.jersey.uri.UriComponent
import org.springframework.mock.web.MockHttpServletRequest
import java.net.URI
import java.util.UUID
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder

class AuthUrl(private val baseUrl: URI) {
    val builder: UriBuilder get() = UriBuilder.fromUri(baseUrl)

    fun getFederatedReturnURL(uuid: String): String = builder.path("/auth/federated").path(uuid).build().toASCIIString()
}

open class AuthenticationException(val code: String, message: String, cause: Throwable?) : Exception(message, cause)

class State {
    lateinit var landingUri: URI
}

class ServletRequestCredentials(val request: HttpServletRequest, val state: State)

interface FederatedAuthenticationHandler<T : UserDetails> {
    fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response

    fun restoreState(request: HttpServletRequest): String?

    fun authenticate(credentials: ServletRequestCredentials): T?

    fun getReturnUri(authUrl: AuthUrl): URI
}

/** The host's part of a sign-in through an external module. */
class FederatedSignIn(private val container: JetPassDAOContainer, private val authUrl: AuthUrl) {
    private val states = HashMap<String, State>()

    fun start(module: XdExternalOAuth2Module): Response {
        val handler = legacyTransactional { module.authenticationHandler }
        val stateId = UUID.randomUUID().toString()
        val state = State().apply { landingUri = handler.getReturnUri(authUrl) }
        states[stateId] = state
        // A fixed GET to /auth/login is passed, where a servlet host passes the browser's actual
        // request.
        return handler.start(MockHttpServletRequest("GET", "/auth/login"), state, stateId, authUrl)
    }

    fun authenticate(module: XdExternalOAuth2Module, returnUri: URI): UserDetails? {
        // The request is rebuilt from the return URI's path and query alone, with no headers or
        // cookies.
        val request = MockHttpServletRequest("GET", returnUri.path)
        UriComponent.decodeQuery(returnUri, true).forEach { (name, values) -> request.addParameter(name, *values.toTypedArray()) }
        val handler = legacyTransactional { module.authenticationHandler }
        val state = states[handler.restoreState(request)] ?: throw AuthenticationException("state", "Unknown state", null)
        return handler.authenticate(ServletRequestCredentials(request, state))
    }

    /** The user of the stored details that match, else a new user where the module allows one. */
    fun login(module: XdExternalOAuth2Module, details: UserDetails): XdUser? {
        val serializer = container.serializerOf(details)
        serializer.resolveUserDetails(details)?.let { return legacyTransactional { (it as JetPassBaseUserDetails<*>).xd.user } }
        val provider = container.providerOf(module)
        return legacyTransactional {
            if (provider.isCreateNewUserAllowed(module, details)) XdUser.new { login = provider.getNewUserLogin(details) }.also { user ->
                provider.setupNewUser(user, details)
                serializer.createEntity(details, module).also { serializer.updateEntity(it, details) }.user = user
            } else null
        }
    }
}
