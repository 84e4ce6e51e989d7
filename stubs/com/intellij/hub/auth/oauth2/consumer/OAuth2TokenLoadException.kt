// Replacement for the OAuth2 client library's error: the token server refused the exchange.
package com.intellij.hub.auth.oauth2.consumer

class OAuth2TokenLoadException(val error: String?, val developerMessage: String?) : Exception("$error: $developerMessage")
