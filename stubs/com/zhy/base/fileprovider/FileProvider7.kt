// Stand-in for FileProvider7 (com.zhy.base.fileprovider.FileProvider7), which hands out a
// content:// Uri for a file on Android 7+: hands on to androidx FileProvider with the authority
// "<package>.fileprovider" (the manifest's FileProvider; its paths must cover the file).
package com.zhy.base.fileprovider

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object FileProvider7 {

    @JvmStatic
    fun getUriForFile(context: Context?, file: File): Uri {
        val ctx = requireNotNull(context) { "FileProvider7.getUriForFile: no context" }
        return FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
    }
}
