// Stand-in for the host's DAO error: the item asked for, or one it needs, is not there.
package jetbrains.jetpass.dao.api

class ItemNotFoundException(message: String) : RuntimeException(message)
