/*
 * Builds in code a dark, rounded native ad container holding a vertical column of label, media,
 * headline, body and call-to-action button. At the end the headline, body, media and button are
 * registered on the NativeAdView under their asset roles. The label is static text and is not
 * registered. No ad content is set here, so the caller must fill the registered views.
 */
package com.evtalin.gaming.ui.booster

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView

internal object NativeAdViewFactory : (Context) -> NativeAdView {
    override fun invoke(ctx: Context): NativeAdView {
        val adView = NativeAdView(ctx)
        // Padding is in raw pixels, while the media height below is scaled by density.
        adView.setPadding(18, 16, 18, 16)

        val bg = GradientDrawable()
        bg.cornerRadius = 28f
        bg.setColor(0xFF1A1330.toInt())
        bg.setStroke(2, 0x59B388FF.toInt())
        adView.background = bg

        val layout = LinearLayout(ctx)
        layout.orientation = LinearLayout.VERTICAL

        val headline = TextView(ctx)
        headline.setTextColor(0xFFF5F0FF.toInt())
        headline.textSize = 13f
        headline.setTypeface(headline.typeface, Typeface.BOLD)

        val body = TextView(ctx)
        body.setTextColor(0xFFB9A8D6.toInt())
        body.textSize = 11f

        val media = MediaView(ctx)
        // Converts 140 dp to pixels; for example, density 3.0 gives 420 px.
        val mediaHeight = (140 * ctx.resources.displayMetrics.density).toInt()
        val mediaLp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            mediaHeight,
        )
        media.layoutParams = mediaLp

        val cta = Button(ctx)
        cta.setBackgroundColor(0xFF7C4DFF.toInt())
        cta.setTextColor(0xFFFFFFFF.toInt())
        cta.textSize = 11f

        val adLabel = TextView(ctx)
        adLabel.text = "Publicidad"
        adLabel.setTextColor(0xFFB9A8D6.toInt())
        adLabel.textSize = 9f

        // Orden: etiqueta, media, titular, cuerpo, CTA.
        layout.addView(adLabel)
        layout.addView(media)
        layout.addView(headline)
        layout.addView(body)
        layout.addView(cta)
        // The NativeAdView gets one child, the column, which holds all the others.
        adView.addView(layout)

        // These views must already be in the hierarchy. The label stays unregistered, so it is not
        // tied to any asset role.
        adView.headlineView = headline
        adView.bodyView = body
        adView.mediaView = media
        adView.callToActionView = cta
        return adView
    }
}
