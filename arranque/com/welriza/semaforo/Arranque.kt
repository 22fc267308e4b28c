package com.welriza.semaforo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.welriza.semaforo.stubs.ServidorLocal
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Arranque de la app en su anfitrión, Robolectric: levanta el servidor local de stubs/ (las
 * propiedades `semaforo.nube` y `semaforo.actualizaciones` apuntan a él), crea y reanuda
 * MainActivity como lo hace Android, imprime los textos de su pantalla y guarda su ventana en
 * `target/arranque.png`. Se corre con `mvn -q -B test -Dtest=Arranque`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class Arranque {

    private fun textos(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun arrancar() {
        val servidor = ServidorLocal.iniciar()
        try {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            val raiz = a.window.decorView
            textos(raiz).filter { it.isNotBlank() }.forEach { println(it) }
            val imagen = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
            raiz.draw(Canvas(imagen))
            File("target/arranque.png").outputStream().use {
                imagen.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            println("Pantalla guardada en target/arranque.png")
        } finally {
            servidor.detener()
        }
    }
}
