package com.welriza.semaforo

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * El «oído»: servicio de accesibilidad que lee la ventana activa de la app de transporte.
 * Cada cambio de ventana se vuelve un cuadro de [Linea]s (texto y posición en pantalla) que
 * procesa [ConductorService]; con verdes automáticos, toca el botón de aceptar.
 */
class AceptaVerdes : AccessibilityService() {

    /** Paquete de la ventana activa del último evento. */
    private var paquete: String? = null

    override fun onServiceConnected() { vivo = this }

    override fun onUnbind(intent: Intent?): Boolean {
        vivo = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        vivo = null
        super.onDestroy()
    }

    override fun onInterrupt() {}

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {
        val raiz = rootInActiveWindow ?: return
        val app = raiz.packageName?.toString() ?: return
        paquete = app
        if (app == packageName) return   // nuestra propia pantalla no es oferta
        val lineas = mutableListOf<Linea>()
        juntar(raiz, lineas)
        ConductorService.vivo?.cuadro(lineas)
    }

    /** Nombre de paquete de la app al frente, o null si no se sabe. */
    fun appAlFrente(): String? = paquete

    private fun linea(n: AccessibilityNodeInfo): Linea? {
        val t = (n.text ?: n.contentDescription)?.toString()
        if (t.isNullOrBlank()) return null
        val r = Rect()
        n.getBoundsInScreen(r)
        return Linea(t, r.top, r.bottom, r.left, r.right)
    }

    private fun juntar(n: AccessibilityNodeInfo, out: MutableList<Linea>) {
        linea(n)?.let { out.add(it) }
        for (i in 0 until n.childCount) n.getChild(i)?.let { juntar(it, out) }
    }

    private fun boton(n: AccessibilityNodeInfo): AccessibilityNodeInfo? {
        val t = (n.text ?: n.contentDescription)?.toString()
        if (t != null && BOTON.containsMatchIn(LectorOferta.normalizar(t))) return n
        for (i in 0 until n.childCount) n.getChild(i)?.let { h -> boton(h)?.let { return it } }
        return null
    }

    /**
     * Toca el botón de aceptar de la oferta en pantalla: su acción de clic (o la del primer
     * padre que la tenga) o, si no se puede, un gesto sobre su caja. Devuelve su línea, o null.
     */
    fun tocar(): Linea? {
        val n = rootInActiveWindow?.let { boton(it) } ?: return null
        val l = linea(n) ?: return null
        var x: AccessibilityNodeInfo? = n
        while (x != null && !x.isClickable) x = x.parent
        if (x == null || !x.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
            val trazo = Path().apply { moveTo((l.izq + l.der) / 2f, (l.arriba + l.abajo) / 2f) }
            dispatchGesture(GestureDescription.Builder()
                .addStroke(GestureDescription.StrokeDescription(trazo, 0, 60)).build(), null, null)
        }
        return l
    }

    companion object {
        @Volatile var vivo: AceptaVerdes? = null

        /** Texto del botón que acepta la oferta. */
        private val BOTON = Regex("""^(aceptar|acepta|accept|tomar viaje|me interesa)\b""")
    }
}
