/*
 * Wraps Google login failures in an AuthenticationException with a fixed code. A token failure
 * gets google-token-exchange-failed and the OAuth error, plus any non-empty developer message. A
 * profile fetch failure gets google-user-fetch.
 */
package jetbrains.jetpass.auth.module.google.dnq.ui.login

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException

class GoogleAuthenticationException private constructor(code: String, message: String, cause: Throwable)
  : AuthenticationException(code, message, cause) {
  companion object {
    fun cantLoadToken(e: OAuth2TokenLoadException) = GoogleAuthenticationException(
            "google-token-exchange-failed", "${e.error}" + (e.developerMessage?.takeIf(CharSequence::isNotEmpty)?.let { ": ${e.developerMessage}" } ?: ""), e)

    fun cantFetchUser(e: Exception) = GoogleAuthenticationException("google-user-fetch", "Cannot get Google user data", e)
  }
}
