/*
 * Describes a file category by numeric id, code and display name. isAudio and isVideo test the id
 * against the MediaCategory constants. FileTypeFinder maps a stored id back to the shared FileType
 * instance held by MediaCategory and falls back to OTHER for any id it does not list. The
 * companion object holds one shared finder and a comma-separated lowercase extension list for each
 * category.
 */
package app.download

import java.util.Locale

class FileType(val typeId: Int, val typeCode: String, val typeName: String) {
    val isAudio: Boolean
        get() {
            // Only typeId is compared, so a FileType built with id 3 counts as audio whatever its
            // code or name.
            return typeId == MediaCategory.AUDIO.fileType.typeId
        }

    val isVideo: Boolean
        get() {
            return typeId == MediaCategory.VIDEO.fileType.typeId
        }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true

        if (o !is FileType) return false

        if (typeId != o.typeId) return false
        if (typeCode != o.typeCode) return false
        if (typeName != o.typeName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = typeId
        result = 31 * result + typeCode.hashCode()
        result = 31 * result + typeName.hashCode()
        return result
    }

    override fun toString(): String {
        return "FileType(typeId=$typeId, typeCode=$typeCode, typeName=$typeName)"
    }

    class FileTypeFinder {
        /**
         * Branches are checked in order and the first matching id wins. Example: 2 returns VIDEO's
         * instance; an unlisted id such as 7 returns OTHER's.
         */
        fun findByTypeId(typeId: Int): FileType {
            return when (typeId) {
                MediaCategory.VIDEO.fileType.typeId -> MediaCategory.VIDEO.fileType
                MediaCategory.AUDIO.fileType.typeId -> MediaCategory.AUDIO.fileType
                MediaCategory.IMAGE.fileType.typeId -> MediaCategory.IMAGE.fileType
                MediaCategory.DOCUMENT.fileType.typeId -> MediaCategory.DOCUMENT.fileType
                MediaCategory.ARCHIVE.fileType.typeId -> MediaCategory.ARCHIVE.fileType
                MediaCategory.APPLICATION.fileType.typeId -> MediaCategory.APPLICATION.fileType
                else -> MediaCategory.OTHER.fileType
            }
        }
    }

    companion object {
        val finder = FileTypeFinder()
        val imageExtensions = "PNG,JPG,JPEG,GIF,WEBP,GIFV".lowercase(Locale.ENGLISH)
        val videoExtensions = "MP4,MOV,AVI,WEBM,M4V,WMV".lowercase(Locale.ENGLISH)
        val audioExtensions = "MP3,AAC,WAV,M4A,AIF,CDA,MID,MIDI,MPA,WMA,OGG".lowercase(Locale.ENGLISH)
        val documentExtensions = "DOC,DOCX,XLS,XLSX,CSV,PDF,PPT,PPTX,PSD,SVG".lowercase(Locale.ENGLISH)
        /**
         * "tar.gz" is a single entry that contains a dot.
         */
        val archiveExtensions = "ZIP,RAR,7Z,ARJ,TAR.GZ".lowercase(Locale.ENGLISH)
        val applicationExtensions = "APK".lowercase(Locale.ENGLISH)
        val otherExtensions = "TIF,TIFF,ODS,ODT,RTF,ODP".lowercase(Locale.ENGLISH)
    }
}
