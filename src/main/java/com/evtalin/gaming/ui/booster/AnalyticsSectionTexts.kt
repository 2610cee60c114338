package com.evtalin.gaming.ui.booster

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.evtalin.gaming.ui.textSecondary

// Shared text content used by the analytics section
internal val noSamplesText: @Composable () -> Unit = { Text("Aun no hay muestras. Se guardan mientras usas EVTALIN.", color = textSecondary, fontSize = 12.sp) }
