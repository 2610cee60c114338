package com.evtalin.gaming.session

import com.evtalin.core.model.FeatureKey

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Funciones desbloqueadas temporalmente, guardadas sólo en memoria
 * mientras dura la instancia.
 */
class TempUnlockManager {
    private val _unlocked = MutableStateFlow<Set<FeatureKey>>(emptySet())
    val unlocked: StateFlow<Set<FeatureKey>> = _unlocked.asStateFlow()

    fun unlock(feature: FeatureKey) {
        _unlocked.value = _unlocked.value + feature
    }

    /** Comprueba acceso a una función Pro: requiere Pro o que la función
     *  se haya desbloqueado temporalmente. */
    fun isUnlocked(feature: FeatureKey, isPro: Boolean): Boolean = isPro || feature in _unlocked.value
}
