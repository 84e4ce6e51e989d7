// Stand-in for the entity-store DSL's helpers: defined fields, the entity type of a class, stored field names.
package kotlinx.dnq.util

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

fun <R : XdEntity> R.isDefined(property: KProperty1<R, *>) =
    property.name in entity.properties || !entity.links[property.name].isNullOrEmpty()

@Suppress("UNCHECKED_CAST")
val <T : XdEntity> Class<T>.entityType get() = getField("Companion").get(null) as XdEntityType<T>

@Suppress("UNUSED_PARAMETER")
fun <R : XdEntity> KProperty1<R, *>.getDBName(entityClass: KClass<R>) = name
