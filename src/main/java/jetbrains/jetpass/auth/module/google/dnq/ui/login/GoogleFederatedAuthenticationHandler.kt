/*
 * Runs a Google OAuth2 authorization-code login for one module. start sends the browser a 303 See
 * Other redirect to the authorization URI that GoogleAPI's code flow builds from the module, the
 * state's landing URI and the state id. When the browser comes back, restoreState reads the state
 * id from the "state" parameter, and authenticate passes the "code" parameter to GoogleAPI to
 * obtain the user details.
 */
package jetbrains.jetpass.auth.module.google.dnq.ui.login

import java.net.URI

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer

class GoogleFederatedAuthenticationHandler(
    private val xdAuthModule: XdGoogleAuthModule,
    private val api: GoogleAPI,
    private val container: JetPassDAOContainer
) : FederatedAuthenticationHandler<GoogleUserDetails> {
    override fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response {
        val startURI = api.getCodeFlow(xdAuthModule, state.landingUri, stateId).authUri
        return Response.seeOther(startURI).build()
    }

    /**
     * Returns null when the request has no "state" parameter.
     */
    override fun restoreState(request: HttpServletRequest): String? = request.getParameter(STATE)

    @Throws(AuthenticationException::class)
    override fun authenticate(credentials: ServletRequestCredentials): GoogleUserDetails? {
        // A missing code becomes an empty string, so getUserDetail always receives a non-null
        // code.
        val code = credentials.request.getParameter(CODE) ?: ""
        return api.getUserDetail(xdAuthModule, credentials.state.landingUri, code, container)
    }

    override fun getReturnUri(authUrl: AuthUrl): URI {
        return URI.create(xdAuthModule.getRedirectUri(authUrl))
    }

    companion object {
        val STATE = "state"
        val CODE = "code"
    }
}
