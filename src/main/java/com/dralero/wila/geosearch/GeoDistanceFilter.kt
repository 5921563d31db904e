/*
 * Radius filter usable as a QueryFilter, pairing a centre point with a distance string.
 */
package com.dralero.wila.geosearch

import com.dralero.wila.data.lists.GeoPoint
import com.dralero.wila.geosearch.SearchBodyRequest.QueryFilter

data class GeoDistanceFilter(
    var geo_distance: GeoDistance? = null
) : QueryFilter {

    /**
     * Arguments swap order here to match GeoDistance's declared field order.
     */
    constructor(location: GeoPoint, distance: String)
            : this(GeoDistance(distance, location))

    data class GeoDistance(
        var distance: String? = null,
        var location: GeoPoint? = null
    )
}
