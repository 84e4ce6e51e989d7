// Stand-in for the entity-store DSL's queries: lazy queries over the in-memory entities.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlin.reflect.KProperty1

class XdQuery<out T : XdEntity>(private val items: () -> List<T>) {
    fun toList() = items()
}

class NodeBase(val matches: (Entity) -> Boolean)

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase) = XdQuery { toList().filter { node.matches(it.entity) } }

fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase) = all().query(node)

fun <T : XdEntity> XdEntityType<T>.emptyQuery() = XdQuery<T> { emptyList() }

fun <T : XdEntity> XdQuery<T>.firstOrNull() = toList().firstOrNull()

fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase) = query(node).firstOrNull()

fun <S : XdEntity, T : XdEntity> XdQuery<S>.mapDistinct(mapping: KProperty1<S, T?>) =
    XdQuery { toList().mapNotNull(mapping::get).distinct() }

infix fun String.eq(value: Comparable<*>?) = NodeBase { it.properties[this] == value }

infix fun <R : XdEntity, T : Comparable<*>> KProperty1<R, T?>.eq(value: T?) = name eq value

@JvmName("linkEq")
infix fun <R : XdEntity, T : XdEntity> KProperty1<R, T?>.eq(value: T) = NodeBase { value.entity in it.links[name].orEmpty() }

infix fun <R : XdEntity, T : XdEntity> KProperty1<R, XdQuery<T>>.matches(node: NodeBase) =
    NodeBase { it.links[name].orEmpty().any(node.matches) }
