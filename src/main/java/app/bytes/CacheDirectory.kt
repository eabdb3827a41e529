/*
 * Resolves a cache directory path: it prefers the app's external cache directory, falls back to
 * the internal one, and returns an empty string if neither exists.
 */
package app.bytes

import android.content.Context
import java.io.File

/**
 * 获取Cache路径
 */
object CacheDirectory {

    fun getCacheDirPath(context: Context): String {
        // 获取外部存储的cache目录，外部存储不可用时可能返回空
        var cacheDir: File? = context.externalCacheDir
        // 上面得到的为空的话，我们就获取内部存储的Cache目录
        if (cacheDir == null) {
            cacheDir = context.cacheDir
        }
        // 最后的判断是，若你的以上两个目录为空，则返回一个空字符串
        return if (cacheDir != null) {
            cacheDir.absolutePath ?: ""
        } else {
            ""
        }
    }

}
