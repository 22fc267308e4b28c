package com.welriza.semaforo

import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.welriza.semaforo.stubs.ServidorLocal
import java.io.File
import java.nio.file.Files
import java.util.Calendar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** Cada tarea de la pantalla, tocando sus botones en la app recién abierta. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSesionInstalador::class])
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = ConductorService.prefs(app)
    private val apks: File = Files.createTempDirectory("apks").toFile()
    private lateinit var servidor: ServidorLocal

    @Before fun antes() {
        servidor = ServidorLocal.iniciar(apks)
        System.clearProperty("semaforo.cuenta_prueba")
    }

    /** Los objetos guardan estado entre pruebas: nada queda corriendo para la siguiente. */
    @After fun despues() {
        esperar { !Actualizador.ocupado && !nubeOcupada() }
        servidor.detener()
        apks.deleteRecursively()
    }

    private fun nubeOcupada() =
        Nube::class.java.getDeclaredField("ocupado").apply { isAccessible = true }.getBoolean(null)

    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun vistas(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else listOf(v)

    private fun MainActivity.todas() = vistas(window.decorView).filter { it.isShown }

    /** Todo el texto a la vista, fuera de los campos. */
    private fun MainActivity.pantalla() =
        todas().filter { it is TextView && it !is EditText }.joinToString("\n") { (it as TextView).text }

    private fun MainActivity.tocar(texto: String) {
        todas().filterIsInstance<Button>().first { it.text.toString() == texto }.performClick()
    }

    private fun MainActivity.campo(pista: String) =
        todas().filterIsInstance<EditText>().first { it.hint.toString() == pista }

    private fun oferta(ts: Long, pago: Double, porHora: Double) = JSONObject().put("ts", ts)
        .put("app", "com.transporte.conductor").put("pago", pago).put("km_rec", 2.0).put("min_rec", 5.0)
        .put("km_viaje", 8.0).put("min_viaje", 18.0).put("color", "verde")
        .put("por_hora", porHora).put("neto", pago * 0.8)

    private val ahora get() = System.currentTimeMillis() / 1000

    @Test fun abreConTodasLasSecciones() {
        val texto = abrir().pantalla()
        for (t in listOf("Bienvenida", "Tus datos", "Jornada", "Resumen del turno", "Panel", "Cuenta",
                "Respaldo en la nube", "Meta calibrada", "Suscripción", "Actualizaciones", "Bitácora"))
            assertTrue(t, texto.contains(t))
    }

    @Test fun bienvenidaGuardaYSeVa() {
        val a = abrir()
        a.campo("Vehículo (marca, modelo, año)").setText("Versa 2019")
        a.campo("Ciudad").setText("Monterrey")
        a.campo("Plataformas en que trabajas").setText("Uber, DiDi")
        a.tocar("Guardar")
        assertEquals("Versa 2019", prefs.getString("auto", null))
        assertEquals("Monterrey", prefs.getString("ciudad", null))
        assertEquals("Uber, DiDi", prefs.getString("plataformas", null))
        assertTrue(prefs.getBoolean("bienvenida", false))
        assertFalse(a.pantalla().contains("Bienvenida"))
    }

    @Test fun datosSeGuardanConLaRetencionEnFraccion() {
        val a = abrir()
        val isr = a.campo("Retención (ISR+IVA), en %")
        assertEquals("14", isr.text.toString())
        isr.setText("16")
        a.campo("Meta por hora de viaje ($)").setText("180")
        a.tocar("Guardar datos")
        assertEquals("0.16", prefs.getString("isr", null))
        assertEquals(180.0, ConductorService.config(app).metaHora, 0.0)
        assertTrue(a.pantalla().contains("Datos guardados"))
        assertEquals("16", isr.text.toString())
        a.tocar("Ajustar la meta con mi calibración")
        assertFalse(prefs.getBoolean("calib_auto", true))
    }

    @Test fun rechazaLoQueNoEsNumeroOSaleDelRango() {
        val a = abrir()
        a.campo("Rendimiento (km por litro)").setText("mucho")
        a.tocar("Guardar datos")
        assertTrue(a.pantalla().contains("Revisa «Rendimiento (km por litro)»: va de 5 a 40"))
        a.campo("Rendimiento (km por litro)").setText("20")
        a.campo("Retención (ISR+IVA), en %").setText("61")
        a.tocar("Guardar datos")
        assertTrue(a.pantalla().contains("Revisa «Retención (ISR+IVA), en %»: va de 0 a 60"))
        assertTrue(prefs.all.keys.none { it in setOf("km_l", "isr", "meta_hora", "viaje_corto_km") })
    }

    @Test fun empiezaYTerminaLaJornada() {
        val a = abrir()
        a.tocar("Empezar jornada")
        val pedido = shadowOf(app).nextStartedService
        assertEquals(ConductorService::class.java.name, pedido.component?.className)
        val servicio = Robolectric.buildService(ConductorService::class.java, pedido).create()
        assertNotNull(ConductorService.vivo)
        esperar { a.pantalla().contains("Terminar jornada") }
        a.tocar("Terminar jornada")
        assertEquals(ConductorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        servicio.destroy()
        assertNull(ConductorService.vivo)
        esperar { a.pantalla().contains("Empezar jornada") }
    }

    @Test fun resumenDelTurnoEnPantallaYEnVoz() {
        val t = ahora
        prefs.edit().putLong("turno_desde", t - 3600).putLong("turno_hasta", t).apply()
        for ((ts, pago) in listOf(t - 7200 to 80.0, t - 600 to 120.0)) {   // la primera, fuera del turno
            Bitacora.agregar(app, oferta(ts, pago, 300.0))
            Bitacora.agregar(app, JSONObject().put("decision", "desenlace").put("resultado", "tomada")
                .put("ts", ts + 10).put("app", "com.transporte.conductor").put("pago", pago))
        }
        val a = abrir()
        assertTrue(a.pantalla().contains("Tomaste 1 verde: unos $96 limpios."))
        assertTrue(a.pantalla().contains(ResumenTurno.LEYENDA))
        a.tocar("Escuchar resumen")
        val voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        voz.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(voz.lastSpokenText.contains("Tomaste 1 verde: unos 96 pesos limpios."))
    }

    @Test fun laLigaDelPanelRecibeLasOfertas() {
        val a = abrir()
        Envio.mandar(app, oferta(ahora, 150.0, 280.0))
        esperar { Envio.pendientes(app) == 1 }   // sin liga se queda en el listado
        a.campo("Pega aquí la liga del panel").setText(servidor.nuevaLiga())
        a.tocar("Ligar")
        val c = servidor.ultimaLiga!!
        assertEquals(servidor.base, prefs.getString("liga_base", null))
        assertEquals(c, prefs.getString("liga_c", null))
        esperar { servidor.panel(c).size == 1 }
        assertEquals(150.0, servidor.panel(c)[0].getDouble("pago"), 0.0)
        esperar { a.pantalla().contains("Ligado al panel (código $c)\nPendientes de mandar: 0") }
    }

    @Test fun entraYSaleConGoogle() {
        System.setProperty("semaforo.cuenta_prueba", "ana@example.com")
        val a = abrir()
        a.tocar("Entrar con Google")
        esperar { a.pantalla().contains("Dentro como ana@example.com") }
        assertTrue(Cuenta.activa(app))
        a.tocar("Salir")
        esperar { a.pantalla().contains("Sin cuenta") }
        assertFalse(Cuenta.activa(app))
        a.tocar("Entrar con Google")
        esperar { Cuenta.activa(app) }
        a.tocar("Borrar mis datos")
        esperar { a.pantalla().contains("Sin cuenta\nSe borraron tus datos") }
        assertEquals("", prefs.getString("datos_de", ""))
    }

    @Test fun guardarAhoraSubeYCalibra() {
        val a = abrir()
        abrirSesion(app, "ana@example.com")
        for ((i, v) in listOf(100.0, 200.0, 300.0).withIndex()) Bitacora.agregar(app, oferta(ahora - i, 100.0 + i, v))
        Nube.estado = ""
        a.tocar("Guardar ahora")
        esperar { a.pantalla().contains("Guardado en tu cuenta (3 ofertas nuevas)") }
        assertEquals(3, servidor.ofertas("ana@example.com").size)
        assertEquals("250.0", prefs.getString("meta_hora", null))
        assertEquals("150.0", prefs.getString("min_hora", null))
        assertEquals("250", a.campo("Meta por hora de viaje ($)").text.toString())
    }

    @Test fun muestraLaMetaCalibradaDeAhora() {
        val dia = Nube.diaJornada()
        val franja = Nube.franja(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        val celda = JSONObject().put("meta_hora", 180).put("min_hora", 120).put("fuente", "tus 40 ofertas")
        prefs.edit().putString("mejoras_json", JSONObject().put("calibracion", JSONObject()
            .put("tabla", JSONObject().put(dia, JSONObject().put(franja, celda)))).toString()).apply()
        assertTrue(abrir().pantalla().contains("Meta para el ${Nube.DIA_SINGULAR[dia]} en la " +
            "${Nube.NOMBRE_FRANJA[franja]}: $180/h, mínimo $120 (tus 40 ofertas)"))
    }

    @Test fun estadoSinPagoDelServidor() {
        abrirSesion(app, "ana@example.com")
        val a = abrir()
        esperar { a.pantalla().contains("Motivo: sin_pago") }
        assertTrue(a.pantalla().contains("Verdes automáticos: apagados\nPuedes usarlos: no"))
        assertFalse(Suscripcion.puedeUsar(app))
    }

    @Test fun pagarAbreLaLigaDePagoDelServidor() {
        val a = abrir()
        abrirSesion(app, "ana@example.com")
        a.tocar("Pagar mensual")
        assertTrue(a.pantalla().contains("Abriendo el pago…"))
        esperar { shadowOf(a).peekNextStartedActivity() != null }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertTrue(i.dataString!!.startsWith(servidor.base + "/pago?plan=mensual"))
        assertFalse(a.pantalla().contains("Abriendo el pago…"))
    }

    @Test fun buscaEInstalaLaVersionNueva() {
        val apk = ByteArray(200_000) { it.toByte() }
        File(apks, "semaforo-37.apk").writeBytes(apk)
        val a = abrir()
        a.tocar("Buscar versión")
        esperar { a.pantalla().contains("Hay versión nueva") }
        assertEquals(37L, Actualizador.nueva)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        a.tocar("Instalar")
        esperar { ShadowSesionInstalador.receptor != null && a.pantalla().contains("Instalando…") }
        assertArrayEquals(apk, ShadowSesionInstalador.escrito.toByteArray())
        assertEquals(app.packageName, app.packageManager.packageInstaller.allSessions.single().appPackageName)
        ShadowSesionInstalador.receptor!!.sendIntent(app, 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        esperar { Actualizador.estado == "Actualizada" }
        // Sin servidor la búsqueda forzada dice que no pudo, y no borra la versión ya encontrada.
        servidor.detener()
        a.tocar("Buscar versión")
        esperar { Actualizador.estado.startsWith("No pude revisar") }
        assertEquals(37L, Actualizador.nueva)
    }

    @Test fun compartirLaBitacora() {
        Bitacora.agregar(app, oferta(ahora, 95.0, 210.0))
        val a = abrir()
        a.tocar("Compartir bitácora")
        val elegir = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, elegir.action)
        val envio = elegir.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        assertTrue(envio.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val texto = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
        assertEquals(Bitacora.ofertas(app), texto)
        assertTrue(texto.contains("\"pago\":95"))
    }
}
