/*
 * Draws the PRO purchase screen from a MainUiState and sends user actions to MainViewModel. The
 * license state picks both a status label and a status color. The buttons call buyPro with the
 * host activity, restoreWithId with the trimmed text field contents, or restore with no argument.
 * The only local state is the typed capture ID. The content is a stack of cards in a padded
 * column, and the private Benefit row lists the static features.
 */
package com.evtalin.gaming.ui.booster

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtalin.core.model.LicenseState
import com.evtalin.gaming.ui.MainUiState
import com.evtalin.gaming.ui.MainViewModel
import com.evtalin.gaming.ui.dangerRed
import com.evtalin.gaming.ui.electricBlue
import com.evtalin.gaming.ui.proGold
import com.evtalin.gaming.ui.successGreen
import com.evtalin.gaming.ui.textPrimary
import com.evtalin.gaming.ui.textSecondary

/**
 * Sección de compra de PRO: precio, estado de la licencia, compra con PayPal
 * y restauración de una compra existente.
 */
@Composable
fun PaymentsSection(
  state: MainUiState,
  vm: MainViewModel
) {
  // Assumes LocalContext is an Activity. If the section is hosted under a non-Activity context,
  // the cast throws ClassCastException when it first composes.
  val activity = LocalContext.current as Activity
  // Held with remember, so the typed ID survives recomposition but is lost if the composition is
  // recreated. It starts empty.
  var captureId by remember { mutableStateOf("") }

  // This when has no else branch, so it is exhaustive over LicenseState. Adding a new state will
  // not compile until it gets a label here.
  val statusLabel = when (state.license.state) {
    LicenseState.FREE -> "Plan FREE"
    LicenseState.PRO_ACTIVE -> "PRO activo"
    LicenseState.VERIFYING -> "Verificando compra..."
    LicenseState.PURCHASE_PENDING -> "Compra pendiente"
    LicenseState.PURCHASE_CANCELLED -> "Compra cancelada"
    LicenseState.VERIFICATION_ERROR -> "Error de verificacion"
  }
  // The else branch gives VERIFYING, PURCHASE_PENDING and PURCHASE_CANCELLED the same proGold
  // color. Only active, free and error states get their own color.
  val statusColor = when (state.license.state) {
    LicenseState.PRO_ACTIVE -> successGreen
    LicenseState.FREE -> textSecondary
    LicenseState.VERIFICATION_ERROR -> dangerRed
    else -> proGold
  }

  Column(modifier = Modifier.padding(horizontal = 16.dp)) {
    SectionTitle("EVTALIN PRO", "Pago seguro con PayPal")

    BoosterCard {
      Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Icon(Icons.Filled.Paid, null, tint = proGold, modifier = Modifier.size(26.dp))
          Spacer(Modifier.width(8.dp))
          // The backslash escapes the dollar sign so Kotlin prints it literally instead of
          // starting a string template.
          Text("USD \$6.99", color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
        }
        Text("Pago unico. Sin suscripcion.", color = textSecondary, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        Text("Estado: $statusLabel", color = statusColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // The lambda captures the activity obtained at the top of the function, because buyPro
        // takes an Activity. The price shown above is plain text and is not passed to the call.
        GradientButton("Comprar PRO con PayPal", { vm.buyPro(activity) }, icon = Icons.Filled.Paid)
      }
    }

    Spacer(Modifier.height(14.dp))

    // Ventajas del plan PRO (contenido estático).
    BoosterCard {
      Column {
        Text("Qué incluye PRO", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Both rows come from ProFeatures constants, so the wording is changed there and not in
        // this layout.
        Benefit(ProFeatures.PRO_BENEFIT)
        Benefit(ProFeatures.PRO_DETAIL)
      }
    }

    Spacer(Modifier.height(14.dp))
    BoosterCard {
      Column {
        Text("Restaurar compra", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
          "Si ya pagaste, pega el ID de captura de PayPal o restaura la compra guardada.",
          color = textSecondary,
          fontSize = 11.sp
        )
        Spacer(Modifier.height(8.dp))
        // onValueChange writes every edit back into captureId. That triggers recomposition, so the
        // field always shows the current state.
        OutlinedTextField(
          value = captureId,
          onValueChange = { captureId = it },
          singleLine = true,
          placeholder = { Text("ID de captura", color = textSecondary) },
          colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textPrimary,
            unfocusedTextColor = textPrimary,
            focusedBorderColor = electricBlue,
            unfocusedBorderColor = textSecondary.copy(alpha = 0.4f)
          ),
          modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        // Trimming removes spaces or line breaks picked up when pasting. A blank field is still
        // sent as an empty string, because no check happens here.
        GradientButton("Restaurar con ID", { vm.restoreWithId(captureId.trim()) })
        Spacer(Modifier.height(6.dp))
        // This restore path takes no input and ignores whatever is typed in the field.
        GradientButton("Restaurar compra guardada", { vm.restore() })
      }
    }

    Spacer(Modifier.height(14.dp))
    // Nota informativa sobre el pago (contenido estático).
    BoosterCard {
      Column {
        Text("Compra segura", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text("El pago se procesa con PayPal.", color = textSecondary, fontSize = 11.sp)
      }
    }

    Spacer(Modifier.height(8.dp))
  }
}

/**
 * Una ventaja del plan, con su icono de verificación.
 */
@Composable
private fun Benefit(text: String) {
  // Each benefit is an icon, a gap and text in a row, centered vertically, with 4 dp of padding
  // above and below to space the list.
  Row(modifier = Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
    Icon(Icons.Filled.CheckCircle, null, tint = successGreen, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text(text, color = textPrimary, fontSize = 12.sp)
  }
}
