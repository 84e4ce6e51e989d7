// Stand-in for the entity-store DSL: entity wrappers, entity types and the property and link delegates.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityStore
import kotlinx.dnq.query.XdQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class XdEntity(val entity: Entity) {
    override fun equals(other: Any?) = other is XdEntity && other.entity === entity
    override fun hashCode() = System.identityHashCode(entity)
}

private val entityTypes = HashMap<String, XdEntityType<*>>()

private fun wrap(entity: Entity): XdEntity = entityTypes.getValue(entity.type).wrap(entity)

abstract class XdEntityType<out T : XdEntity>(val entityTypeName: String) {
    init {
        entityTypes[entityTypeName] = this
    }

    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity) = javaClass.enclosingClass.getConstructor(Entity::class.java).newInstance(entity) as T

    open fun new(init: T.() -> Unit = {}): T = wrap(EntityStore.newEntity(entityTypeName)).apply(init)

    fun all() = XdQuery { EntityStore.getAll(entityTypeName).map(::wrap) }
}

class XdProperty<T>(private val default: T?, private val trimmed: Boolean = false) : ReadWriteProperty<XdEntity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = (thisRef.entity.properties[property.name] ?: default) as T

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        val stored = if (trimmed && value is String) value.trim() else value
        if (stored == null) thisRef.entity.properties.remove(property.name)
        else thisRef.entity.properties[property.name] = stored as Comparable<*>
    }
}

fun xdStringProp(trimmed: Boolean = false) = XdProperty<String?>(null, trimmed)

/**
 * Unset, this property reads as null with no check, unlike kotlinx.dnq, where reading a required
 * property that has not been set throws.
 */
fun xdRequiredStringProp() = XdProperty<String>(null)

fun xdBooleanProp() = XdProperty(false)

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> xdLink0_1() = object : ReadWriteProperty<XdEntity, T?> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) =
        thisRef.entity.links[property.name]?.firstOrNull()?.let { wrap(it) as T }

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T?) {
        if (value == null) thisRef.entity.links.remove(property.name)
        else thisRef.entity.links[property.name] = mutableSetOf(value.entity)
    }
}

/**
 * This link gives a read-only query with no way to add or remove entities, so callers edit
 * entity.links directly. In kotlinx.dnq, by contrast, a 0..N link gives a mutable query with add
 * and remove.
 */
@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> xdLink0_N() = ReadOnlyProperty<XdEntity, XdQuery<T>> { thisRef, property ->
    XdQuery { thisRef.entity.links[property.name].orEmpty().map { wrap(it) as T } }
}
