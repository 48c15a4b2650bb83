/*
 * Finds media files through a MediaStore query, splits them into removable or internal storage,
 * and groups them into batches. queryMediaPaths does the core work: the two query helpers only fix
 * its storage flag, and groupFilesIntoBuckets calls it and then strips the storage root from each
 * path. The root helpers choose a removable or primary storage path by API level. All members sit
 * in the companion object and share no state.
 */
package app.transfer

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.provider.MediaStore
import app.backup.request.FileBatch
import app.util.Logger.companion as Logger
import java.io.File

abstract class MediaPathFinder {

    companion object {
        fun queryRemovableFiles(context: Context, uri: Uri, backupAsiType: String, backupOsVersion: Int): List<String> {
            return queryMediaPaths(context, uri, true, backupAsiType, backupOsVersion)
        }

        fun queryInternalFiles(context: Context, uri: Uri, backupAsiType: String, backupOsVersion: Int): List<String> {
            return queryMediaPaths(context, uri, false, backupAsiType, backupOsVersion)
        }

        @SuppressLint("WrongConstant")
        @Suppress("DEPRECATION")
        fun queryMediaPaths(context: Context, uri: Uri, findRemovableFile: Boolean, backupAsiType: String, backupOsVersion: Int): List<String> {
            val filePaths = ArrayList<String>()
            var cursor: Cursor? = null
            var message: StringBuilder? = null

            try {
                var selection: String? = null
                if (backupAsiType == "iOS") {
                    // Exclude avif images for older iOS source versions
                    if (backupOsVersion < 9016000) {
                        selection = MediaStore.Images.Media.DATA + " NOT LIKE '%.avif'";
                    }
                }

                cursor = context.contentResolver?.query(uri, null, selection, null, MediaStore.Images.Media.SIZE + " DESC")

                if (cursor != null && cursor.moveToFirst()) {
                    // message stays null when the query returns no rows, so the log line then
                    // shows null.
                    message = StringBuilder(String.format("MediaStore.Images = %s\n\n", cursor.count))
                    do {
                        val id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID))
                        val title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE))
                        val path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))

                        message.append("ID:$id title:$title path:$path")
                        val currentFile = File(path)

                        if (currentFile.exists() && currentFile.length() > 0L) {
                            // From Lollipop on, the check is made per file, and a file whose check
                            // throws is treated as internal.
                            val isRemovable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                try {
                                    Environment.isExternalStorageRemovable(File(path))
                                } catch (e: Exception) {
                                    false
                                }
                            } else {
                                try {
                                    // Before Lollipop, a path under a non-removable primary
                                    // storage root is internal, and any other path outside /system
                                    // counts as removable.
                                    if (!Environment.isExternalStorageRemovable() && path.startsWith(getExternalStorageRoot())) {
                                        false
                                    } else {
                                        // Ignore system file paths.
                                        !path.startsWith("/system")
                                    }
                                } catch (e: Exception) {
                                    false
                                }
                            }
                            message.append("\n parent isRemovable: $isRemovable")

                            if ((findRemovableFile && isRemovable) || (!findRemovableFile && !isRemovable)) {
                                filePaths.add(path)
                            }

                            message.append("\n")
                        }
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                cursor?.close()
            }

            Logger.logDebug { "check media [$uri] files : $message" }

            return filePaths
        }

        /**
         * Returns an empty string when no removable storage is found; when several volumes are
         * removable, the last one in the loop wins.
         */
        fun getRemovableStorageRoot(context: Context): String {
            var removablePath = ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager

                for (volume in storageManager.storageVolumes) {
                    if (volume.isRemovable) {
                        removablePath = "/storage/" + volume.uuid
                    }
                    Logger.logDebug { "check StorageManager#getStorageVolumes: $volume and removable ${volume.isRemovable}" }

                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val dirs = context.getExternalFilesDirs(null)
                for (dir in dirs) {
                    if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                        // Strips the app-specific suffix so only the volume root is left, e.g.
                        // /storage/sdcard1/Android/data/<package>/files becomes /storage/sdcard1.
                        removablePath = dir.path.replace("/Android/data/${context.packageName}/files", "")
                    }
                }
            } else {
                val envRemovableStorage = System.getenv("REMOVABLE_STORAGE_PATH")
                // On older versions, primary storage is used if it is removable; otherwise the
                // REMOVABLE_STORAGE_PATH variable is used, with the value undefined treated as
                // unset.
                if (Environment.isExternalStorageRemovable()) {
                    removablePath = Environment.getExternalStorageDirectory().path
                } else if (envRemovableStorage != null && envRemovableStorage != "undefined") {
                    removablePath = envRemovableStorage
                }
            }

            return removablePath
        }

        fun getExternalStorageRoot(): String {
            return Environment.getExternalStorageDirectory().path
        }

        /**
         * Creates min(bucketSize, file count) batches, so no batch is left empty when there is at
         * least one file.
         */
        fun groupFilesIntoBuckets(context: Context, uri: Uri, removable: Boolean, bucketSize: Int, backupAsiType: String, backupOsVersion: Int): List<FileBatch> {
            val fileBatchList = ArrayList<FileBatch>()
            val mediaFileList = queryMediaPaths(context, uri, removable, backupAsiType, backupOsVersion)

            val realBucketSize = if (bucketSize > mediaFileList.size) mediaFileList.size else bucketSize

            (0 until realBucketSize).forEach { batchIndex ->
                fileBatchList.add(FileBatch((ArrayList<String>()), ArrayList<Long>(), 0, batchIndex))
            }

            val path = if (removable) getRemovableStorageRoot(context) else getExternalStorageRoot()

            // With bucketSize 3 and seven files, indexes 0-2 go to buckets 0,1,2, indexes 3-5 go
            // to 2,1,0, and index 6 goes to 0. The files arrive largest first, so this order
            // spreads large files across the batches. With fewer files than bucketSize, each index
            // stays below the file count and so fits the shorter list.
            mediaFileList.forEachIndexed { index, filePath ->
                val file = File(filePath)
                // Distribute files across buckets in a back-and-forth order
                val bucketIndex = if ((index / bucketSize) % 2 == 0) index % bucketSize else bucketSize - 1 - (index % bucketSize)
                // Stores the path relative to the chosen root; if the root does not occur in the
                // path, substringAfter keeps the whole path.
                fileBatchList[bucketIndex].names.add(file.path.substringAfter(path))
                // Sizes line up by position with names in the same batch.
                fileBatchList[bucketIndex].sizes.add(file.length())
                // Grows by one per file, so count holds a file count; byte lengths go into
                // sizes.
                fileBatchList[bucketIndex].count += 1
            }

            return fileBatchList
        }

        /**
         * Sends the request as a broadcast, so it returns without waiting for any scan.
         */
        fun scanMediaFile(context: Context) {
            context.sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://")
                )
            )
        }
    }
}
