package com.yolanda.jsbridgelib.image

import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.yolanda.jsbridgelib.util.LogUtils

object PhotoHelper {

    private val projection = arrayOf(
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DATE_MODIFIED
    )

    @RequiresApi(Build.VERSION_CODES.R)
    private fun createSqlQueryBundle(
        sortClause: String?,
        page: Int
    ): Bundle? {
        if (sortClause == null) {
            return null
        }
        val queryArgs = Bundle()
        queryArgs.putString(
            ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
            sortClause
        )
        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, mPageSize)
        queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, page * mPageSize)
        return queryArgs
    }


    /**
     * 获取手机相册
     */
    fun queryMediaStoreImages(context: Context, page: Int): List<Uri> {
        val imageList = mutableListOf<Uri>()
        val uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Below API 30 the page limit and offset are carried inside the sort clause. For example,
        // page 2 gives "limit 100 offset 200", and page 0 gives the first 100 newest images.
        val sortClause =
            "${MediaStore.Images.Media.DATE_ADDED} DESC limit $mPageSize offset ${page * mPageSize}"
        var cursor: Cursor? = null
        try {
            // From API 30, which rejects limit and offset in the sort clause, they go in through
            // the query-args Bundle. Older versions pass the sort clause as the sortOrder argument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bundle = createSqlQueryBundle("${MediaStore.Images.Media.DATE_ADDED} DESC", page)
                cursor = context.contentResolver.query(uri, projection, bundle, null)
            } else {
                cursor = context.contentResolver.query(uri, projection, null, null, sortClause)
            }
        } catch (e: Exception) {
            LogUtils.d("获取手机相册错误")
        }
        cursor?.let {
            // Only _ID is read. Each id is appended to the external images URI to form that
            // image's content URI.
            val idColumn = it.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            while (it.moveToNext()) {
                val id = it.getLong(idColumn)
                val contentUri: Uri =
                    Uri.withAppendedPath(uri, id.toString())
                imageList.add(contentUri)
            }
            it.close()
        }

        return imageList
    }

    private const val mPageSize = 100
}
