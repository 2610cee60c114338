package com.evtalin.gaming

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onRoot
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): Robolectric hosts MainActivity as Android would, with the stand-in
 * hosts of AppTest installed; the splash passes, the texts of the screen are printed and the screen
 * is saved as target/evtalin-inicio.png. Left out of the default test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        passSplash()
        until { state.capabilities != null }
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } +
                node.children.flatMap(::texts)
        texts(compose.onRoot().fetchSemanticsNode()).forEach(::println)
        val png = File("target/evtalin-inicio.png")
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en ${png.absolutePath}")
    }
}
