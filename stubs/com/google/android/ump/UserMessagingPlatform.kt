// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry here
// serves: the consent update succeeds, no form is required, and ads may be requested.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)

fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }
fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }

class ConsentRequestParameters private constructor(val underAge: Boolean) {
    class Builder {
        private var underAge = false
        fun setTagForUnderAgeOfConsent(value: Boolean) = apply { underAge = value }
        fun build() = ConsentRequestParameters(underAge)
    }
}

class ConsentInformation internal constructor() {
    /**
     * The parameters, including the under-age tag, are ignored and onFailure is never called,
     * unlike the real request, which can fail.
     */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        onSuccess.onConsentInfoUpdateSuccess()
    }
    fun canRequestAds(): Boolean = true
}

object UserMessagingPlatform {
    private val info = ConsentInformation()
    fun getConsentInformation(context: Context): ConsentInformation = info
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }
}
