package jetbrains.jetpass.auth.module.google.dnq.ui.login

import javax.ws.rs.core.UriBuilder

/** Drops the `sz` size parameter from an avatar URL and keeps the rest. */
fun removeSizeParameter(url: String): String = UriBuilder.fromUri(url).replaceQueryParam("sz").toTemplate()
