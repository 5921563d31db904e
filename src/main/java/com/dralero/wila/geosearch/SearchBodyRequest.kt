/*
 * Holds a search's index, type and result count, plus a body whose bool query carries one filter
 * and whose sort list carries sort specs; the second constructor wires that tree together.
 */
package com.dralero.wila.geosearch

data class SearchBodyRequest(
    override var index: String? = null,
    override var type: String? = null,
    override var size: Int? = null,
    var body: Body? = null
) : SearchTarget {

    /**
     * Must is built with match_all left null, and the single sort becomes a one-element list.
     */
    constructor(index: String?, type: String?,
        size: Int?, filter: QueryFilter, sort: Body.SortSpec)
            : this(index, type, size, Body(
        Body.Query(Body.Query.Bool(Body.Query.Bool.Must(), filter)), listOf(sort)
    ))

    data class Body(
        var query: Query? = null,
        var sort: List<SortSpec>? = null
    ) {

        data class Query(
            var bool: Bool? = null
        ) {

            data class Bool(
                var must: Must? = null,
                var filter: QueryFilter? = null
            ) {

                data class Must(
                    var match_all: Boolean? = null
                )
            }
        }

        interface SortSpec
    }

    interface QueryFilter
}
