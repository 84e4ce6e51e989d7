// Stand-in for the host's transactions: runs the block as one transaction on the in-memory store.
package jetbrains.jetpass.dnq

import jetbrains.exodus.entitystore.EntityStore

fun <T> legacyTransactional(block: () -> T): T = synchronized(EntityStore, block)
