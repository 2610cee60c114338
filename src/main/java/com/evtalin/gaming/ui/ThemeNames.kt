package com.evtalin.gaming.ui

// Names the booster screens use for the same palette.
val navy900 = Navy900
val navy800 = Navy800
val navy700 = Navy700
val electricBlue = ElectricBlue
val electricBlueDim = ElectricBlueDim
val surfaceCard = SurfaceCard
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val proGold = ProGold
val dangerRed = DangerRed
val successGreen = SuccessGreen
val cyanGlow = CyanGlow
val magentaGlow = MagentaGlow
