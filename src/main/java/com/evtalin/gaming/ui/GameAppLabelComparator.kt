package com.evtalin.gaming.ui

import com.evtalin.core.model.GameApp
import java.util.Locale

// Orders games by label, ignoring case
val gameAppLabelComparator: Comparator<GameApp> = compareBy { it.label.lowercase(Locale.ROOT) }
