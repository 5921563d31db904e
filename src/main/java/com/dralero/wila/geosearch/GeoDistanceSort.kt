/*
 * Sort spec that orders results by distance from one point, usable wherever a SortSpec is
 * accepted.
 */
package com.dralero.wila.geosearch

import com.dralero.wila.data.lists.GeoPoint
import com.dralero.wila.geosearch.SearchBodyRequest.Body.SortSpec

data class GeoDistanceSort(
    var _geo_distance: GeoDistance?
) : SortSpec {

    constructor(location: GeoPoint) : this(GeoDistance(location))

    /**
     * Unless overwritten, sorting is ascending in km with plane distance.
     */
    data class GeoDistance(
        var location: GeoPoint?,
        var order: String? = "asc",
        var unit: String? = "km",
        var distance_type: String? = "plane"
    )
}
