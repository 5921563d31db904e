/*
 * Common index, type and size properties, implemented by SearchBodyRequest.
 */
package com.dralero.wila.geosearch

interface SearchTarget {
    var index: String?
    var type: String?
    var size: Int?
}
