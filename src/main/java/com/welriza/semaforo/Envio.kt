package com.welriza.semaforo

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Manda cada oferta evaluada al servidor del panel.
 *
 *  - Se arma y envía en un hilo aparte; nunca traba el hilo que lee la pantalla.
 *  - Una oferta se quita del listado cuando el servidor responde 2xx, o 400 (rechazada).
 *  - Si no se pudo mandar, queda en un LISTADO PENDIENTE en el celular y se reintenta después.
 *    El listado NO crece sin límite (tope de tamaño).
 */
object Envio {
    private val hilo = Executors.newSingleThreadExecutor()
    private const val MAX_COLA = 500   // tope del listado pendiente (evita crecer sin límite)

    fun hayLiga(c: Context): Boolean {
        val p = ConductorService.prefs(c)
        return !p.getString("liga_c", "").isNullOrEmpty()
            && !p.getString("liga_t", "").isNullOrEmpty()
    }

    /** Cuántas ofertas están pendientes de mandar (para mostrar en la app). */
    fun pendientes(c: Context): Int = try {
        cola(c).takeIf { it.exists() }?.readLines()?.count { it.isNotBlank() } ?: 0
    } catch (_: Exception) { 0 }

    /** Encola la oferta e intenta mandar todo lo pendiente. Todo en segundo plano. */
    fun mandar(c: Context, j: JSONObject) {
        val app = c.applicationContext
        hilo.execute {
            agregar(app, j.toString())
            vaciarAqui(app)
        }
    }

    /** Manda todo lo pendiente, en segundo plano. */
    fun vaciar(c: Context) {
        val app = c.applicationContext
        hilo.execute { vaciarAqui(app) }
    }

    // ---- listado pendiente (JSON Lines), acotado, en segundo plano ----
    private fun cola(c: Context) = File(File(c.filesDir, "conductor").apply { mkdirs() }, "pendientes.jsonl")

    @Synchronized private fun agregar(c: Context, linea: String) {
        try {
            val f = cola(c)
            val lista = if (f.exists()) f.readLines().filter { it.isNotBlank() } else emptyList()
            // Se conserva lo más RECIENTE (acotado) y se guarda en un solo paso.
            f.writeText((lista + linea).takeLast(MAX_COLA).joinToString("\n", postfix = "\n"))
        } catch (_: Exception) {}
    }

    @Synchronized private fun vaciarAqui(c: Context) {
        val p = ConductorService.prefs(c)
        val base = p.getString("liga_base", "") ?: ""
        val codigo = p.getString("liga_c", "") ?: ""
        val token = p.getString("liga_t", "") ?: ""
        if (base.isEmpty() || codigo.isEmpty() || token.isEmpty()) return   // sin liga: se queda acumulando
        val f = cola(c)
        val pend = try { if (f.exists()) f.readLines().filter { it.isNotBlank() } else emptyList() } catch (_: Exception) { return }
        if (pend.isEmpty()) return

        val url = "$base/api/conductor/oferta?c=${URLEncoder.encode(codigo, "UTF-8")}"
        // Se mandan en ORDEN y se confirman UNO POR UNO: lo que no llegó se conserva;
        // lo que sí quedó confirmado se quita.
        var mandados = 0
        var fallo = ""   // motivo legible de por qué se detuvo
        for (linea in pend) {
            val code = post(url, token, linea)
            if (code in 200..299 || code == 400) {
                if (code == 400) Bitacora.anotar(c, "servidor rechazó una oferta (datos fuera de rango)")
                mandados++
            } else {
                fallo = when (code) {
                    -1 -> "sin red"
                    404 -> "la liga ya no es válida o la ruta aún no está"
                    else -> "el servidor respondió $code"
                }
                break   // sin confirmación: se detiene y el resto queda listado para reintentar
            }
        }
        try {
            val queda = pend.drop(mandados)
            if (queda.isEmpty()) f.delete()
            else f.writeText(queda.joinToString("\n", postfix = "\n"))
        } catch (_: Exception) {}
        // Si se detuvo antes de terminar, se deja en bitácora con el motivo.
        if (fallo.isNotEmpty())
            Bitacora.anotar(c, "no se mandaron ${pend.size - mandados} ofertas al servidor: $fallo (se reintenta)")
    }

    private fun post(url: String, token: String, cuerpo: String): Int {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000; readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("X-Panel-Token", token)
            }
            conn.outputStream.use { it.write(cuerpo.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            try { (if (code < 400) conn.inputStream else conn.errorStream)?.close() } catch (_: Exception) {}
            code
        } catch (_: Exception) {
            -1   // sin conexión → se reintentará
        } finally {
            conn?.disconnect()
        }
    }
}
