package com.welriza.semaforo

import android.content.IntentSender
import android.content.pm.PackageInstaller
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * Sesión del instalador para las pruebas: guarda los bytes que se le escriben y, al confirmarla,
 * se queda con el receptor del resultado para que la prueba conteste como Android (la sombra
 * de Robolectric contesta al instante y sin `EXTRA_STATUS`).
 */
@Implements(PackageInstaller.Session::class)
class ShadowSesionInstalador : ShadowPackageInstaller.ShadowSession() {

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        escrito.also { it.reset() }

    @Implementation
    override fun commit(statusReceiver: IntentSender) { receptor = statusReceiver }

    companion object {
        val escrito = ByteArrayOutputStream()
        @Volatile var receptor: IntentSender? = null
    }
}
