/*
 * Fixes one FileType instance per category. These are the instances that FileTypeFinder returns
 * and that isAudio and isVideo compare against. Ids run 1 to 5 and 8 to 10.
 */
package app.download

enum class MediaCategory(val fileType: FileType) {
    IMAGE(
        FileType(
            typeId = 1,
            typeCode = "image",
            typeName = "Image"
        )
    ),
    VIDEO(
        FileType(
            typeId = 2,
            typeCode = "video",
            typeName = "Video"
        )
    ),
    AUDIO(
        FileType(
            typeId = 3,
            typeCode = "audio",
            typeName = "Audio"
        )
    ),
    GIF(
        FileType(
            typeId = 4,
            typeCode = "gif",
            typeName = "GIF"
        )
    ),
    OTHER(
        FileType(
            typeId = 5,
            typeCode = "other",
            typeName = "Other"
        )
    ),

    /**
     * Ids 6 and 7 are assigned to no category, so findByTypeId maps them to OTHER.
     */
    DOCUMENT(
        FileType(
            typeId = 8,
            typeCode = "document",
            typeName = "Document"
        )
    ),
    ARCHIVE(
        FileType(
            typeId = 9,
            typeCode = "archive",
            typeName = "Archive"
        )
    ),
    APPLICATION(
        FileType(
            typeId = 10,
            typeCode = "application",
            typeName = "Application"
        )
    );

    /** The code also asks for the category's FileType as a call. */
    fun fileType(): FileType = fileType
}
