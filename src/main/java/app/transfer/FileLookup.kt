package app.transfer

import android.net.Uri
import app.util.Logger.companion as Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import androidx.documentfile.provider.DocumentFile

// Walks the folders of the path below the tree uri, creating missing ones, and creates the file in the last folder
internal fun createDocumentFile(clientHandler: ClientHandler, scope: CoroutineScope, uri: Uri, path: String): DocumentFile? {
    Logger.logDebugWithTag(tag,clientHandler.CreateDocumentMessage(uri,path))

    val startFolder = DocumentFile.fromTreeUri(clientHandler.context, uri)

    // Example: "a//b/x.bin" gives folders a and b and file x.bin; empty segments from leading or
    // doubled slashes are skipped.
    val paths = path.split("/")
    val filename = paths.last()
    var targetFolder = startFolder
    if(paths.count()>1) {
        for (i in 0 until paths.count() - 1) {
            if (paths[i].isNotEmpty()) {
                // findFile is tried first, createDirectory only when findFile gives null; once
                // targetFolder is null it stays null.
                targetFolder = targetFolder?.findFile(paths[i]) ?: targetFolder?.createDirectory(paths[i])
            }
        }
    }
    if (targetFolder == null) {
        return null
    }
    val writeFile = targetFolder.createFile("application/octet-stream",filename)

    // Cancellation is checked only after creation.
    if (!scope.isActive) {
        // Cancelled meanwhile: the created file is removed again
        writeFile?.delete()
        return null
    }
    Logger.logDebugWithTag(tag,clientHandler.CreateFileMessage(writeFile))
    return writeFile
}
