/*
 * Holds a replaceable list of URL strings as a data class.
 */
package com.dravanex.taste.jsbridge.module

data class UploadQiniuSourcebean(var urlList: List<String>)
