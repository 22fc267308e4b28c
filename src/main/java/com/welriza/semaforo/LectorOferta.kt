/*
 * Turns a screen's OCR lines, each with text and a box position, into an `Oferta` with the price,
 * the pickup and trip distance and time, a cash flag and the incentives. `leer` sorts the lines
 * into reading order and normalizes each one. It requires an offer verb, takes the price from the
 * tallest line and adds the "+$" incentives found below it. It then pairs time and distance
 * figures and assigns pickup and trip using labels, order, a declared or summed route total, and
 * the per-km rate. `pareceOferta` and `esLineaDeTarjeta` are lighter checks on the same
 * `normalizar` output, which every pattern here expects to be lowercase with single spaces.
 */
package com.welriza.semaforo

import kotlin.math.abs

/** Lee la oferta de una pantalla a partir de sus líneas con posiciones. */
object LectorOferta {

    /**
     * Matched only against normalized text, so lowercase forms are enough, and the word boundaries
     * stop "match" from firing inside a longer word.
     */
    private val SENAL_OFERTA = Regex("""\b(aceptar|acepta|me interesa|solicitud|tomar viaje|match|accept)\b""")
    // El $ no debe ir pegado a una letra, cifra o "+" al frente ("+$3" es incentivo).
    private val DINERO = Regex("""(?<![\w+])(?:mx\s?)?\$\s?(\d{1,3}(?:,\d{3})+|\d+)(?:[.,](\d{2}))?(?!\d)""")
    /**
     * Lines holding a rate such as "/h", "/km" or "por hora" are skipped when looking for both the
     * total and the incentives, so a rate never wins as the price.
     */
    private val POR_HORA = Regex("""/\s*(h|hr|km)\b|por (hora|km)""")
    private val TARIFA_KM = Regex("""\$\s?\d+(?:[.,]\d+)?\s*/\s*km\b""")
    /**
     * Same shape as `TARIFA_KM` but captures the rate number, which is used to confirm a repaired
     * total and to check how many km the price covers.
     */
    private val TARIFA_KM_NUM = Regex("""\$\s?(\d+(?:[.,]\d+)?)\s*/\s*km\b""")
    // Marca "est" de un total estimado.
    private val ESTIMADO = Regex("""\best\b""")

    // Números con letras confundidas por el OCR: "l" e "i" dentro de un
    // número valen 1 ("l2.l5 mins", "i.3 km").
    private val NUM_CON_L = Regex("""(?<![a-z])(?=[\dli.,]*\d)[\dli]+(?:[.,][\dli]+)?(?![a-z])""")

    /** Pasa a minúsculas, repara el OCR de números y unifica separadores y espacios. */
    fun normalizar(s: String): String {
        // Letter repair runs on the lowercased text first, so "l2.l5 mins" becomes "12.15 mins".
        // The lookahead requires at least one real digit, so words made only of "l" and "i" stay
        // unchanged.
        return s.lowercase()
            .replace(NUM_CON_L) { it.value.replace('l', '1').replace('i', '1') }
            .replace('\u00A0', ' ')
            .replace(Regex("[·•|]"), " · ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }
    /**
     * Stripped from the joined text before the verb gate in `leer`, because the "solicitud" in a
     * waiting screen would otherwise count as an offer signal.
     */
    private val ESPERA = Regex("(buscando|radar de) solicitud(es)? de viaje")
    // Tarjetas de desafío/metas: sus "$" no son precio de viaje.
    private val DESAFIO = Regex("""adicionales|por realizar|desaf[ií]o""")

    // Tiempo parcial con horas: "1h 20min", "20min", "42min".
    private val TIEMPO = Regex("""(?:(\d+)\s*h(?:rs?|oras?)?\s*)?(\d+)\s*min""")
    // Kilómetros con o sin espacio: "6km", "4.9 km", "2,5km".
    private val KM = Regex("""(\d+(?:[.,]\d+)?)\s*km\b""")
    /**
     * The lookahead keeps "min" and "mx" from being read as metres. `leer` turns "500 m" into 0.5
     * km.
     */
    private val METROS = Regex("""(\d+)\s*m(?![a-z])""")

    private val ES_VIAJE = Regex("""\b(viaje|trip|destino)\b""")
    /**
     * Tested against a pair's joined text, where `^` is the start of that text, so a pair
     * beginning like "a 3 min" counts as pickup.
     */
    private val ES_RECOGIDA =
        Regex("""\b(distancia|recog\w*|de ti|away|pickup|lejos)\b|^a\s+\d""")
    private val EFECTIVO = Regex("""\b(efectivo|cash)\b""")
    // Incentivo con signo al frente ("+$207.50").
    private val EXTRA = Regex("""\+\s?(?:mx\s?)?\$\s?(\d{1,3}(?:,\d{3})+|\d+)(?:[.,](\d{2}))?(?!\d)""")
    // Líneas cuyo "+$" no es un incentivo que se sume al viaje.
    private val EXTRA_NO = Regex(
        """inclu\w*|ya va|viajes? m[aá]s|por \d+ viajes|faltan|completa"""
    )

    /**
     * Accepts a comma or a dot as the decimal mark ("2,5" gives 2.5). Thousands separators are not
     * handled, so it only receives km and rate captures.
     */
    private fun numero(s: String): Double = s.replace(',', '.').toDouble()

    // Un km entero de 10 o más con velocidad irreal (más de 2 km por minuto)
    // perdió su punto decimal: "38" era 3.8.
    private fun kmCorregido(km: Double, entero: Boolean, min: Double?): Double =
        if (entero && km >= 10 && min != null && min > 0 && km / min > 2.0)
            /**
             * For example, 38 km in 12 min is 3.17 km per minute, which is over 2, so it becomes
             * 3.8. Decimal values and null or zero minutes pass through unchanged.
             */
            km / 10.0 else km

    /**
     * Such a line states the whole route, so `leer` keeps its time and distance apart from the
     * ordinary pairs.
     */
    private fun esLineaTotal(t: String): Boolean =
        TARIFA_KM.containsMatchIn(t) || (ESTIMADO.containsMatchIn(t) && t.contains('$'))

    /**
     * Accepts t when its km equals a plus b within 0.3, also trying t/10 for a lost decimal point:
     * 6.1 against 2.0 + 4.0 keeps 6.1, and 61 gives 6.1. When all three have minutes, those must
     * add up within 2.
     */
    private fun comoTotal(t: Par, a: Par, b: Par): Par? {
        val suma = a.km + b.km
        val k = when {
            abs(t.km - suma) <= 0.3 -> t.km
            abs(t.km / 10 - suma) <= 0.3 -> t.km / 10  // OCR: falta una coma
            else -> return null
        }
        if (t.min != null && a.min != null && b.min != null &&
            abs(t.min - (a.min + b.min)) > 2.0) return null
        return Par(k, t.min, t.texto)
    }

    /**
     * A remainder of 0.05 km or less gives null, and callers that use `?.let` then keep their old
     * value. Minutes are kept only when the difference is positive.
     */
    private fun resta(t: Par, a: Par): Par? {
        val k = t.km - a.km
        if (k <= 0.05) return null
        val m = if (t.min != null && a.min != null && t.min - a.min > 0)
            t.min - a.min else null
        return Par(k, m, "total menos ${a.texto}")
    }

    /**
     * Needs an offer verb and an unsigned price anywhere on screen. Unlike `leer`, it does not
     * strip the waiting-screen phrase.
     */
    fun pareceOferta(lineas: List<Linea>): Boolean {
        val texto = lineas
            .joinToString("\n") { normalizar(it.texto) }
        return SENAL_OFERTA.containsMatchIn(texto) && DINERO.containsMatchIn(texto)
    }

    /** ¿La línea parece parte de la tarjeta de oferta? */
    fun esLineaDeTarjeta(texto: String): Boolean {
        // One price, time, distance or verb is enough for the line to count as part of the card.
        val t = normalizar(texto)
        return DINERO.containsMatchIn(t) || TIEMPO.containsMatchIn(t) ||
            KM.containsMatchIn(t) || SENAL_OFERTA.containsMatchIn(t)
    }

    fun leer(lineas0: List<Linea>): Oferta? {
        // Top first, then left. The token line indexes and the "same or next line" pairing rule
        // depend on this order.
        val lineas = lineas0.sortedWith(compareBy({ it.arriba }, { it.izq }))
        val txt = lineas.map { it to normalizar(it.texto) }
        val todo = txt.joinToString("\n") { it.second }

        // Gate 1: tiene que parecer oferta
        val verbo = ESPERA.replace(todo, "")
        if (!SENAL_OFERTA.containsMatchIn(verbo)) return null

        // Gate 2: TOTAL = el $ de la línea más alta (letra más grande),
        // sin tarifas por hora/km ni tarjetas de desafío.
        var total: Double? = null
        // Starting at -1 lets the first price win even with height 0. The strict `>` keeps the
        // earlier line when heights tie.
        var altoMax = -1
        var puntoPerdido = false
        var lineaTotal: Linea? = null
        for ((linea, t) in txt) {
            if (POR_HORA.containsMatchIn(t) || DESAFIO.containsMatchIn(t)) continue
            for (m in DINERO.findAll(t)) {
                val antes = t.substring(0, m.range.first).trimEnd()
                // Catches "+ $3" with a space, which passes `DINERO`'s lookbehind because the
                // character before "$" is a space.
                if (antes.endsWith("+")) continue  // incentivo, no precio
                // Thousands commas are removed and the cents appended: "1,250.50" gives 1250.50,
                // and "$85" gives 85.0.
                val v = (m.groupValues[1].replace(",", "") + "." +
                    m.groupValues[2].ifEmpty { "0" }).toDoubleOrNull() ?: continue
                if (linea.alto > altoMax) {
                    total = v
                    altoMax = linea.alto
                    // Sin centavos ni separador de miles: el punto decimal
                    // pudo perderse en el OCR.
                    puntoPerdido = m.groupValues[2].isEmpty() &&
                        !m.groupValues[1].contains(',')
                    lineaTotal = linea
                }
            }
        }
        // Only whole totals of 1000 or more are retried, so "$1250" becomes the candidate 12.50.
        if (total != null && puntoPerdido && total >= 1000) {
            val arreglado = total / 100.0
            // Se confirma solo si tarifa/km × km de alguna línea da ese
            // total con un margen del 10 %.
            confirmar@ for ((_, t) in txt) {
                val tk = TARIFA_KM_NUM.find(t) ?: continue
                val k = KM.find(t) ?: continue
                val km = numero(k.groupValues[1])
                val tarifa = numero(tk.groupValues[1])
                // A rate with no separator may also have lost its point, so both the raw value and
                // value/100 are tried. For example, 850 gives 8.50, and 8.50 × 1.5 km = 12.75,
                // which is within 1.275 of 12.50, so the repair is accepted.
                val precios = if ('.' in tk.groupValues[1] || ',' in tk.groupValues[1])
                    listOf(tarifa) else listOf(tarifa, tarifa / 100.0)
                for (precio in precios) {
                    val est = precio * km
                    if (est > 0 && abs(arreglado - est) <= est * 0.10) {
                        total = arreglado; break@confirmar
                    }
                }
            }
            // Si nada lo confirma, el total queda igual.
        }
        if (total == null) return null
        if (total < 10 || total > 5000) return null  // no es oferta

        // Incentivos: montos "+$" en las líneas desde la mitad de la caja
        // del total hacia abajo, sin tarifas por hora ni textos de metas.
        val topeIncentivo = lineaTotal?.takeIf { it.alto > 0 }?.let { it.arriba - it.alto / 2 }
            ?: Int.MIN_VALUE  // bbox inválido: sin recorte
        // `distinct` makes a repeated "+$" text count only once.
        val visibles = txt.filter { it.first.arriba >= topeIncentivo }.map { it.second }.distinct()
        var extras = 0.0
        for (t in visibles) {
            if (POR_HORA.containsMatchIn(t)) continue
            if (EXTRA_NO.containsMatchIn(t)) continue
            for (m in EXTRA.findAll(t)) {
                val v = (m.groupValues[1].replace(",", "") + "." +
                    m.groupValues[2].ifEmpty { "0" }).toDoubleOrNull() ?: continue
                // Each amount outside 0 to 500 is ignored.
                if (v > 0 && v <= 500) extras += v
            }
        }
        // A sum larger than the base price is treated as a misread, and all incentives are
        // dropped.
        if (extras > total) extras = 0.0
        // El total de la oferta incluye el incentivo.
        total += extras

        // Números con unidad, en orden de lectura
        val toks = mutableListOf<Token>()
        // Una línea de total (tarifa/km o "est" con $) que trae tiempo y
        // distancia va aparte como total declarado.
        val totalesToks = mutableListOf<Token>()
        for ((ln, entrada) in txt.withIndex()) {
            val t = entrada.second
            val linea = mutableListOf<Token>()
            for (m in TIEMPO.findAll(t)) {
                // "1h 20min" gives 80 and "20min" gives 20.
                val min = (m.groupValues[1].toDoubleOrNull() ?: 0.0) * 60 +
                    m.groupValues[2].toDouble()
                linea.add(Token(ln, m.range.first, true, min))
            }
            for (m in KM.findAll(t)) {
                val s = m.groupValues[1]
                // `entero` marks a km figure with no decimal mark, so `kmCorregido` may rescale it
                // later.
                linea.add(Token(ln, m.range.first, false, numero(s),
                    '.' !in s && ',' !in s))
            }
            for (m in METROS.findAll(t)) {
                linea.add(Token(ln, m.range.first, false, m.groupValues[1].toDouble() / 1000.0))
            }
            // A total line needs both a time and a distance. Otherwise its tokens join the
            // ordinary ones.
            val destino = if (esLineaTotal(t) &&
                linea.any { it.esTiempo } && linea.any { !it.esTiempo }) totalesToks else toks
            destino.addAll(linea)
        }
        // Tokens were added per line grouped as times, km, then metres. Sorting by line and then
        // position restores reading order.
        toks.sortWith(compareBy({ it.linea }, { it.pos }))

        // Par declarado de la línea total (si la hay)
        val totalDecl: Par? = totalesToks.firstOrNull { !it.esTiempo }?.let { k ->
            val m = totalesToks.firstOrNull { it.esTiempo }
            Par(kmCorregido(k.valor, k.entero, m?.valor), m?.valor, "total")
        }

        // Pares: tiempo y distancia consecutivos, en la misma línea o la siguiente
        val pares = mutableListOf<Par>()
        val usado = BooleanArray(toks.size)
        var i = 0
        // Greedy pairing: a time next to a distance on the same or the following line forms a
        // pair, and two times in a row move ahead by one. The joined text of the lines is later
        // used for labels and for removing duplicates.
        while (i < toks.size) {
            if (!usado[i] && i + 1 < toks.size && !usado[i + 1] &&
                toks[i].esTiempo != toks[i + 1].esTiempo &&
                toks[i + 1].linea - toks[i].linea <= 1
            ) {
                val min = if (toks[i].esTiempo) toks[i] else toks[i + 1]
                val km = if (toks[i].esTiempo) toks[i + 1] else toks[i]
                val texto = (toks[i].linea..toks[i + 1].linea).joinToString(" ") { idx -> txt[idx].second }
                pares.add(Par(kmCorregido(km.valor, km.entero, min.valor), min.valor, texto))
                usado[i] = true
                usado[i + 1] = true
                i += 2
            } else {
                i++
            }
        }
        // Sin pares: distancias sueltas
        if (pares.isEmpty()) {
            // Fallback when nothing paired: each distance becomes a candidate with no minutes.
            for (i in toks.indices) {
                if (!usado[i] && !toks[i].esTiempo) {
                    pares.add(Par(toks[i].valor, null, txt[toks[i].linea].second))
                }
            }
        }

        // Pairs built from the same lines collapse into one, and the first is kept.
        val candidatos = pares.distinctBy { it.texto }.toMutableList()

        // Si el primer par suma los dos siguientes, es el total del recorrido.
        val comoT = if (candidatos.size >= 3) comoTotal(candidatos[0], candidatos[1], candidatos[2]) else null
        if (comoT != null) candidatos.removeAt(0)
        val totalPar = totalDecl ?: comoT

        if (candidatos.isEmpty() && totalPar == null) return null

        var viaje: Par? = candidatos.firstOrNull {
            ES_VIAJE.containsMatchIn(it.texto) && !ES_RECOGIDA.containsMatchIn(it.texto)
        }
        var recogida: Par? = candidatos.firstOrNull {
            it !== viaje && ES_RECOGIDA.containsMatchIn(it.texto)
        }
        // Sin etiquetas: la recogida va antes que el viaje.
        if (viaje == null && recogida == null) {
            if (candidatos.size >= 2) {
                recogida = candidatos[0]
                viaje = candidatos[1]
            } else if (candidatos.size == 1 && totalPar != null) {
                // With a route total, a single candidate is taken as the pickup, and the trip
                // comes from subtraction.
                recogida = candidatos[0]
            } else if (candidatos.size == 1) {
                viaje = candidatos[0]
            }
        } else if (viaje == null) {
            viaje = candidatos.firstOrNull { it !== recogida }
        } else if (recogida == null) {
            val v = viaje
            // A pickup is accepted only if it comes before the labelled trip.
            recogida = candidatos.firstOrNull { it !== v && candidatos.indexOf(it) < candidatos.indexOf(v) }
        }

        // Con un total del recorrido, la parte que falta sale de restar.
        var elViaje: Par? = if (totalPar != null) {
            when {
                viaje == null && recogida != null -> resta(totalPar, recogida)
                recogida == null && viaje != null -> {
                    recogida = resta(totalPar, viaje)
                    viaje
                }
                viaje != null -> viaje
                else -> totalPar
            }
        } else viaje

        // Con tarifa por km, los km que cubre el precio deciden si uno de
        // los pares ya incluía al otro.
        val tarifaKm = TARIFA_KM_NUM.find(todo)?.let { numero(it.groupValues[1]) }
            ?.takeIf { it >= 1.0 && it <= 60.0 }
        val r = recogida
        val v = elViaje
        if (tarifaKm != null && r != null && v != null) {
            // For example, a price of 120 at 10 per km gives 12 km with a margin of 1.74. Pickup 3
            // plus trip 12 is 15, which is off by 3. The trip alone matches, so it included the
            // pickup, and the trip becomes 9.
            val kmEsperados = (total - extras) / tarifaKm
            val margen = 0.12 * kmEsperados + 0.3
            if (abs(r.km + v.km - kmEsperados) > margen) {
                if (abs(r.km - kmEsperados) <= margen) {
                    resta(r, v)?.let { recogida = it }
                } else if (abs(v.km - kmEsperados) <= margen) {
                    resta(v, r)?.let { elViaje = it }
                }
            }
        }

        val viajeFinal = elViaje ?: return null
        if (viajeFinal.km < 0.2 || viajeFinal.km > 300.0) return null
        // The total includes incentives. A missing pickup gives 0.0 km and null minutes.
        return Oferta(
            total,
            recogida?.km ?: 0.0,
            recogida?.min,
            viajeFinal.km,
            viajeFinal.min,
            EFECTIVO.containsMatchIn(todo),
            extras,
        )
    }

    /**
     * `texto` holds the source lines, which are used for labels and for removing duplicates.
     */
    private data class Par(val km: Double, val min: Double?, val texto: String)
    /**
     * `linea` indexes the sorted `txt`, `pos` is the character offset in that line, and `entero`
     * is set only for km tokens.
     */
    private data class Token(
        val linea: Int,
        val pos: Int,
        val esTiempo: Boolean,
        val valor: Double,
        val entero: Boolean = false,
    )
}
