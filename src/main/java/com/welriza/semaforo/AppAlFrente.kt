package com.welriza.semaforo

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

/**
 * Qué app está a la vista. Se fía del oído (accesibilidad) cuando está
 * encendido y, si no sabe, del «acceso de uso».
 */
class AppAlFrente(private val c: Context) {

    private val usm = c.getSystemService(Context.USAGE_STATS_SERVICE)
        as UsageStatsManager
    /**
     * Starts 10 minutes back, so the first query can still find the app that was brought forward
     * before this object existed.
     */
    private var desde = System.currentTimeMillis() - 600_000
    private var ultima: String? = null
    private var ultimaTs = 0L

    /** Nombre de paquete de la app al frente, o null si no se sabe. */
    fun actual(): String? {
        // El oído primero; si no sabe, los eventos de uso.
        AceptaVerdes.vivo?.appAlFrente()?.let { return it }
        val ahora = System.currentTimeMillis()
        try {
            // Each query reaches at least 30 s back, overlapping the previous one so events near
            // the boundary are not missed.
            val ev = usm.queryEvents(minOf(desde, ahora - 30_000), ahora)
            val e = UsageEvents.Event()
            while (ev.hasNextEvent()) {
                ev.getNextEvent(e)
                // >= lets a later event with the same timestamp replace the earlier one.
                if (e.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND &&
                    e.timeStamp >= ultimaTs
                ) {
                    ultima = e.packageName
                    ultimaTs = e.timeStamp
                }
            }
            // Only moved forward after a successful read. If reading fails, the next call queries
            // the same window again.
            desde = ahora - 30_000
        } catch (e: Exception) {
            // sin acceso o el servicio no respondió: quédate con la última
        }
        // With no new events, the last known package is returned.
        return ultima
    }

    companion object {
        fun tienePermiso(c: Context): Boolean = try {
            val aom = c.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val modo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                aom.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), c.packageName
                )
            else @Suppress("DEPRECATION")
            aom.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), c.packageName
            )
            // Only MODE_ALLOWED counts. MODE_DEFAULT and every other mode return false.
            modo == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) { false }

        fun abrirAjustes(c: Context) {
            try {
                c.startActivity(
                    Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Exception) { /* no todos los Android lo tienen */ }
        }
    }
}
