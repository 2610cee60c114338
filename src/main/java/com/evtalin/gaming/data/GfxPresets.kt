/*
 * Supplies a fixed set of four graphics presets, each pairing a lookup key and display text with a
 * ready GfxConfig, and resolves a key to one of them. Callers pass a key to get, which scans the
 * list and falls back to the second entry when nothing matches.
 */
package com.evtalin.gaming.data

object GfxPresets {
    /**
     * Order matters: get falls back to index 1 (BALANCED), so inserting an entry before it changes
     * the fallback. Fields not set here keep GfxConfig defaults, so SAVE still has vsync and
     * gpuRender on. Subtitles are fixed text and must be edited by hand when a config changes.
     */
    val all: List<GfxPreset> = listOf(
        GfxPreset(
            key = "SAVE", label = "Ahorro", subtitle = "720p · sin sombras · 30 FPS",
            config = GfxConfig(
                resolution = ResolutionMode.P720, quality = QualityLevel.BAJA,
                shadows = false, textures = TextureLevel.BAJA,
                antiAliasing = AaMode.DESACTIVADO, fpsCap = 30,
                renderScale = 70, bloom = false, reflections = false, animationScale = 0f
            )
        ),
        GfxPreset(
            key = "BALANCED", label = "Equilibrado", subtitle = "Nativa · calidad media · 60 FPS",
            config = GfxConfig(
                resolution = ResolutionMode.NATIVA, quality = QualityLevel.MEDIA,
                shadows = true, textures = TextureLevel.MEDIA,
                antiAliasing = AaMode.MSAA_2X, fpsCap = 60,
                renderScale = 100, animationScale = 0.5f
            )
        ),
        GfxPreset(
            key = "PERF", label = "Rendimiento", subtitle = "720p · sin sombras · 90 FPS",
            config = GfxConfig(
                resolution = ResolutionMode.P720, quality = QualityLevel.BAJA,
                shadows = false, textures = TextureLevel.BAJA,
                antiAliasing = AaMode.DESACTIVADO, fpsCap = 90,
                renderScale = 85, bloom = false, reflections = false, animationScale = 0f
            )
        ),
        GfxPreset(
            key = "MAX", label = "Máximo", subtitle = "1080p · Ultra · sombras y MSAA 4x",
            config = GfxConfig(
                resolution = ResolutionMode.P1080, quality = QualityLevel.ULTRA,
                shadows = true, textures = TextureLevel.ALTA,
                antiAliasing = AaMode.MSAA_4X, fpsCap = 120,
                renderScale = 100, bloom = true, reflections = true, animationScale = 0.5f
            )
        )
    )

    /**
     * Key matching is exact and case-sensitive, so an unknown key such as "save" returns BALANCED
     * rather than null.
     */
    fun get(key: String): GfxPreset = all.firstOrNull { it.key == key } ?: all[1]
}
