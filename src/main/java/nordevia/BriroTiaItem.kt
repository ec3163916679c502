package nordevia

import android.graphics.Bitmap

/**
 * The id identifies a cropped bitmap in the list of scanned items.
 */
data class BriroTiaItem(
    // data class to represent a scanned item with bitmap and ID
    val croppedBitmap: Bitmap,
    val id: Int
)
