package com.evtalin.gaming.data

/**
 * Graphics settings.
 *
 * The text form is positional: [encode] writes the fields in declaration
 * order separated by `|`, and [decode] reads them back by index. Fields
 * beyond the known ones are ignored and missing or unparsable ones fall back
 * to defaults, so new fields must only be added at the end.
 *
 * On decode, [renderScale] is clamped to 50–150 and [dpi] to 0–640.
 */
data class GfxConfig(
    val resolution: ResolutionMode = ResolutionMode.NATIVA,
    val customWidth: Int  = 720,
    val customHeight: Int = 1280,
    val quality: QualityLevel = QualityLevel.ALTA,
    val shadows: Boolean = true,
    val textures: TextureLevel = TextureLevel.ALTA,
    val antiAliasing: AaMode = AaMode.MSAA_2X,
    val fpsCap: Int = 60,
    val renderScale: Int = 100,
    val vsync: Boolean = true,
    val gpuRender: Boolean = true,
    val bloom: Boolean = true,
    val reflections: Boolean = true,
    val animationScale: Float = 0.5f,
    val refreshHz: Int = 0,
    val dpi: Int = 0
) {
    /**
     * Enums are written by ordinal, so reordering or inserting enum constants changes what stored
     * strings decode to. Booleans are written as 1 or 0.
     */
    fun encode(): String = listOf(
        resolution.ordinal, customWidth, customHeight, quality.ordinal,
        (if (shadows) 1 else 0), textures.ordinal, antiAliasing.ordinal,
        fpsCap, renderScale, (if (vsync) 1 else 0), (if (gpuRender) 1 else 0),
        (if (bloom) 1 else 0), (if (reflections) 1 else 0),
        animationScale.toString(), refreshHz, dpi
    ).joinToString("|")

    companion object {
        fun decode(raw: String?): GfxConfig? {
            // Null or blank input yields null, not a config of defaults.
            if (raw.isNullOrBlank()) return null
            val fields = raw.split("|")
            // A missing field or non-integer text gives the fallback. For "1|", field 1 is empty, so
            // customWidth becomes 720.
            fun intAt(index: Int, fallback: Int) = fields.getOrNull(index)?.toIntOrNull() ?: fallback
            // An ordinal outside an enum's range falls back to that field's default constant. A
            // boolean field reads true only for exactly 1, so 2 gives false.
            return GfxConfig(
                resolution = ResolutionMode.values().getOrNull(intAt(0, 0)) ?: ResolutionMode.NATIVA,
                customWidth  = intAt(1, 720),
                customHeight = intAt(2, 1280),
                quality = QualityLevel.values().getOrNull(intAt(3, 2)) ?: QualityLevel.ALTA,
                shadows = intAt(4, 1) == 1,
                textures = TextureLevel.values().getOrNull(intAt(5, 2)) ?: TextureLevel.ALTA,
                antiAliasing = AaMode.values().getOrNull(intAt(6, 1)) ?: AaMode.MSAA_2X,
                fpsCap = intAt(7, 60),
                renderScale = intAt(8, 100).coerceIn(50, 150),
                vsync = intAt(9, 1) == 1,
                gpuRender = intAt(10, 1) == 1,
                bloom = intAt(11, 1) == 1,
                reflections = intAt(12, 1) == 1,
                animationScale = fields.getOrNull(13)?.toFloatOrNull() ?: 0.5f,
                refreshHz = intAt(14, 0),
                dpi = intAt(15, 0).coerceIn(0, 640)
            )
        }
    }
}
