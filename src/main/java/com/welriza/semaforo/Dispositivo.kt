package com.welriza.semaforo

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/**
 * Identificador ESTABLE de la instalación: hash SHA-256 (en hexadecimal) que esta app calcula
 * con el ANDROID_ID de este celular y un prefijo fijo. Un mismo celular da siempre la misma llave.
 *
 * Se calcula una sola vez por proceso.
 */
object Dispositivo {
    @Volatile
    private var cache: String = ""

    fun id(c: Context): String {
        if (cache.isEmpty()) {
            val androidId = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("semaforo-disp:$androidId".toByteArray(Charsets.UTF_8))
            cache = digest.joinToString("") { "%02x".format(it) }
        }
        return cache
    }
}
