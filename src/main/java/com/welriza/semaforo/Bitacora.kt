package com.welriza.semaforo

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Bitácora del conductor, en el almacenamiento privado de la app:
 *  - `bitacora.txt`: avisos con fecha y hora, uno por línea.
 *  - `ofertas.jsonl`: una línea JSON por oferta evaluada, desenlace o verificación.
 */
object Bitacora {

    private fun carpeta(c: Context) = File(c.filesDir, "conductor").apply { mkdirs() }
    private fun textos(c: Context) = File(carpeta(c), "bitacora.txt")
    private fun lineas(c: Context) = File(carpeta(c), "ofertas.jsonl")

    /** Anota un aviso con su fecha. */
    @Synchronized fun anotar(c: Context, texto: String) {
        val fecha = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        try { textos(c).appendText("$fecha $texto\n") } catch (_: Exception) {}
    }

    /** Agrega una línea de oferta (o de su desenlace o verificación). */
    @Synchronized fun agregar(c: Context, j: JSONObject) {
        try { lineas(c).appendText(j.toString() + "\n") } catch (_: Exception) {}
    }

    /** Las líneas de oferta, una por renglón; "" si no hay. */
    @Synchronized fun ofertas(c: Context): String =
        try { lineas(c).takeIf { it.exists() }?.readText() ?: "" } catch (_: Exception) { "" }

    /** Borra toda la bitácora. */
    @Synchronized fun borrar(c: Context) {
        textos(c).delete()
        lineas(c).delete()
    }
}
