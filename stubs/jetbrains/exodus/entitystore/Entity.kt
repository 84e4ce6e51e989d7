// Stand-in for the entity store: records of one type with named properties and links, kept in memory.
package jetbrains.exodus.entitystore

class Entity(val type: String) {
    val properties = HashMap<String, Comparable<*>>()
    val links = HashMap<String, MutableSet<Entity>>()
}

/**
 * Kept in memory only, unlike Xodus, which persists to disk.
 */
object EntityStore {
    private val entities = HashMap<String, MutableList<Entity>>()

    fun start() = entities.clear()

    fun newEntity(type: String) = Entity(type).also { entities.getOrPut(type) { mutableListOf() } += it }

    fun getAll(type: String): List<Entity> = entities[type].orEmpty().toList()
}
