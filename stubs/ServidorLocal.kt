// Hace las veces de los servicios de fuera, que aquí no existen: la nube de la cuenta
// (/semaforo/api/), el servidor del panel (/api/conductor/oferta) y la carpeta de
// actualizaciones (/semaforo/app/). Un solo servidor HTTP en 127.0.0.1, con todo en memoria.
package com.welriza.semaforo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.welriza.semaforo.Nube
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.Calendar
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Servidor local para pruebas. Se arranca con [iniciar] y se apaga con [detener]. */
class ServidorLocal private constructor(private val apks: File?) {

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** "http://127.0.0.1:PUERTO", sin diagonal al final. */
    val base = "http://127.0.0.1:${http.address.port}"

    private class CuentaNube(val id: String) {
        val ofertas = LinkedHashMap<String, JSONObject>()   // llave de duplicado → oferta
        val muestras = ArrayList<JSONObject>()
        var config: JSONObject? = null
    }
    private class Liga(val token: String) { val ofertas = ArrayList<JSONObject>() }

    private val cuentas = HashMap<String, CuentaNube>()     // email en minúsculas → cuenta
    private val sesiones = HashMap<String, String>()        // token de sesión → email
    private val ligas = HashMap<String, Liga>()             // código c → liga
    private val azar = SecureRandom()

    /** Código `c` de la última liga creada, o null si no se ha creado ninguna. */
    @get:Synchronized var ultimaLiga: String? = null; private set

    companion object {
        /** Arranca el servidor y apunta a él las propiedades `semaforo.nube` y `semaforo.actualizaciones`. */
        fun iniciar(apks: File? = null): ServidorLocal {
            val s = ServidorLocal(apks)
            s.http.createContext("/") { ex -> s.atender(ex) }
            s.http.start()
            System.setProperty("semaforo.nube", s.base + "/semaforo/api/")
            System.setProperty("semaforo.actualizaciones", s.base + "/semaforo/app/")
            return s
        }

        private val DIAS = mapOf(Calendar.MONDAY to "lun", Calendar.TUESDAY to "mar",
            Calendar.WEDNESDAY to "mie", Calendar.THURSDAY to "jue", Calendar.FRIDAY to "vie",
            Calendar.SATURDAY to "sab", Calendar.SUNDAY to "dom")
    }

    fun detener() = http.stop(0)

    // ── Vistas de solo lectura para las pruebas ──
    @Synchronized fun ofertas(email: String): List<JSONObject> =
        cuentas[email.lowercase()]?.ofertas?.values?.toList() ?: emptyList()
    @Synchronized fun muestras(email: String): List<JSONObject> =
        cuentas[email.lowercase()]?.muestras?.toList() ?: emptyList()
    @Synchronized fun config(email: String): JSONObject? = cuentas[email.lowercase()]?.config
    @Synchronized fun panel(c: String): List<JSONObject> = ligas[c]?.ofertas?.toList() ?: emptyList()

    /** Crea una liga del panel: `http://127.0.0.1:PUERTO/conductor?c=…&t=…`. */
    @Synchronized fun nuevaLiga(): String {
        val c = aleatorio(6)
        val t = aleatorio(16)
        ligas[c] = Liga(t)
        ultimaLiga = c
        return "$base/conductor?c=$c&t=$t"
    }

    private fun aleatorio(bytes: Int) =
        ByteArray(bytes).also { azar.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private class Respuesta(val codigo: Int, val cuerpo: ByteArray, val tipo: String = "application/json; charset=utf-8")
    private fun json(codigo: Int, j: JSONObject) = Respuesta(codigo, j.toString().toByteArray())
    private fun error(codigo: Int, texto: String) = json(codigo, JSONObject().put("error", texto))

    private fun atender(ex: HttpExchange) {
        val r = try { synchronized(this) { ruta(ex, ex.requestBody.readBytes().toString(Charsets.UTF_8)) } }
            catch (e: Exception) { error(400, "cuerpo ilegible: ${e.message}") }
        ex.responseHeaders.set("Content-Type", r.tipo)
        if (ex.requestMethod == "HEAD") {
            // En HEAD el largo va en el encabezado y no se manda cuerpo.
            ex.responseHeaders.set("Content-Length", r.cuerpo.size.toString())
            ex.sendResponseHeaders(r.codigo, -1)
        } else {
            ex.sendResponseHeaders(r.codigo, if (r.cuerpo.isEmpty()) -1 else r.cuerpo.size.toLong())
            ex.responseBody.write(r.cuerpo)
        }
        ex.close()
    }

    private fun ruta(ex: HttpExchange, cuerpo: String): Respuesta {
        val camino = ex.requestURI.path
        val metodo = ex.requestMethod
        return when {
            camino.startsWith("/semaforo/api/") -> nube(ex, metodo, camino.removePrefix("/semaforo/api/"), cuerpo)
            camino == "/api/conductor/oferta" && metodo == "POST" -> ofertaPanel(ex, cuerpo)
            camino == "/panel/liga" && metodo == "GET" ->
                Respuesta(200, nuevaLiga().toByteArray(), "text/plain; charset=utf-8")
            camino.startsWith("/semaforo/app/") && (metodo == "GET" || metodo == "HEAD") ->
                apk(camino.removePrefix("/semaforo/app/"))
            else -> error(404, "no existe")
        }
    }

    // ── Nube de la cuenta ──
    private fun nube(ex: HttpExchange, metodo: String, r: String, cuerpo: String): Respuesta {
        val pedido = if (cuerpo.isBlank()) JSONObject() else JSONObject(cuerpo)
        if ("$metodo $r" == "POST entrar") return entrar(pedido.optString("id_token"))

        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: ""
        val email = sesiones[token] ?: return error(401, "sesión desconocida")
        val cu = cuentas.getOrPut(email) { CuentaNube(UUID.randomUUID().toString()) }
        val ok = JSONObject().put("ok", true)
        return when ("$metodo $r") {
            "POST salir" -> { sesiones.remove(token); json(200, ok) }
            "POST borrar" -> {
                cuentas.remove(email)
                sesiones.values.removeAll { it == email }
                json(200, ok)
            }
            "POST subir" -> {
                val lista = pedido.optJSONArray("ofertas") ?: JSONArray()
                var nuevas = 0
                for (i in 0 until lista.length()) {
                    val o = lista.optJSONObject(i) ?: try { JSONObject(lista.getString(i)) } catch (e: Exception) { continue }
                    // Misma oferta = mismo ts+app+pago; el desenlace o la verificación de
                    // esa oferta (otra "decision") es otra línea.
                    val llave = if (o.has("ts") && o.has("app") && o.has("pago"))
                        "${o.get("ts")}|${o.get("app")}|${o.get("pago")}|${o.optString("decision")}" else o.toString()
                    if (llave !in cu.ofertas) { cu.ofertas[llave] = o; nuevas++ }
                }
                pedido.optJSONObject("config")?.let { cu.config = it }
                json(200, JSONObject().put("nuevas", nuevas))
            }
            "GET mejoras" -> json(200, mejoras(cu.ofertas.values))
            "GET estado" -> json(200, sinPago(cu).put("prueba_restante_ms", 0).put("vence_ms", 0))
            "POST pago" -> {
                val plan = pedido.optString("plan")
                if (plan != "mensual" && plan != "anual") error(400, "plan desconocido")
                else json(200, JSONObject().put("url", "$base/pago?plan=$plan&cuenta=${cod(cu.id)}"))
            }
            "POST portal" -> json(200, JSONObject().put("url", "$base/portal?cuenta=${cod(cu.id)}"))
            // Sin cobro aquí: toda compra se rechaza con 200 y el estado sin pago, que la app guarda.
            "POST suscripcion" -> json(200, sinPago(cu).put("error", "compra no válida"))
            "POST muestras" -> {
                val lista = pedido.optJSONArray("muestras") ?: JSONArray()
                var n = 0
                for (i in 0 until lista.length()) lista.optJSONObject(i)?.let { cu.muestras.add(it); n++ }
                json(200, JSONObject().put("guardadas", n))
            }
            else -> error(404, "ruta desconocida")
        }
    }

    private fun cod(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun sinPago(cu: CuentaNube) = JSONObject().put("activa", false).put("verdes", false)
        .put("motivo", "sin_pago").put("cuenta_id", cu.id)

    /** Canjea el id token (JWT) por una sesión nueva. Solo se lee su contenido, sin firma. */
    private fun entrar(idToken: String): Respuesta {
        val partes = idToken.split('.')
        val datos = try {
            JSONObject(String(Base64.getUrlDecoder().decode(partes[1]), Charsets.UTF_8))
        } catch (e: Exception) { return error(400, "id token ilegible") }
        val email = datos.optString("email").trim().lowercase()
        if (email.isEmpty()) return error(400, "el id token no trae email")
        cuentas.getOrPut(email) { CuentaNube(UUID.randomUUID().toString()) }
        val token = aleatorio(24)
        sesiones[token] = email
        return json(200, JSONObject().put("token", token).put("email", email)
            .put("nombre", datos.optString("name")))
    }

    /**
     * Calibración desde las ofertas de la cuenta: meta = cuantil 75 % de por_hora, mínimo =
     * cuantil 25 %; en total, por día (corte a las 5:00) y por día y tramo. Solo salen los
     * valores válidos; sin ninguno, objeto vacío.
     */
    private fun mejoras(ofertas: Collection<JSONObject>): JSONObject {
        val todos = ArrayList<Double>()
        val porDia = HashMap<String, ArrayList<Double>>()
        val porCelda = HashMap<String, HashMap<String, ArrayList<Double>>>()
        for (o in ofertas) {
            if (o.optString("decision") in setOf("desenlace", "verificacion")) continue
            val v = o.optDouble("por_hora", Double.NaN)
            if (v.isNaN() || v.isInfinite()) continue
            todos.add(v)
            val ts = o.optLong("ts", 0L)
            if (ts <= 0) continue
            val cal = Calendar.getInstance().apply { timeInMillis = ts * 1000 }
            val tramo = Nube.franja(cal.get(Calendar.HOUR_OF_DAY))
            cal.add(Calendar.HOUR_OF_DAY, -5)
            val dia = DIAS.getValue(cal.get(Calendar.DAY_OF_WEEK))
            porDia.getOrPut(dia) { ArrayList() }.add(v)
            porCelda.getOrPut(dia) { HashMap() }.getOrPut(tramo) { ArrayList() }.add(v)
        }
        val calib = calibrar(todos) ?: JSONObject()
        val dias = JSONObject()
        for ((d, l) in porDia) calibrar(l)?.let { dias.put(d, it) }
        val tabla = JSONObject()
        for ((d, tramos) in porCelda) {
            val fila = JSONObject()
            for ((t, l) in tramos) calibrar(l)?.let { fila.put(t, it) }
            if (fila.length() > 0) tabla.put(d, fila)
        }
        if (dias.length() > 0) calib.put("por_dia", dias)
        if (tabla.length() > 0) calib.put("tabla", tabla)
        return if (calib.length() == 0) JSONObject() else JSONObject().put("calibracion", calib)
    }

    /** {"meta_hora","min_hora","fuente"} si los valores salen válidos; si no, null. */
    private fun calibrar(valores: List<Double>): JSONObject? {
        if (valores.isEmpty()) return null
        val orden = valores.sorted()
        val meta = Math.round(cuantil(orden, 0.75))
        val min = Math.round(cuantil(orden, 0.25))
        if (meta < 20 || min < 10 || min >= meta) return null
        return JSONObject().put("meta_hora", meta).put("min_hora", min)
            .put("fuente", "tus ${valores.size} ofertas")
    }

    /** Cuantil con interpolación lineal sobre una lista ya ordenada. */
    private fun cuantil(orden: List<Double>, q: Double): Double {
        val pos = q * (orden.size - 1)
        val i = pos.toInt()
        val j = minOf(i + 1, orden.size - 1)
        return orden[i] + (orden[j] - orden[i]) * (pos - i)
    }

    // ── Panel ──
    private fun ofertaPanel(ex: HttpExchange, cuerpo: String): Respuesta {
        val c = (ex.requestURI.rawQuery ?: "").split('&')
            .firstOrNull { it.startsWith("c=") }?.let { URLDecoder.decode(it.substring(2), "UTF-8") }
        val liga = c?.let { ligas[it] } ?: return error(404, "liga desconocida")
        if (ex.requestHeaders.getFirst("X-Panel-Token") != liga.token) return error(404, "liga desconocida")
        val o = try { JSONObject(cuerpo) } catch (e: Exception) { return error(400, "oferta ilegible") }
        val pago = o.optDouble("pago", Double.NaN)
        if (pago.isNaN() || pago < 1 || pago > 10000) return error(400, "pago fuera de rango")
        for ((campo, tope) in listOf("km_viaje" to 500.0, "km_rec" to 500.0, "min_viaje" to 600.0, "min_rec" to 600.0)) {
            if (!o.has(campo)) continue
            val v = o.optDouble(campo, Double.NaN)
            if (v.isNaN() || v < 0 || v > tope) return error(400, "$campo fuera de rango")
        }
        liga.ofertas.add(o)
        return json(200, JSONObject().put("ok", true))
    }

    // ── Carpeta de actualizaciones ──
    private fun apk(nombre: String): Respuesta {
        val f = apks?.let { File(it, nombre) }
        if (f == null || !Regex("semaforo-\\d+\\.apk").matches(nombre) || !f.isFile) return error(404, "no existe")
        return Respuesta(200, f.readBytes(), "application/vnd.android.package-archive")
    }
}
