package files

import java.io.File

/** Copies a file to a new place, replacing what is there. */
object FileCopier {
    fun copyFile(source: File, target: File) {
        source.copyTo(target, overwrite = true)
    }

    fun copy(source: File, target: File) = copyFile(source, target)
}
