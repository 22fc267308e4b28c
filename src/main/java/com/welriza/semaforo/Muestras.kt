package com.welriza.semaforo

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Muestras de lectura: pantallas que parecían oferta pero el lector no pudo leer.
 * Se guardan en el celular y se suben a la cuenta para mejorar el lector.
 */
object Muestras {

    private fun archivo(c: Context) =
        File(File(c.filesDir, "conductor").apply { mkdirs() }, "muestras.jsonl")

    /** Guarda las líneas de una pantalla que no se pudo leer. */
    @Synchronized fun guardar(c: Context, app: String, lineas: List<Linea>) {
        val l = JSONArray()
        for (x in lineas) l.put(JSONObject().put("texto", x.texto).put("arriba", x.arriba)
            .put("abajo", x.abajo).put("izq", x.izq).put("der", x.der))
        val j = JSONObject().put("ts", System.currentTimeMillis() / 1000).put("app", app).put("lineas", l)
        try { archivo(c).appendText(j.toString() + "\n") } catch (_: Exception) {}
    }

    /** Sube las muestras guardadas y quita las que el servidor tomó. */
    @Synchronized fun subir(c: Context) {
        val f = archivo(c)
        val pend = if (f.exists()) f.readLines().filter { it.isNotBlank() } else return
        if (pend.isEmpty()) return
        val cuerpo = JSONObject().put("muestras", JSONArray(pend.map { JSONObject(it) })).toString()
        val r = Nube.pedir(c, "POST", "muestras", cuerpo)
        if (r.codigo != 200) return
        val queda = pend.drop(r.json.optInt("guardadas", 0))
        if (queda.isEmpty()) f.delete() else f.writeText(queda.joinToString("\n", postfix = "\n"))
    }

    /** Borra las muestras guardadas en el celular. */
    @Synchronized fun borrarLocales(c: Context) {
        archivo(c).delete()
    }
}
