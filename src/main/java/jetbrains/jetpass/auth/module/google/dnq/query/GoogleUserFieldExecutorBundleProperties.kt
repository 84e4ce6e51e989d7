package jetbrains.jetpass.auth.module.google.dnq.query

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails

internal val GoogleUserFieldExecutorBundle1Property = XdGoogleUserDetails::identifier
internal val GoogleUserFieldExecutorBundle1Mapping = XdGoogleUserDetails::user
internal val GoogleUserFieldExecutorBundle2Property = XdGoogleUserDetails::fullName
internal val GoogleUserFieldExecutorBundle2Mapping = XdGoogleUserDetails::user
