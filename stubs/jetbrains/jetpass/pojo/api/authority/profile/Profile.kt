// Stand-in for the host's profile helpers: a plain e-mail contact, and user names made from e-mails and names.
package jetbrains.jetpass.pojo.api.authority.profile

import jetbrains.jetpass.api.authority.profile.EmailContact

class EmailContactImpl(private val email: String?, private val verified: Boolean) : EmailContact {
    override fun getEmail() = email

    override fun isVerified() = verified
}

object EmailUtils {
    fun getUsernameOrEmail(email: String) = email.substringBefore('@').ifEmpty { email }
}

object LoginUtils {
    /** Replaces each run of characters that a login may not hold with '_'. */
    fun fix(name: String) = name.trim().replace(Regex("[^\\p{L}\\p{N}._-]+"), "_")
}
