package com.welriza.semaforo

import android.app.NotificationManager
import android.content.Context
import android.graphics.Rect
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.welriza.semaforo.stubs.ServidorLocal
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech

/** La jornada de punta a punta: ventanas de otra app dadas al oído, como árbol de nodos. */
@RunWith(RobolectricTestRunner::class)
class JornadaTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var servidor: ServidorLocal
    private lateinit var jornada: ServiceController<ConductorService>
    private lateinit var oido: AceptaVerdes

    @Before
    fun empezar() {
        servidor = ServidorLocal.iniciar()
        jornada = Robolectric.buildService(ConductorService::class.java).create().startCommand(0, 1)
        oido = Robolectric.setupService(AceptaVerdes::class.java)
        AceptaVerdes::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(oido)
    }

    @After
    fun terminar() = servidor.detener()

    private fun nodo(texto: String, arriba: Int, abajo: Int, clic: Boolean = false) =
        AccessibilityNodeInfo.obtain().apply {
            text = texto; packageName = APP; isClickable = clic
            setBoundsInScreen(Rect(40, arriba, 1040, abajo))
        }

    /** Muestra una ventana de la app de transporte y avanza el reloj [ms]. */
    private fun ver(ms: Long, vararg hijos: AccessibilityNodeInfo) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        val raiz = AccessibilityNodeInfo.obtain().apply { packageName = APP }
        hijos.forEach { shadowOf(raiz).addChild(it) }
        shadowOf(oido).setRootInActiveWindow(raiz)
        oido.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Tarjeta de oferta: precio, recogida, viaje y el botón de aceptar. */
    private fun oferta(pago: String, ms: Long = 100, clic: Boolean = true): AccessibilityNodeInfo {
        val aceptar = nodo("Aceptar", 800, 900, clic)
        ver(ms, nodo(pago, 100, 180), nodo("A 4 min (1.5 km)", 200, 230),
            nodo("Viaje: 20 min (9.0 km)", 240, 270), aceptar)
        return aceptar
    }

    private fun buscando(ms: Long) = ver(ms, nodo("Buscando solicitudes de viaje", 100, 140))

    private fun lineas() = Bitacora.ofertas(app).lines().filter { it.isNotBlank() }.map { JSONObject(it) }

    /** Lo que dijo la voz, con el motor de voz del celular ya listo. */
    private fun dicho(): String {
        val voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        voz.onInitListener.onInit(TextToSpeech.SUCCESS)
        return voz.lastSpokenText
    }

    private fun ligar(): String {
        val liga = android.net.Uri.parse(servidor.nuevaLiga())
        ConductorService.prefs(app).edit().putString("liga_base", "${liga.scheme}://${liga.authority}")
            .putString("liga_c", liga.getQueryParameter("c")).putString("liga_t", liga.getQueryParameter("t")).apply()
        return liga.getQueryParameter("c")!!
    }

    /** Estado pagado puesto por la prueba, como lo guardaría Suscripcion. */
    private fun pagado() = ConductorService.prefs(app).edit().putString("cuenta_token", "sesion")
        .putBoolean("susc_activa", true).putBoolean("susc_verdes", true)
        .putLong("susc_revisado_ms", System.currentTimeMillis()).apply()

    @Test
    fun unaOfertaSeAvisaSeDiceSeAnotaYSeMandaAlPanel() {
        val c = ligar()
        oferta("$85.50")

        val l = lineas().single()
        assertEquals(APP, l.getString("app"))
        assertEquals(85.5, l.getDouble("pago"), 0.0)
        assertEquals(9.0, l.getDouble("km_viaje"), 0.0)
        assertEquals(4.0, l.getDouble("min_rec"), 0.0)
        assertEquals("ambar", l.getString("color"))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.smallIcon.resId == R.drawable.ic_frente }
        assertEquals("$116/h · $46", n.extras.getString("android.title"))
        assertEquals("flojo", n.extras.getString("android.text"))
        assertEquals("Flojo, 116 la hora", dicho())
        esperar { servidor.panel(c).isNotEmpty() }
        assertEquals(l.toString(), servidor.panel(c).single().toString())

        // La misma oferta en el cuadro siguiente no se vuelve a evaluar.
        oferta("$85.50")
        assertEquals(1, lineas().size)
    }

    @Test
    fun laOfertaDejadaTieneSuDesenlace() {
        val enViaje = nodo("Recoger a Ana en Reforma 222", 100, 140)
        ver(100, enViaje)
        oferta("$40")
        // Ya ibas en un viaje: verlo otra vez no prueba que tomaste la oferta.
        ver(1000, enViaje)
        ver(1000, enViaje)
        buscando(1000)
        buscando(1000)
        val d = lineas().last()
        assertEquals("desenlace", d.getString("decision"))
        assertEquals("dejada", d.getString("resultado"))
        assertEquals(40.0, d.getDouble("pago"), 0.0)
        assertEquals(APP, d.getString("app"))
    }

    @Test
    fun alTerminarLaJornadaDiceElResumen() {
        oferta("$40")
        buscando(1000)
        buscando(1000)
        jornada.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, ConductorService.vivo)
        assertTrue(dicho(), dicho().startsWith("Resumen del turno. Te saltaste 1 roja"))
    }

    @Test
    fun unaPantallaQueNoSeLeeQuedaComoMuestra() {
        abrirSesion(app, "muestra@ejemplo.com")
        ver(100, nodo("Aceptar por $", 100, 180), nodo("$90", 200, 230))
        assertTrue(lineas().isEmpty())
        Muestras.subir(app)
        val m = servidor.muestras("muestra@ejemplo.com").single()
        assertEquals("Aceptar por $", m.getJSONArray("lineas").getJSONObject(0).getString("texto"))
        assertEquals(APP, m.getString("app"))
    }

    @Test
    fun conVerdesPagadosSeTocaLaVerdeYSeVerificaQueEntro() {
        pagado()
        val aceptar = oferta("$150")
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(aceptar).performedActions)
        ver(500, nodo("Recoger a Ana", 100, 140))
        ver(1300, nodo("Recoger a Ana", 100, 140))

        val v = lineas().single { it.optString("decision") == "verificacion" }
        assertEquals("entró", v.getString("resultado"))
        assertEquals(1, v.getInt("toques"))
        assertEquals(1800L, v.getLong("ms_tocar"))
        assertEquals(1, ResumenTurno.calcular(lineas()).verdesTomadas)
    }

    @Test
    fun siLaFilaSigueIgualSeVuelveATocarConGestoHastaDarlaPorNoEntrada() {
        pagado()
        oferta("$150", clic = false)
        repeat(4) { oferta("$150", ms = 1300, clic = false) }

        val toques = shadowOf(oido).gesturesDispatched
        assertEquals(1 + RevisaToque.MAX_EXTRA, toques.size)
        val r = android.graphics.RectF()
        toques[0].description().getStroke(0).path.computeBounds(r, true)
        assertEquals(540f, r.centerX(), 0f)
        assertEquals(850f, r.centerY(), 0f)
        val v = lineas().single { it.optString("decision") == "verificacion" }
        assertEquals("no entró", v.getString("resultado"))
        assertEquals(4, v.getInt("toques"))
        assertEquals(4 * 1300L, v.getLong("ms_tocar"))
    }

    @Test
    fun sinPagoNuncaSeToca() {
        abrirSesion(app, "sinpago@ejemplo.com")
        Suscripcion.actualizar(app, true) {}
        esperar { ConductorService.prefs(app).contains("susc_revisado_ms") }
        assertFalse(Suscripcion.verdes(app))
        val aceptar = oferta("$150")
        assertEquals("verde", lineas().single().getString("color"))
        assertTrue(shadowOf(aceptar).performedActions.isEmpty())
        assertTrue(shadowOf(oido).gesturesDispatched.isEmpty())
    }

    private companion object {
        const val APP = "com.transporte.conductor"
    }
}
