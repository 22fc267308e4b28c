/*
 * Checks the app's background pieces in Robolectric, each test on its own: settings read from
 * preferences, the periodic job that looks for a new version on the local server, the trial-ending
 * alarm, and the update and install broadcasts. Tests that fire broadcasts or pending intents idle
 * the main looper before reading the notifications the app posted through NotificationManager.
 */
package com.welriza.semaforo

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import com.welriza.semaforo.stubs.ServidorLocal
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Las partes que la app arranca, registra o programa. */
@RunWith(RobolectricTestRunner::class)
class PartesTest {

    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Gives every notification posted so far in this test, so the tests expect exactly one with
     * single().
     */
    private fun avisos() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun laConfiguracionSaleDeLasPreferenciasConSusValoresPorOmision() {
        // "mucho" cannot be read as a number, and gas_l is stored as an Int rather than a String.
        ConductorService.prefs(app).edit().putString("meta_hora", "180.0").putString("isr", "0.2")
            .putString("km_l", "mucho").putInt("gas_l", 30).apply()
        // Only metaHora and isr differ from the defaults, so km_l and gas_l must end up at their
        // default values.
        assertEquals(ConfigConductor(metaHora = 180.0, isr = 0.2), ConductorService.config(app))
    }

    @Test
    fun elTrabajoDeFondoProgramadoEncuentraLaVersionNueva() {
        val carpeta = Files.createTempDirectory("apks").toFile()
        // The name matches the server's semaforo-<digits>.apk pattern, and its 37 is the version
        // the job must report. The bytes are only filler.
        File(carpeta, "semaforo-37.apk").writeBytes(ByteArray(2048) { it.toByte() })
        val servidor = ServidorLocal.iniciar(carpeta)
        try {
            Actualizador.programar(app)
            val js = app.getSystemService(JobScheduler::class.java)
            // single() fails if programar scheduled no job or more than one.
            val job = js!!.allPendingJobs.single()
            assertEquals(BuscarVersionJob::class.java.name, job.service.className)
            assertTrue(job.isPeriodic)

            val servicio = Robolectric.setupService(BuscarVersionJob::class.java)
            // El sistema entrega sus propios parámetros; aquí basta una instancia vacía.
            val inseguro = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
                .apply { isAccessible = true }.get(null) as sun.misc.Unsafe
            // allocateInstance builds the object without running any constructor, so every field
            // holds its default value.
            servicio.onStartJob(inseguro.allocateInstance(JobParameters::class.java) as JobParameters)
            // The version is checked only after the service marks the job finished.
            esperar { shadowOf(servicio).isJobFinished }
            assertEquals(37L, Actualizador.nueva)
        } finally {
            servidor.detener()
        }
    }

    @Test
    fun elAvisoDePruebaSeProgramaAntesDelFinalYSeQuitaSinPrueba() {
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val antes = System.currentTimeMillis()
        AvisoPrueba.programar(app, "prueba", 24L * 3600_000)
        val alarma = am.nextScheduledAlarm!!
        // The alarm must fall 21 h after the call, 3 h before the 24 h end. The window's bounds
        // come from before and after the call so clock ticks during it don't break the check.
        assertTrue(alarma.triggerAtTime in antes + 21L * 3600_000..System.currentTimeMillis() + 21L * 3600_000)
        AvisoPrueba.programar(app, "sin_pago", 0)
        // Programming with "sin_pago" and 0 must leave no alarm pending.
        assertNull(am.nextScheduledAlarm)

        // The alarm captured earlier still holds its PendingIntent, so firing it by hand still
        // shows the notice.
        alarma.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Tu prueba gratis termina pronto", avisos().single().extras.getString("android.title"))
    }

    @Test
    fun laAppActualizadaAvisaYLaInstalacionPendientePideConfirmar() {
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Semáforo se actualizó", avisos().single().extras.getString("android.title"))

        // The intent carries only the status, so the receiver must set its state from the
        // pending-action status alone.
        ResultadoInstalacion().onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertEquals("Confirma la instalación", Actualizador.estado)
    }
}
