// Stand-in for Android's wallpaper service under Robolectric: setBitmap keeps the bitmap, and
// `bitmap` reads it back. Registered for every run through robolectric.properties.
package wallpaper

import android.app.WallpaperManager
import android.graphics.Bitmap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WallpaperManager::class)
class ShadowWallpaperManager {
    var bitmap: Bitmap? = null
        private set

    /**
     * Keeps the object itself; the platform compresses it for the wallpaper service.
     */
    @Implementation
    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
    }
}
