/*
 * Adapts a Google profile with an id, display name, image URL and emails to the User interface.
 * FIELDS names the same fields as a selector string.
 */
package jetbrains.jetpass.auth.module.google.dnq.ui.login

class GooglePlusUser : User {
    lateinit var id: String
    var displayName: String? = null
    var image: Image? = null
    var emails: List<Email> = emptyList()

    override fun getIdentifier(): String = id

    override fun getFullName(): String? {
        return displayName
    }

    override fun getEmail(): String? {
        // Prefers the first email typed "account" and otherwise takes the first email. For
        // example, [(a, home), (b, account)] gives b, and an empty list gives null.
        val mainEmail = emails.firstOrNull { it.type == Email.ACCOUNT_TYPE } ?: emails.firstOrNull()
        return mainEmail?.value
    }

    override fun getAvatar(): String? {
        return image?.url?.let { removeSizeParameter(it) }
    }

    override fun toString(): String = "[Google: $id]"

    class Email {
        var value: String? = null
        var type: String? = null

        companion object {
            val ACCOUNT_TYPE = "account"
        }
    }

    class Image {
        var url: String? = null
    }

    companion object {
        const val FIELDS = "id,displayName,image/url,emails(value,type)"
    }
}
