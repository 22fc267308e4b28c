package com.welriza.semaforo

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sincronización con la cuenta del conductor.
 *
 * Sube las ofertas de la bitácora a la cuenta y baja las mejoras, de donde
 * sale la calibración automática de la meta por hora.
 *
 * El conductor debe estar dentro de su cuenta (Cuenta.kt); si no, no sube nada.
 */
object Nube {

    /** Se cambia con la propiedad del sistema `semaforo.nube`. */
    val BASE get() = System.getProperty("semaforo.nube") ?: "https://nube.example/semaforo/api/"

    /** Cada cuánto se sube lo nuevo. */
    private const val CADA_MS = 30 * 60 * 1000L

    @Volatile private var ultima = 0L
    @Volatile private var ocupado = false
    @Volatile var estado = ""   // texto para mostrar al conductor

    private val principal = Handler(Looper.getMainLooper())

    /** Campos de la bitácora que se suben. */
    private val CLAVES = listOf(
        "ts", "app", "pago", "km_rec", "min_rec", "km_viaje", "min_viaje",
        "efectivo", "noche", "color", "por_hora", "neto", "razon", "decision",
        "resultado", "toques", "ms_tocar", "detalle", "confirmada", "extra"
    )

    /**
     * Sube lo nuevo a la cuenta del conductor y, si todo salió bien, baja las
     * mejoras, en segundo plano. Sin [forzar], como mucho cada [CADA_MS].
     */
    fun sincronizar(c: Context, forzar: Boolean, alTerminar: () -> Unit) {
        if (!Cuenta.activa(c)) return
        val ahora = System.currentTimeMillis()
        // A call made while another run is in progress is dropped, and its alTerminar is never
        // called.
        if (ocupado) return
        if (!forzar && ahora - ultima < CADA_MS) return
        // The time is marked before the work starts, so a failed run also waits CADA_MS before the
        // next one, unless forzar is set.
        ultima = ahora
        ocupado = true
        // The thread keeps only the application context, never the caller's context.
        val app = c.applicationContext
        Thread {
            try {
                trabajar(app)
            } catch (e: Exception) {
                estado = "No se pudo guardar: ${e.message ?: e.javaClass.simpleName}"
            }
            // This is cleared even after an exception, and alTerminar always runs on the main
            // thread.
            ocupado = false
            principal.post { alTerminar() }
        }.start()
    }

    private fun trabajar(c: Context) {
        val p = ConductorService.prefs(c)
        val desde = p.getLong("subido_ts", 0L)

        // 1) Recoger lo nuevo de la bitácora, con un margen de 3600 hacia atrás
        //    del último marcador subido. Se parte por cantidad al subir.
        val margen = desde - 3600L
        // This starts at the saved marker, so the marker never moves backwards, even when no
        // offers are new.
        var maxTs = desde
        val ofertas = ArrayList<JSONObject>()
        for (linea in Bitacora.ofertas(c).split('\n')) {
            if (linea.isBlank()) continue
            // Lines that are not valid JSON are skipped without any error.
            val o = try { JSONObject(linea) } catch (e: Exception) { continue }
            val ts = o.optLong("ts", 0L)
            // Records without a positive ts are skipped. Records up to 3600 below the marker are
            // sent again, so the same offer can go up in two runs. For example, desde = 10000
            // gives margen 6400: ts 6400 is kept and ts 6399 is skipped.
            if (ts <= 0 || ts < margen) continue
            val slim = JSONObject()
            // Only fields listed in CLAVES are copied, and absent fields stay absent.
            for (k in CLAVES) if (o.has(k)) slim.put(k, o.get(k))
            ofertas.add(slim)
            if (ts > maxTs) maxTs = ts
        }

        // 2) Configuración del conductor: va adjunta a cada subida.
        val cfg = ConductorService.config(c)
        val config = JSONObject()
            .put("meta_hora", cfg.metaHora).put("min_hora", cfg.minHora)
            .put("aceptar", p.getString("aceptar", "prueba"))
            .put("km_l", cfg.kmL).put("gas_l", cfg.gasL)
            .put("desgaste_km", cfg.desgasteKm).put("isr", cfg.isr)
            // Vehículo, ciudad y plataformas
            .put("auto", p.getString("auto", ""))
            .put("ciudad", p.getString("ciudad", ""))
            .put("plataformas", p.getString("plataformas", ""))

        // 3) Mandar en lotes de 400 y sumar las nuevas que cuenta cada lote.
        var nuevas = 0
        var i = 0
        // Because this is do-while, one POST always goes out, even with zero offers, so the config
        // is still sent.
        do {
            val lote = JSONArray()
            var j = i
            // For example, 950 offers are sent as 0–399, 400–799 and 800–949, which makes three
            // POSTs.
            while (j < i + 400 && j < ofertas.size) { lote.put(ofertas[j]); j++ }
            val body = JSONObject()
                .put("ofertas", lote)
                .put("config", config)
                .put("version", Actualizador.nombreVersion(c))
                .toString()
            val r = pedir(c, "POST", "subir", body)
            if (r.codigo == 401) {
                // token vencido/revocado: hay que volver a entrar
                Cuenta.olvidar(c)
                estado = "Tu sesión venció: vuelve a entrar"
                // Returning here skips saving the marker, so batches that were already accepted
                // are sent again next time.
                return
            }
            if (r.codigo != 200) { estado = "No se pudo guardar (${r.codigo})"; return }
            nuevas += r.json.optInt("nuevas", 0)
            i += 400
        } while (i < ofertas.size)

        // 4) Guardar el marcador antes de bajar las mejoras.
        p.edit().putLong("subido_ts", maxTs).apply()

        // 5) Bajar las mejoras tras una espera de 3 s
        Thread.sleep(3000)
        val m = pedir(c, "GET", "mejoras")
        // An empty or unreadable reply leaves the previously stored mejoras in place. A failure
        // here does not change the final estado.
        if (m.codigo == 200 && m.json.length() > 0) {
            p.edit().putString("mejoras_json", m.json.toString()).apply()
            aplicarCalibracion(c, m.json)
        }

        // 6) Las muestras de lectura se suben aparte; si fallan, no se
        //    muestra error al conductor.
        try { Muestras.subir(c) } catch (e: Exception) { /* se reintenta en la próxima */ }

        estado = "Guardado en tu cuenta" +
            (if (nuevas > 0) " ($nuevas ofertas nuevas)" else "")
    }

    // ── Calibración automática de la meta ──────────────────────────────────

    /** El día donde el conductor va parado AHORA, con corte al amanecer (5am):
     *  madrugada de martes cuenta del lunes; 8am del martes cuenta del martes. */
    fun diaJornada(): String {
        // Subtracting 5 hours moves the day cut to 05:00. For example, Tuesday 03:00 becomes
        // Monday 22:00, which gives "lun".
        val c = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -5) }
        return when (c.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> "lun"; Calendar.TUESDAY -> "mar"
            Calendar.WEDNESDAY -> "mie"; Calendar.THURSDAY -> "jue"
            Calendar.FRIDAY -> "vie"; Calendar.SATURDAY -> "sab"
            else -> "dom"
        }
    }

    /** Tramo del día según la hora del reloj. */
    fun franja(hora: Int): String = when {
        // Hours 0–4 are madrugada, 5–9 manana, 10–14 mediodia, 15–19 tarde, and 20–23 noche. The
        // unshifted hour is used, so Tuesday 02:00 gives day "lun" and franja "madrugada".
        hora < 5 -> "madrugada"; hora < 10 -> "manana"; hora < 15 -> "mediodia"
        hora < 20 -> "tarde"; else -> "noche"
    }

    /** Meta y mínimo de la tabla calibrada para el día y tramo de una celda. */
    class Celda(val meta: Double, val min: Double, val fuente: String,
                val dia: String, val franja: String)

    // Caché de la tabla de calibración, por el texto de mejoras_json.
    @Volatile private var cacheTxt: String? = null
    @Volatile private var cacheTabla: JSONObject? = null

    /** Celda de la tabla calibrada para el día y tramo ACTUALES; null si no hay
     *  tabla o la celda no trae valores válidos. */
    fun celdaAhora(c: Context): Celda? {
        val txt = ConductorService.prefs(c).getString("mejoras_json", null) ?: return null
        // The cache is keyed by the exact text. A text without a table is cached as null, so it is
        // not parsed again.
        val tabla = (if (txt == cacheTxt) cacheTabla else {
            val t = try { JSONObject(txt).optJSONObject("calibracion")?.optJSONObject("tabla") }
                    catch (e: Exception) { null }
            cacheTxt = txt; cacheTabla = t; t
        }) ?: return null
        val dia = diaJornada()
        val tramo = franja(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        val celda = tabla.optJSONObject(dia)?.optJSONObject(tramo) ?: return null
        val m = celda.optDouble("meta_hora", Double.NaN)
        val mn = celda.optDouble("min_hora", Double.NaN)
        // This uses the same validity rule as aplicarCalibracion: meta must be at least 20, min at
        // least 10, and min strictly below meta.
        if (m.isNaN() || mn.isNaN() || m < 20 || mn < 10 || mn >= m) return null
        return Celda(m, mn, celda.optString("fuente"), dia, tramo)
    }

    /** La calibración que vale HOY: la del día en "por_dia" o, si no la hay,
     *  el bloque plano con "meta_hora" (sin día). */
    fun calibracionDeHoy(m: JSONObject?): Pair<JSONObject, String?>? {
        val cal = m?.optJSONObject("calibracion") ?: return null
        val dia = diaJornada()
        // A per-day entry wins over the flat block. The flat block returns null as its day.
        cal.optJSONObject("por_dia")?.optJSONObject(dia)?.let { return it to dia }
        if (cal.has("meta_hora")) return cal to null
        return null
    }

    /** Aplica la calibración de hoy con las mejoras ya guardadas. */
    fun aplicarDeHoy(c: Context) {
        aplicarCalibracion(c, mejoras(c) ?: return)
    }

    /** Las mejoras bajadas de la nube; null si no han llegado o no se pueden leer. */
    fun mejoras(c: Context): JSONObject? =
        ConductorService.prefs(c).getString("mejoras_json", null)
            ?.let { try { JSONObject(it) } catch (e: Exception) { null } }

    /** Aplicar la calibración de hoy a la meta/hora del celular, si los
     *  valores son válidos. */
    private fun aplicarCalibracion(c: Context, m: JSONObject) {
        val p = ConductorService.prefs(c)
        if (!p.getBoolean("calib_auto", true)) return            // apagado por el usuario
        if (ConductorService.vivo != null) return                // jornada en curso: no se mueve
        val hoy = calibracionDeHoy(m) ?: return
        val cal = hoy.first
        val meta = cal.optDouble("meta_hora", Double.NaN)
        val min = cal.optDouble("min_hora", Double.NaN)
        // Values are stored as strings, so 45 becomes "45.0".
        if (meta.isNaN() || min.isNaN() || meta < 20 || min < 10 || min >= meta) return
        p.edit().putString("meta_hora", meta.toString())
            .putString("min_hora", min.toString())
            .apply()
    }

    val DIA_SINGULAR = mapOf("lun" to "lunes", "mar" to "martes", "mie" to "miércoles",
        "jue" to "jueves", "vie" to "viernes", "sab" to "sábado", "dom" to "domingo")
    /**
     * Unlike DIA_SINGULAR, this map uses plural forms for the weekend days.
     */
    val NOMBRE_DIA = mapOf("lun" to "lunes", "mar" to "martes", "mie" to "miércoles",
        "jue" to "jueves", "vie" to "viernes", "sab" to "sábados", "dom" to "domingos")
    val NOMBRE_FRANJA = mapOf("madrugada" to "madrugada", "manana" to "mañana",
        "mediodia" to "mediodía", "tarde" to "tarde", "noche" to "noche")

    class Respuesta(val codigo: Int, val json: JSONObject)

    /** Llamada a la nube. [ruta] se pega a [BASE]. Sin conexión responde
     *  código 0 con {"error": "sin internet"}. */
    fun pedir(c: Context, metodo: String, ruta: String, cuerpo: String? = null,
              conSesion: Boolean = true): Respuesta {
        return try {
            val con = (URL(BASE + ruta).openConnection() as HttpURLConnection).apply {
                requestMethod = metodo
                // Times are in milliseconds. A timeout ends up as code 0.
                connectTimeout = 10000; readTimeout = 30000
                // Identifica este dispositivo ante el servidor.
                setRequestProperty("X-Dispositivo", Dispositivo.id(c))
                if (conSesion) setRequestProperty("Authorization", "Bearer " + Cuenta.token(c))
                if (cuerpo != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(cuerpo.toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = con.responseCode
            // For 400 and above, the error body is read so the server's JSON still reaches the
            // caller. If there is no stream, the text is "".
            val stream = if (code < 400) con.inputStream else con.errorStream
            val txt = stream?.bufferedReader()?.use { it.readText() } ?: ""
            con.disconnect()
            // A body that is not JSON gives an empty object, and the real code is kept.
            val j = try { JSONObject(txt) } catch (e: Exception) { JSONObject() }
            Respuesta(code, j)
        } catch (e: Exception) {
            // Any exception, not only lost connectivity, is reported as code 0.
            Respuesta(0, JSONObject().put("error", "sin internet"))
        }
    }
}
