package com.evtalin.gaming.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val TAG = "EvtaLinAds"
/**
 * Retries per load chain are numbered 1 to MAX_ATTEMPTS. After that, only a new load call starts
 * again.
 */
private const val MAX_ATTEMPTS = 5

/**
 * Gestor de anuncios tolerante a fallos.
 *
 * Garantias:
 *  - El SDK de anuncios se inicializa de forma protegida (ningun crash al arrancar).
 *  - Cada llamada al SDK va dentro de try/catch: si algo falla, simplemente no se muestra publicidad.
 *  - Si la carga de un anuncio falla, se reintenta en segundo plano con espera creciente.
 *  - Si la inicializacion tarda en responder, se libera la publicidad igualmente
 *     para no dejar al usuario sin anuncios.
 */
class AdManager(context: Context) {

    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())

    private var initialized = false

    // Recursos cargados (si fallan, se vuelven a pedir)
    private var interstitial: InterstitialAd? = null
    private var rewarded: RewardedAd? = null
    private var paused = false
    // The caller of a rewarded wait whose poll is pending; a pause or disable that drops the poll
    // answers it with false.
    private var rewardedWaiter: ((Boolean) -> Unit)? = null

    // Consentimiento (GDPR / ePrivacy)
    private val consentInformation: ConsentInformation =
        UserMessagingPlatform.getConsentInformation(appContext)

    // Anuncio de respaldo (Monetag), con su propio tiempo minimo.
    private val monetag = MonetagAds(appContext)

    // Tiempo del ultimo anuncio intersticial ya mostrado y su intervalo.
    private var lastInterstitialAt = System.currentTimeMillis()
    /**
     * setInterval floors this at 30 s, so passing 10_000 stores 30_000.
     */
    private var intervalMs = 120_000L

    private val _consentGranted = MutableStateFlow(false)
    val consentGranted: StateFlow<Boolean> = _consentGranted.asStateFlow()

    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready.asStateFlow()

    /** Pide consentimiento y, si procede, muestra el formulario GDPR. */
    fun prepare(activity: Activity) {
        // El SDK se inicializa aun sin consentimiento; sin el, AdMob puede
        // servir anuncios no personalizados.
        initSdk()

        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()
        try {
            consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                {
                    // El formulario se muestra aparte; si falla, seguimos sin pedir
                    // consentimiento y con el SDK ya inicializado.
                    try {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                            if (formError != null) Log.w(TAG, "Formulario de consentimiento: ${formError.message}")
                            finishConsent(allowWithoutConsent = false)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "No se pudo mostrar el formulario de consentimiento", e)
                        finishConsent(allowWithoutConsent = true)
                    }
                },
                { error ->
                    Log.w(TAG, "Consentimiento no disponible: ${error.message}")
                    finishConsent(allowWithoutConsent = true)
                }
            )
        } catch (e: Exception) {
            Log.w(TAG, "Error al pedir consentimiento", e); finishConsent(allowWithoutConsent = true)
        }
    }

    private fun initSdk() {
        if (initialized) return
        // The flag is set before initialize so later prepare or finishConsent calls don't start it
        // again. It is reset on exception so a later call can retry.
        initialized = true
        try {
            MobileAds.initialize(appContext) {
                _ready.value = true
                // This overwrites whatever finishConsent stored earlier with canRequestAds alone.
                _consentGranted.value = consentInformation.canRequestAds()
                loadInterstitial()
                loadRewarded()
            }
        } catch (e: Exception) {
            // Si el SDK falla al arrancar, dejamos la app funcionando sin anuncios.
            initialized = false
            Log.w(TAG, "No se pudo inicializar AdMob", e)
        }
        // Liberar la publicidad si el callback de inicializacion tarda demasiado.
        handler.postDelayed({
            if (!_ready.value) {
                _ready.value = true
                // This only raises consentGranted, never lowers it.
                if (!_consentGranted.value) {
                    _consentGranted.value = consentInformation.canRequestAds()
                }
                loadInterstitial()
                loadRewarded()
            }
        }, 4000L)
    }

    private fun finishConsent(allowWithoutConsent: Boolean = false) {
        val canRequest = consentInformation.canRequestAds()
        // When the SDK can request ads this is true. Otherwise it takes the caller's flag: false
        // after the form ran, true when consent info or the form could not be obtained.
        _consentGranted.value = if (canRequest) true else allowWithoutConsent
        // initSdk returns at once if already started, so this only matters when prepare's init
        // threw.
        if (!_ready.value) initSdk() else {
            loadInterstitial(); loadRewarded()
        }
    }

    // -- Configuracion --------------------------------------------------

    fun setInterval(ms: Long) { intervalMs = ms.coerceAtLeast(30_000L) }

    /** Si conviene mostrar anuncios (no Pro y SDK listo). El consentimiento no
     *  bloquea la carga: si el usuario no lo dio, AdMob sirve anuncios no personalizados. */
    fun canShowAds(isPro: Boolean): Boolean = !isPro && _ready.value

    /** Vuelve a pedir anuncios por si no se llegaron a cargar. */
    fun refresh() {
        if (!_ready.value) return
        loadInterstitial(); loadRewarded()
    }

    // -- Pausa por baja latencia ------------------------------------------------

    fun setLowLatency(enabled: Boolean) {
        paused = enabled
        // Durante la baja latencia no debe interrumpir NINGUN anuncio: ni el SDK de
        // AdMob (intersticial/recompensado) ni el Monetag de respaldo.
        monetag.setLowLatency(enabled)
        if (enabled) {
            // This drops every pending post on this handler: load retries, rewarded polls and the
            // 4 s init timer. A dropped poll's caller gets false.
            handler.removeCallbacksAndMessages(null)
            rewardedWaiter?.invoke(false); rewardedWaiter = null
            interstitial = null; rewarded = null
        } else {
            refresh()
        }
    }

    /** Desactiva la publicidad: descarta los anuncios cargados y no carga nada mas. */
    fun disable() {
        handler.removeCallbacksAndMessages(null)
        rewardedWaiter?.invoke(false); rewardedWaiter = null
        interstitial = null
        rewarded = null
        monetag.setEnabled(false)
        _consentGranted.value = false
    }

    private fun retry(attempt: Int, action: () -> Unit) {
        if (attempt <= MAX_ATTEMPTS) {
            // Linear backoff of 2 s per attempt: attempt 1 waits 2000 ms and attempt 5 waits 10000
            // ms. Since attempts stop after MAX_ATTEMPTS, the 30 s cap is never reached.
            handler.postDelayed({ action() }, (2000L * attempt).coerceAtMost(30_000L))
        }
    }

    // -- Intersticial -------------------------------------------------------------

    fun loadInterstitial(attempt: Int = 0) {
        // Loads are skipped while paused, before ready, or while an ad is already held. This makes
        // repeated calls harmless.
        if (paused || !_ready.value || interstitial != null) return
        try {
            InterstitialAd.load(appContext, "ca-app-pub-0000000000000000/0000000000", AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) { interstitial = ad }
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        interstitial = null
                        Log.w(TAG, "Intersticial sin anuncio (${error.code}): ${error.message}")
                        retry(attempt + 1) { loadInterstitial(attempt + 1) }
                    }
                })
        } catch (e: Exception) { Log.w(TAG, "Error cargando intersticial", e); retry(attempt + 1) { loadInterstitial(attempt + 1) } }
    }

    /** Muestra el intersticial si hay uno listo; si no, pide cargar uno. */
    fun maybeShowInterstitial(activity: Activity, isPro: Boolean): Boolean {
        if (paused || isPro) return false
        val now = System.currentTimeMillis()
        // lastInterstitialAt starts at construction, so the first interstitial waits a full
        // interval, 120 s by default.
        if (now - lastInterstitialAt < intervalMs) return false
        // With no ad ready, a load is started and false is returned so the caller can choose
        // another ad.
        val ad = interstitial ?: run { loadInterstitial(); return false }
        // The time is recorded before show, so a failed show still counts against the interval.
        lastInterstitialAt = now
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() { interstitial = null; loadInterstitial() }
            override fun onAdFailedToShowFullScreenContent(error: AdError) { interstitial = null; loadInterstitial() }
        }
        ad.show(activity)
        return true
    }

    /**
     * Anuncio de respaldo con Monetag. Devuelve true si se mostro.
     * - force=true ignora la espera minima.
     */
    fun showMonetag(activity: Activity, isPro: Boolean, force: Boolean = false, minSeconds: Int = 15): Boolean =
        monetag.maybeShow(activity, isPro, force, minSeconds)

    // -- Premiado ---------------------------------------------------------------

    fun loadRewarded(attempt: Int = 0) {
        if (paused || !_ready.value || rewarded != null) return
        try {
            RewardedAd.load(appContext, "ca-app-pub-0000000000000000/1111111111", AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(ad: RewardedAd) { rewarded = ad }
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        rewarded = null
                        Log.w(TAG, "Recompensado sin anuncio (${error.code}): ${error.message}")
                        retry(attempt + 1) { loadRewarded(attempt + 1) }
                    }
                })
        } catch (e: Exception) { Log.w(TAG, "Error cargando recompensado", e); retry(attempt + 1) { loadRewarded(attempt + 1) } }
    }

    /** Muestra el anuncio premiado; onResult(true) solo si el usuario completo el visionado. */
    fun showRewarded(activity: Activity, onResult: (Boolean) -> Unit) {
        // While paused, the result is false at once and nothing is loaded.
        if (paused) { onResult(false); return }
        val ad = rewarded
        if (ad != null) {
            presentRewarded(ad, activity, onResult)
            return
        }
        // Si no hay anuncio listo, intentamos cargarlo y mostrarlo en cuanto lo tengamos
        loadRewarded()
        waitForRewarded(activity, 0, onResult)
    }

    private fun waitForRewarded(activity: Activity, attempt: Int, onResult: (Boolean) -> Unit) {
        // Eight polls of 1.5 s each, so the caller gets false after about 12 s without an ad.
        if (attempt >= 8) {
            rewardedWaiter = null
            onResult(false)
            return
        }
        rewardedWaiter = onResult
        handler.postDelayed({
            val ad = rewarded
            if (ad != null) {
                rewardedWaiter = null
                presentRewarded(ad, activity, onResult)
            } else {
                // Each poll asks for a load again because a failed load's retry chain may already
                // have ended.
                if (!paused && _ready.value) loadRewarded()
                waitForRewarded(activity, attempt + 1, onResult)
            }
        }, 1500L)
    }

    private fun presentRewarded(ad: RewardedAd, activity: Activity, onResult: (Boolean) -> Unit) {
        // The field is cleared before showing so the same ad is never shown twice, and so
        // loadRewarded, which returns early while an ad is held, can fetch the next one.
        rewarded = null
        // The flag makes onResult run exactly once. The reward callback and the dismiss callback
        // can both fire, so whichever calls first decides the result. A reward that arrives before
        // dismissal yields true, and the later dismiss only reloads.
        val finished = AtomicBoolean(false)
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                if (finished.compareAndSet(false, true)) onResult(false)
                loadRewarded()
            }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                if (finished.compareAndSet(false, true)) onResult(false)
                loadRewarded()
            }
        }
        try {
            ad.show(activity) { _: RewardItem ->
                // Solo llega aqui al completarse el visionado de la recompensa
                if (finished.compareAndSet(false, true)) onResult(true)
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo mostrar el recompensado", e)
            if (finished.compareAndSet(false, true)) onResult(false)
            loadRewarded()
        }
    }
}
