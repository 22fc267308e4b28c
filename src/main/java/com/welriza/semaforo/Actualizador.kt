package com.welriza.semaforo

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * ## Actualizaciones dentro de la propia app
 *
 * Se baja el APK directo del servidor y se instala con el instalador
 * de Android.
 *
 * Las versiones salen con nombre FIJO (`semaforo-1010.apk`): la app prueba
 * los nombres de `versionCode + 1` a `+ 5` y se queda con el más alto que
 * exista.
 *
 * ## De fondo
 *
 * Un trabajo de [android.app.job.JobService] vuelve a mirar cada rato.
 * Cuando encuentra una versión nueva, el chofer no está manejando y hay
 * permiso de instalar, actualiza sola.
 */
object Actualizador {

    /** Se cambia con la propiedad del sistema `semaforo.actualizaciones`. */
    val BASE get() = System.getProperty("semaforo.actualizaciones") ?: "https://actualizaciones.example/semaforo/app/"

    @Volatile var nueva: Long = 0       // versionCode nuevo encontrado, 0 = ninguno
    @Volatile var ocupado: Boolean = false
    @Volatile var estado: String = ""

    @Volatile private var ultimaRevision = 0L
    private val principal = Handler(Looper.getMainLooper())

    fun versionActual(c: Context): Long {
        val pi = c.packageManager.getPackageInfo(c.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
    }

    fun nombreVersion(c: Context): String =
        try { c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: "" }
        catch (e: Exception) { "" }

    /** ¿Estamos autorizados para instalar APKs fuera de la tienda? */
    fun puedeInstalar(c: Context): Boolean = c.packageManager.canRequestPackageInstalls()

    /** Abre el permiso de Ajustes para autorizar instalar APKs. */
    fun abrirPermiso(a: Activity) {
        a.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${a.packageName}")
            )
        )
    }

    /** ¿Existe un APK publicado con esa versión? (HEAD a la URL fija) */
    private fun existe(v: Long): Boolean {
        val cx = URL(BASE + "semaforo-$v.apk").openConnection() as HttpURLConnection
        cx.requestMethod = "HEAD"
        cx.connectTimeout = 8000
        cx.readTimeout = 8000
        // Redirects are not followed, so only a direct 200 counts as a published version. Any
        // other status reads as "not there"; a timeout or no connection throws to the caller.
        cx.instanceFollowRedirects = false
        val ok = cx.responseCode == 200
        cx.disconnect()
        return ok
    }

    /** Busca si hay una versión más nueva que la que corre el celular. */
    fun revisar(c: Context, forzar: Boolean, alTerminar: () -> Unit) {
        val ahora = System.currentTimeMillis()
        if (ocupado) return
        // forzar skips the CADA_MS cooldown but never the ocupado check.
        if (!forzar && ahora - ultimaRevision < CADA_MS) return
        ocupado = true
        ultimaRevision = ahora
        if (forzar) estado = "Buscando versión nueva…"
        // Posted right away so the caller can show the busy state before the network work starts.
        principal.post(alTerminar)
        val app = c.applicationContext
        Thread {
            try {
                val actual = versionActual(app)
                var mejor = 0L
                // Every candidate is probed and the highest hit wins, so gaps are allowed. With
                // actual 1010, if only 1012 and 1014 exist, mejor is 1014.
                for (v in (actual + 1)..(actual + 5)) if (existe(v)) mejor = v
                // Unlike enFondo, this also writes 0 when nothing is found, clearing an earlier
                // find.
                nueva = mejor
                estado = when {
                    mejor > 0 -> "Hay versión nueva"
                    forzar    -> "Ya tienes la última versión"
                    else      -> ""
                }
            } catch (e: Exception) {
                estado = "No pude revisar: ${e.message ?: "sin internet"}"
            }
            ocupado = false
            principal.post(alTerminar)
        }.start()
    }

    /**
     * Baja el APK y lo instala con PackageInstaller. En Android 12+ pide
     * que la instalación no necesite confirmación del usuario.
     */
    fun instalar(c: Context, alCambiar: () -> Unit) {
        val v = nueva
        // The version is copied once, so a later change to nueva cannot switch the file
        // mid-download.
        if (v <= 0 || ocupado) return
        ocupado = true
        estado = "Bajando la versión nueva…"
        principal.post(alCambiar)
        val app = c.applicationContext
        Thread {
            var id = -1
            try {
                val pi = app.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
                )
                // Limits the session to this app's own package.
                params.setAppPackageName(app.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    params.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                    )
                }
                id = pi.createSession(params)
                pi.openSession(id).use { sesion ->
                    val cx = URL(BASE + "semaforo-$v.apk").openConnection()
                        as HttpURLConnection
                    cx.connectTimeout = 15000
                    cx.readTimeout = 30000
                    // Checked before anything is written, so a failed fetch leaves the session
                    // empty. use closes it, and the catch below abandons it and reports the error.
                    if (cx.responseCode != 200) throw IOException("el servidor contestó ${cx.responseCode}")
                    val total = cx.contentLengthLong
                    var hecho = 0L
                    var mostrado = -1

                    // La descarga se copia directo a la sesión del instalador.
                    cx.inputStream.use { entrada ->
                        sesion.openWrite("semaforo.apk", 0, total).use { salida ->
                            val buf = ByteArray(65536)
                            while (true) {
                                val n = entrada.read(buf)
                                if (n < 0) break
                                salida.write(buf, 0, n)
                                hecho += n
                                if (total > 0) {
                                    val pct = (hecho * 100 / total).toInt()
                                    // Updates only on a new multiple of 5. A 64 KB chunk can skip
                                    // one, e.g. jump from 49 % to 51 %, so 50 % never shows.
                                    if (pct != mostrado && pct % 5 == 0) {
                                        mostrado = pct
                                        estado = "Bajando la versión nueva… $pct %"
                                        principal.post(alCambiar)
                                    }
                                }
                            }
                            // Flushes the written bytes to storage before the stream closes and
                            // the session is committed.
                            sesion.fsync(salida)
                        }
                    }
                    cx.disconnect()
                    estado = "Instalando…"
                    principal.post(alCambiar)

                    val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                    // The session id is used as the request code, so each install gets its own
                    // PendingIntent.
                    val intent = PendingIntent.getBroadcast(
                        app, id, Intent(app, ResultadoInstalacion::class.java), flags
                    )
                    sesion.commit(intent.intentSender)
                }
            } catch (e: Exception) {
                estado = "No se pudo actualizar: ${e.message ?: e.javaClass.simpleName}"
                // ocupado is cleared here only on failure. After a successful commit it stays true
                // until terminar runs.
                ocupado = false
                if (id >= 0) app.packageManager.packageInstaller.abandonSession(id)
            }
            principal.post(alCambiar)
        }.start()
    }

    private const val JOB_ID = 7102
    private const val CANAL = "semaforo_actualizacion"
    /** Tiempo mínimo entre revisiones que no son forzadas. */
    private const val CADA_MS = 5 * 60_000L

    /** Deja programado el chequeo periódico en segundo plano. */
    fun programar(c: Context) {
        try {
            val js = c.getSystemService(JobScheduler::class.java) ?: return
            // An existing job is left alone, so calling this again does not reset its period.
            if (js.getPendingJob(JOB_ID) != null) return
            js.schedule(
                JobInfo.Builder(JOB_ID, ComponentName(c, BuscarVersionJob::class.java))
                    .setPeriodic(60 * 60_000L, 20 * 60_000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build()
            )
        } catch (e: Exception) {
            // Si el sistema no deja programarlo, no hay chequeo de fondo.
        }
    }

    /**
     * Una pasada completa desde el trabajo en segundo plano: revisa y, si
     * hay versión nueva, el chofer no está manejando y hay permiso de
     * instalar, actualiza sola. Siempre avisa al terminar.
     */
    fun enFondo(c: Context, alTerminar: () -> Unit) {
        val app = c.applicationContext
        // alTerminar is always called, even when this run is skipped.
        if (ocupado) { alTerminar(); return }
        ocupado = true
        Thread {
            try {
                val actual = versionActual(app)
                var mejor = 0L
                for (v in (actual + 1)..(actual + 5)) if (existe(v)) mejor = v
                // A miss does not clear an earlier find. The cooldown clock is only updated after
                // a successful check.
                if (mejor > 0) nueva = mejor
                ultimaRevision = System.currentTimeMillis()
            } catch (e: Exception) {
                // Sin internet se calla: la próxima pasada vuelve a probar.
            }
            // Must be cleared before the post below, or instalar would see ocupado and return.
            ocupado = false
            principal.post {
                try {
                    val v = nueva
                    if (v > versionActual(app)) {
                        // Installs on its own only when ConductorService.vivo is null and install
                        // permission is already granted.
                        if (ConductorService.vivo == null && puedeInstalar(app)) {
                            instalar(app) { /* el resultado llega aparte */ }
                        }
                    }
                } catch (e: Exception) {
                    // Nada que hacer desde aquí.
                }
                alTerminar()
            }
        }.start()
    }

    internal fun terminar(texto: String) {
        estado = texto
        ocupado = false
    }

    /** Avisa con una notificación que la app ya se actualizó. */
    internal fun avisarActualizada(c: Context) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CANAL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CANAL, "Actualizaciones", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val pi = PendingIntent.getActivity(
            c, 0, Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(c, CANAL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Semáforo se actualizó")
            .setContentText("Ya tienes la versión ${nombreVersion(c)}. Tócalo para abrirla.")
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // A fixed id, so a later notice replaces the earlier one.
        try { nm.notify(7101, n) } catch (e: Exception) { /* sin permiso de notificar */ }
    }
}
