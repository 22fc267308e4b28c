package com.welriza.semaforo

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.max

/**
 * Lógica del semáforo: la tarifa calcula, la app decide.
 */
object Semaforo {

    /** Redondeo a nd decimales, half-even (como Python round). */
    fun pyRound(x: Double, nd: Int): Double {
        // BigDecimal(x) keeps the exact binary value, so ties are judged on it: 2.675 is stored
        // just below and becomes 2.67.
        return BigDecimal(x).setScale(nd, RoundingMode.HALF_EVEN).toDouble()
    }

    /** Format f'{x:.0f}' (half-even). */
    fun f0(x: Double): String = BigDecimal(x).setScale(0, RoundingMode.HALF_EVEN).toPlainString()

    /** Pesos sin decimales, con el signo delante del $. */
    fun pesos(x: Double): String =
        if (x < 0) "-$" + f0(-x) else "$" + f0(x)

    /** Título en una línea: “$75/h · $160”. */
    fun titulo(e: Evaluacion): String = "${pesos(e.porHora)}/h · ${pesos(e.neto)}"

    /**
     * Formato :g equivalente: 6 cifras significativas. Redondea el error
     * de coma flotante (78.126999999999995 -> "78.127") y evita notación
     * científica.
     */
    fun g(x: Double): String {
        val mc = MathContext(6, RoundingMode.HALF_EVEN)
        val s = BigDecimal(x).round(mc).stripTrailingZeros().toPlainString()
        return if (s == "-0") "0" else s
    }

    /** Costo por km = gasolina + manutención. */
    fun costoKm(c: ConfigConductor): Double =
        pyRound(c.gasL / max(c.kmL, 1.0) + c.desgasteKm, 2)

    fun evaluar(
        pago: Double, kmViaje: Double,
        minViaje: Double? = null,
        kmRec: Double = 0.0, minRec: Double? = null,
        regresoKm: Double = 0.0,
        c: ConfigConductor = ConfigConductor(),
        efectivo: Boolean = false, noche: Boolean = false
    ): Evaluacion {
        val kmPorMin = c.kmPorMin

        // tiempo: si falta, se supone a la velocidad promedio
        val supuesto = (minViaje == null) || (minRec == null)
        val mv = minViaje ?: (kmViaje / kmPorMin)
        val mr = minRec ?: (kmRec / kmPorMin)

        // Empty return km adds gas cost and minutes but no pay.
        val kmTot = kmViaje + kmRec + regresoKm
        val minTot = mr + mv + (regresoKm / kmPorMin)
        // Time is floored at one minute so porHora never divides by zero.
        val minTotal = max(minTot, 1.0)

        val costoPorKm = costoKm(c)             // gasolina + manutención
        val costo = pyRound(costoPorKm * kmTot, 2)
        val retencion = pyRound(c.isr * pago, 2)
        val neto = pyRound(pago - costo - retencion, 2)
        // Example: neto 80 over 64 minutes gives 60·80/64 = 75.
        val porHora = pyRound(60.0 * neto / minTotal, 0)
        val porKm = if (kmTot == 0.0) 0.0 else pyRound(pago / kmTot, 2)

        // color: según la ganancia real
        val razones = mutableListOf<String>()
        val color: String
        // A long pickup on a short trip is red before the hourly rate is checked, even if that
        // rate meets metaHora.
        if (mr > c.recogidaMaxMin && kmViaje < c.viajeCortoKm) {
            color = "rojo"
            razones.add("${f0(mr)} minutos a recoger para un viaje de ${g(kmViaje)} km")
        } else if (porHora < c.minHora) {
            color = "rojo"
            razones.add("te deja ${f0(porHora)} pesos la hora")
        } else if (porHora >= c.metaHora) {
            color = "verde"
            razones.add("te deja ${f0(porHora)} pesos la hora")
        } else {
            color = "ambar"
            razones.add("flojo: ${f0(porHora)} pesos la hora")
        }
        if (regresoKm != 0.0)
            razones.add("ya cuenta ${g(regresoKm)} km de regreso vacío")
        var colorF = color
        if (efectivo && noche) {        // aviso de seguridad, no castiga la ganancia
            razones.add("es efectivo de noche: cuidado")
            // Only green drops to amber; a red verdict stays red.
            if (color == "verde") colorF = "ambar"
        }

        return Evaluacion(
            colorF, neto, porHora, porKm, costo, retencion, costoPorKm,
            pyRound(kmTot, 1), pyRound(minTotal, 0), supuesto, razones.joinToString("; ")
        )
    }

    /** Palabra del veredicto. */
    fun palabra(color: String): String = when (color) {
        "verde" -> "Conviene"
        "ambar" -> "Flojo"
        "rojo" -> "No conviene"
        else -> color
    }

    /** Frase larga para TTS. */
    fun frase(e: Evaluacion, efectivo: Boolean, noche: Boolean): String {
        val ph = f0(e.porHora)
        return when {
            // This matches the text added for a long pickup, so both wordings must stay in step.
            e.color == "rojo" && "minutos a recoger" in e.razon ->
                "No conviene, recogida larga"
            e.color == "rojo" && e.porHora <= 0.0 ->
                "No conviene, sale en pérdida"
            e.color == "rojo" ->
                "No conviene, $ph la hora"
            efectivo && noche ->
                "Cuidado, efectivo de noche, $ph la hora"
            e.color == "verde" ->
                "Conviene, $ph la hora"
            else ->
                "Flojo, $ph la hora"
        }
    }

    /** Frase corta de la notificación. */
    fun razonCorta(e: Evaluacion, efectivo: Boolean, noche: Boolean): String = when {
        // Cash at night comes first here, while in frase a red verdict outranks it.
        efectivo && noche -> "efectivo de noche"
        "minutos a recoger" in e.razon -> "recogida lejos, viaje corto"
        e.color == "verde" -> "conviene"
        e.color == "ambar" -> "flojo"
        else -> "no conviene"
    }

    /** Heurística de noche (22h a 5h). */
    fun esNoche(hora: Int): Boolean = hora >= 22 || hora < 5
}
