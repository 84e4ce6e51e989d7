// Stand-in for the host's suggestions: the DAO container at top level, and a builder that filters what may be read.
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

lateinit var daoContainer: JetPassDAOContainer

class SuggestBuilder<T : XdEntity> {
    private var filterIsReadable: (XdQuery<T>) -> XdQuery<T> = { it }

    fun setFilterIsReadable(filter: (XdQuery<T>) -> XdQuery<T>) {
        filterIsReadable = filter
    }

    fun suggest(query: XdQuery<T>) = filterIsReadable(query)
}
