/*
 * Performs the server side of an OAuth2 authorization-code login against Google. getCodeFlow
 * configures the flow from a module's URL and client id. getUser exchanges the returned code for a
 * token and fetches a profile. getUserDetail copies that profile into a GoogleUserDetailsImpl
 * bound to the module. The Google+ people endpoint is tried first, and the basic userinfo endpoint
 * is used if that fails with an HTTP error. Token and fetch failures are rethrown as
 * GoogleAuthenticationException.
 */
package jetbrains.jetpass.auth.module.google.dnq.ui.login

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import java.net.URI
import javax.ws.rs.ProcessingException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.client.Client
import jetbrains.jetpass.auth.module.google.api.user.details.GoogleUserDetailsImpl
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.client.oauth2.OAuth2Client
import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import mu.KLogging

class GoogleAPI(private val client: Client) {

  /**
   * getUser rebuilds this flow with the same landingUrl and no state, because the code exchange
   * must carry the redirect URI used in the authorization request.
   */
  fun getCodeFlow(xdModule: XdGoogleAuthModule, landingUrl: URI, state: String?): OAuth2CodeFlow =
          OAuth2Client.builder(client)
                  .authServerURI(xdModule.url)
                  .build()
                  .codeFlow()
                  .addEncodedScope("profile")
                  .addEncodedScope("email")
                  .state(state)
                  .redirectUri(landingUrl)
                  .clientId(xdModule.clientId)
                  .build()

  @Throws(GoogleAuthenticationException::class)
  fun getUser(xdModule: XdGoogleAuthModule, landingUrl: URI, code: String): User {
    val token: String = try {
      val codeFlow = getCodeFlow(xdModule, landingUrl, null)
      // FORM sends the client credentials in the request body; only the raw token string is kept.
      codeFlow.codeHandler
              .exchange(xdModule.clientSecret ?: "", code, null, OAuth2TokenFlow.ClientAuth.FORM)
              .rawToken
    } catch (e: OAuth2TokenLoadException) {
      throw GoogleAuthenticationException.cantLoadToken(e)
    }

    return try {
      // Only a WebApplicationException from the Google+ call triggers the fallback; a
      // ProcessingException there skips it and goes straight to the outer handler.
      try {
        getGooglePlusUserProfile(token)
      } catch (ex: WebApplicationException) {
        logger.info("Failed to get Google+ profile", ex)
        getGoogleBasicProfile(token)
      }

    } catch (e: WebApplicationException) {
      throw GoogleAuthenticationException.cantFetchUser(e)
    } catch (e: ProcessingException) {
      throw GoogleAuthenticationException.cantFetchUser(e)
    }
  }

  /**
   * The fields parameter limits the response to GooglePlusUser.FIELDS, which is then mapped into
   * that class.
   */
  @Throws(WebApplicationException::class)
  private fun getGooglePlusUserProfile(token: String): User = client.target("https://www.googleapis.com/plus/v1")
          .path("people")
          .path("me")
          .queryParam("fields", GooglePlusUser.FIELDS)
          .request("application/json")
          .header("Authorization", "Bearer $token")
          .get(GooglePlusUser::class.java)


  @Throws(WebApplicationException::class)
  private fun getGoogleBasicProfile(token: String): User = client.target("https://www.googleapis.com/oauth2/v1/userinfo")
          .queryParam("fields", GoogleUser.FIELDS)
          .request("application/json")
          .header("Authorization", "Bearer $token")
          .get(GoogleUser::class.java)


  @Throws(GoogleAuthenticationException::class)
  fun getUserDetail(xdModule: XdGoogleAuthModule, landingUrl: URI, code: String, container: JetPassDAOContainer): GoogleUserDetails = getUser(xdModule, landingUrl, code).let {
    GoogleUserDetailsImpl().apply {
      authModule = container.jetPassAuthModuleDAO.wrapEntity(xdModule)
      identifier = it.identifier
      fullName = it.fullName
      // A returned email becomes an EmailContactImpl with the flag set to true; a null email stays
      // null.
      email = it.email?.let{ EmailContactImpl(it, true) }
      avatar = it.avatar
    }
  }


  companion object : KLogging()
}
