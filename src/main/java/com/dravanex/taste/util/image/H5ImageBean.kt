/*
 * Holds one picked image as a local URL plus a file path.
 */
package com.dravanex.taste.util.image

data class H5ImageBean(
    var url: String = "",
    var path: String = ""
)
