package com.welriza.semaforo

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Recordatorio de que la prueba gratis está por terminar. */
class AvisoPrueba : BroadcastReceiver() {

    override fun onReceive(c: Context, i: Intent) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(CANAL, "Prueba gratis", NotificationManager.IMPORTANCE_DEFAULT))
        val abrir = PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(c, CANAL)
            .setSmallIcon(R.drawable.ic_fondo)
            .setContentTitle("Tu prueba gratis termina pronto")
            .setContentText("Suscríbete para seguir con los verdes automáticos.")
            .setContentIntent(abrir)
            .setAutoCancel(true)
            .build()
        try { nm.notify(ID, n) } catch (e: Exception) { /* sin permiso de notificar */ }
    }

    companion object {
        private const val CANAL = "semaforo_prueba"
        private const val ID = 7103
        /** Cuánto antes del final de la prueba llega el aviso. */
        private const val ANTES_MS = 3L * 60 * 60 * 1000

        /** Con [motivo] "prueba" y tiempo restante, deja un aviso poco antes del final; si no, lo quita. */
        fun programar(c: Context, motivo: String, restanteMs: Long) {
            val am = c.getSystemService(AlarmManager::class.java) ?: return
            val pi = PendingIntent.getBroadcast(c, ID, Intent(c, AvisoPrueba::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            if (motivo != "prueba" || restanteMs <= 0) { am.cancel(pi); return }
            val cuando = System.currentTimeMillis() + restanteMs - ANTES_MS
            // Ya dentro de la ventana del aviso: se queda el que estaba.
            if (cuando > System.currentTimeMillis()) am.set(AlarmManager.RTC_WAKEUP, cuando, pi)
        }
    }
}
