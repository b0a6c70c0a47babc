/*
 * Hosts Flutter content through FlutterActivity and adds no behaviour of its own.
 */
package com.zaltatia.ai.wallpapers.art.background.anime_wallpaper.aiphoto

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()
