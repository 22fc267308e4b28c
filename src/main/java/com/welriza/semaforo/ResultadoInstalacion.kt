/*
 * Receives the result of a package install session, and the system notice that this app's own
 * package was replaced, and turns each into a status or a closing message on Actualizador. The
 * replacement notice is handled first and ends the call. Otherwise the outcome comes from the
 * install status extra, and its -999 default falls into the failure branch.
 */
package com.welriza.semaforo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/** Recibe la respuesta de PackageInstaller tras instalar un apk. */
class ResultadoInstalacion : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action == Intent.ACTION_MY_PACKAGE_REPLACED) { Actualizador.avisarActualizada(c); return }
        val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> Actualizador.terminar("Actualizada")
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirma = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                Actualizador.estado = "Confirma la instalación"
                // Android wants the user to confirm, so NEW_TASK is added to start the activity
                // from a receiver context. If starting it throws, the update ends with a hint to
                // retry; if the extra is missing, only the status text changes.
                confirma?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }?.let {
                    try { c.startActivity(it) } catch (e: Exception) {
                        Actualizador.terminar("Abre Semáforo y vuelve a tocar «Actualizar»")
                    }
                }
            }
            else -> {
                val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                Actualizador.terminar("No se instaló: ${msg ?: "Android la rechazó"}")
            }
        }
    }
}
