package com.welriza.semaforo

import android.content.Context
import android.os.Looper
import com.welriza.semaforo.stubs.ShadowCredencialGoogle
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Espera (hasta 15 s) a que se cumpla [listo], dejando correr el hilo principal. */
fun esperar(listo: () -> Boolean) {
    val fin = System.nanoTime() + 15_000_000_000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (listo()) return
        if (System.nanoTime() > fin) fail("no pasó a tiempo")
        Thread.sleep(20)
    }
}

/** Abre una sesión de [email] con el servidor y la guarda como lo hace Cuenta, sin la pantalla. */
fun abrirSesion(c: Context, email: String) {
    val r = Nube.pedir(c, "POST", "entrar",
        JSONObject().put("id_token", ShadowCredencialGoogle.idToken(email, "Prueba")).toString(), false)
    ConductorService.prefs(c).edit().putString("cuenta_token", r.json.getString("token"))
        .putString("cuenta_email", email).apply()
}
