package com.evtalin.gaming.ads

/** Resultado del anuncio de MonetagAdActivity: true solo si se vio hasta el final. */
object MonetagAdEvents {
    var onFinished: ((Boolean) -> Unit)? = null
}
