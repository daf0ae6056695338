/*
 * Holds the list of images passed to the page.
 */
package com.dravanex.taste.jsbridge.module

import com.dravanex.taste.util.image.H5ImageBean

data class PickImagebean(var imageList: MutableList<H5ImageBean>)
