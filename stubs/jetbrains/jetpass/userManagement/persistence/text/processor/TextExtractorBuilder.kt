// Stand-in for the host's text index: the text of an entity is the values of the properties registered with prop.
package jetbrains.jetpass.userManagement.persistence.text.processor

import kotlinx.dnq.XdEntity
import kotlin.reflect.KProperty1

class TextExtractorBuilder<T : XdEntity> {
    private val properties = mutableListOf<KProperty1<T, *>>()

    fun prop(property: KProperty1<T, *>) {
        properties += property
    }

    fun text(entity: T) = properties.mapNotNull { it.get(entity) }.joinToString(" ")
}
