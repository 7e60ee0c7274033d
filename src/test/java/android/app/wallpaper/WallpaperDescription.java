package android.app.wallpaper;

/**
 * Android 16's WallpaperDescription, which SDK 35 lacks: Robolectric 4.18.1's ShadowWallpaperManager
 * names it in its methods, so WallpaperManager fails to load without it (a Gradle build finds it in
 * the compile SDK's android.jar on the test class path). Nothing on SDK 35 makes one.
 */
public final class WallpaperDescription {
	private WallpaperDescription() {
	}
}
