// A stand-in on the test host's side, not app code: Robolectric 4.18.1's WallpaperManager shadow names this
// SDK 36 class in its method signatures, and android-all for SDK 35 lacks it, so WallpaperManager (which the
// widget configure screen uses) can't load without it. Nothing calls it.
package android.app.wallpaper;

/**
 * Empty here; Android's class carries wallpaper fields and methods.
 */
public final class WallpaperDescription {
}
