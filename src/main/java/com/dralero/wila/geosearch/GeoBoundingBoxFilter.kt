/*
 * Rectangular geographic filter usable wherever a QueryFilter is accepted; a corner-point
 * constructor fills the nested box and location holders.
 */
package com.dralero.wila.geosearch

import com.dralero.wila.data.lists.GeoPoint
import com.dralero.wila.geosearch.SearchBodyRequest.QueryFilter

data class GeoBoundingBoxFilter(
    var geo_bounding_box: GeoBoundingBox? = null
) : QueryFilter {

    /**
     * Top and bottom take the points' latitudes, left and right their longitudes.
     */
    constructor(topLeft: GeoPoint, bottomRight: GeoPoint)
            : this(GeoBoundingBox(GeoBoundingBox.BoundingBoxLocation(
        topLeft.lat, topLeft.lon, bottomRight.lat, bottomRight.lon
    )))

    data class GeoBoundingBox(
        var location: BoundingBoxLocation? = null
    ) {

        data class BoundingBoxLocation(
            var top: Double? = null,
            var left: Double? = null,
            var bottom: Double? = null,
            var right: Double? = null
        )
    }
}
