package com.welriza.semaforo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.json.JSONObject

/**
 * Suscripción mensual vía Google Play, validada por el servidor.
 *
 * Los semáforos verdes se activan solo si hay prueba o suscripción vigente.
 * El estado real (prueba/pago/vigencia) lo decide /estado en el backend; aquí solo
 * guardamos una copia para decidir offline. Los verdes quedan apagados hasta que el
 * servidor diga verdes=true.
 */
object Suscripcion {

    const val PRODUCTO = "semaforo_mensual"

    /** Id de la oferta de prueba en Play Console. */
    const val OFERTA_PRUEBA = "prueba-3-dias"

    private var cliente: BillingClient? = null
    private var producto: ProductDetails? = null

    /** Precio de la última fase del plan, tal como lo muestra Play. */
    @Volatile
    var precio: String = ""

    /** La oferta trae días gratis antes del precio. */
    @Volatile
    var conPrueba = false

    /** Mensaje para el usuario (último pago, error o instrucción). */
    @Volatile
    var estado: String = ""

    /** Un tope en memoria; la verdad vive en el servidor. */
    @Volatile
    private var ultimaRevision = 0L
    private const val CADA_MS = 10L * 60 * 1000

    /** Tolerancia después de la fecha de vencimiento guardada. */
    private const val GRACIA_MS = 2L * 24 * 60 * 60 * 1000

    /** Se abrió un pago externo y todavía no se confirma. */
    @Volatile
    var esperandoPago = false

    @Volatile
    private var restaurado = false

    private fun prefs(c: Context) = ConductorService.prefs(c)

    /** ¿Puede usar los verdes? Sin cuenta activa siempre; si no, prueba inicial o suscripción vigente. */
    fun puedeUsar(c: Context): Boolean {
        if (!Cuenta.configurada(c)) return true          // sin cuenta, modo local total
        val p = prefs(c)
        if (!Cuenta.activa(c)) return true               // cuenta inactiva: sin límite
        // Until a server answer has been saved, access is a local three-day window counted from
        // the first check. For example, with a first check at T, this returns true until T+72h and
        // false from then on.
        if (!p.contains("susc_revisado_ms")) {
            // Aún sin respuesta del servidor: la primera marca empieza una prueba local de 3 días.
            val primera = p.getLong("susc_primera_ms", 0L)
            val ahora = System.currentTimeMillis()
            if (primera == 0L) {
                p.edit().putLong("susc_primera_ms", ahora).apply()
                return true
            }
            return ahora - primera < 3L * 24 * 60 * 60 * 1000
        }
        if (!p.getBoolean("susc_activa", false)) return false
        val vence = p.getLong("susc_vence_ms", 0L)
        // A zero expiry is treated as no limit. Otherwise two days of grace apply, so an expiry at
        // day 10 00:00 still allows use until day 12 00:00.
        if (vence != 0L && vence + GRACIA_MS <= System.currentTimeMillis()) return false
        return true
    }

    /** Motivo del estado según el backend (por ejemplo "prueba"). */
    fun motivo(c: Context): String = prefs(c).getString("susc_motivo", "") ?: ""

    /** Si la prueba pide tarjeta. */
    fun pruebaConTarjeta(c: Context): Boolean = prefs(c).getBoolean("susc_prueba_tarjeta", false)

    /** ¿Están activos los verdes automáticos? */
    fun verdes(c: Context): Boolean =
        Cuenta.configurada(c) && Cuenta.activa(c) && puedeUsar(c) &&
            prefs(c).getBoolean("susc_verdes", false)

    fun venceMs(c: Context): Long = prefs(c).getLong("susc_vence_ms", 0L)

    private fun guardar(c: Context, j: JSONObject) {
        // Una respuesta sin estado no borra el último estado guardado.
        if (!j.has("activa")) return
        // Una suscripción activa cierra la espera de pago.
        if (j.optBoolean("activa", false)) esperandoPago = false
        prefs(c).edit()
            .putBoolean("susc_activa", j.optBoolean("activa", false))
            .putBoolean("susc_verdes", j.optBoolean("verdes", false))
            .putLong("susc_prueba_ms", j.optLong("prueba_restante_ms", 0L))
            .putString("susc_motivo", j.optString("motivo", ""))
            .putBoolean("susc_prueba_tarjeta", j.optBoolean("prueba_con_tarjeta", false))
            .putBoolean("susc_anual", j.optBoolean("anual", false))
            .putLong("susc_vence_ms", j.optLong("vence_ms", 0L))
            .putString("susc_cuenta_id", j.optString("cuenta_id", ""))
            .putLong("susc_revisado_ms", System.currentTimeMillis())
            .apply()
        // The trial reminder is rescheduled from every saved answer.
        AvisoPrueba.programar(c, j.optString("motivo", ""), j.optLong("prueba_restante_ms", 0L))
    }

    /** Consulta al servidor si hace falta (cada 10 min, o a la fuerza). */
    fun actualizar(c: Context, forzar: Boolean, alTerminar: () -> Unit) {
        if (!Cuenta.activa(c)) return
        val ahora = System.currentTimeMillis()
        if (!forzar && ahora - ultimaRevision < CADA_MS) return
        // The timestamp is set before the request, so a failed request still blocks unforced
        // retries for 10 minutes. It lives only in memory and resets when the process restarts.
        ultimaRevision = ahora
        val app = c.applicationContext
        Thread {
            val r = Nube.pedir(app, "GET", "estado")
            if (r.codigo == 200) guardar(app, r.json)
            // Both callbacks run on the main thread. If no server answer has ever been saved,
            // puedeUsar here can record the first local trial mark.
            principal.post { alTerminar(); puedeUsar(app) }
        }.start()
    }

    // ---- Google Play Billing ----
    private val principal = Handler(Looper.getMainLooper())

    private fun conectar(c: Context, listo: (BillingClient?) -> Unit) {
        val app = c.applicationContext
        // One client is reused across calls. Its purchase listener holds the application context,
        // not the Activity.
        val cli = cliente ?: BillingClient.newBuilder(app)
            .setListener { r, compras -> alComprar(app, r, compras) }
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build().also { cliente = it }
        // When the client is already connected, listo runs on the caller's thread. In the other
        // paths it is posted to the main thread.
        if (cli.isReady) { listo(cli); return }
        try {
            cli.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(r: BillingResult) {
                    principal.post { listo(if (r.responseCode == BillingClient.BillingResponseCode.OK) cli else null) }
                }
                // Clearing the client makes the next conectar build a new one. listo is not called
                // on a disconnect.
                override fun onBillingServiceDisconnected() { cliente = null }
            })
        } catch (e: Exception) { principal.post { listo(null) } }
    }

    /** Carga precio y oferta del plan desde Play. */
    fun cargarProducto(c: Context, alTerminar: () -> Unit) {
        conectar(c) { cli ->
            if (cli == null) {
                estado = "No pude conectar con Google Play. Revisa tu internet."
                alTerminar(); return@conectar
            }
            val params = QueryProductDetailsParams.newBuilder().setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(PRODUCTO).setProductType(BillingClient.ProductType.SUBS).build()
                )
            ).build()
            cli.queryProductDetailsAsync(params) { r, res ->
                val p = res.productDetailsList.firstOrNull()
                principal.post {
                    producto = p
                    if (p != null) {
                        val ofertas = p.subscriptionOfferDetails ?: emptyList()
                        // El plan base (sin offerId) tiene preferencia.
                        val oferta = ofertas.firstOrNull { it.offerId == null } ?: ofertas.firstOrNull()
                        conPrueba = false
                        // The last phase is the recurring price after any free or intro phases.
                        // For example, with phases [3 days free, monthly price], this shows the
                        // monthly price.
                        precio = oferta?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice.orEmpty()
                    } else if (r.responseCode != BillingClient.BillingResponseCode.OK) {
                        estado = "No pude ver el precio en Google Play"
                    }
                    alTerminar()
                }
            }
        }
    }

    /** Abre el pago de Google Play amarrado a la cuenta del servidor. */
    fun comprar(a: Activity, alTerminar: () -> Unit) {
        // Play necesita amarrar esta suscripción con la cuenta antes de abrir el pago.
        val cuentaId = prefs(a).getString("susc_cuenta_id", "") ?: ""
        // The account id is filled in by guardar from a forced status refresh. alTerminar runs now
        // and again when that refresh ends.
        if (cuentaId.isBlank()) {
            estado = "Revisando tu cuenta, intenta en unos segundos"
            actualizar(a, forzar = true, alTerminar)
            alTerminar(); return
        }
        val p = producto
        if (p == null) {
            // This retries only if the product loaded, so a missing product cannot loop.
            cargarProducto(a) { if (producto != null) comprar(a, alTerminar) else alTerminar() }
            return
        }
        val ofertas = p.subscriptionOfferDetails ?: emptyList()
        val oferta = ofertas.firstOrNull { it.offerId == null } ?: ofertas.firstOrNull()
        if (oferta == null) {
            estado = "No hay plan disponible en Google Play"
            alTerminar(); return
        }
        conectar(a) { cli ->
            if (cli == null) {
                estado = "No pude conectar con Google Play. Revisa tu internet."
                alTerminar(); return@conectar
            }
            val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(p).setOfferToken(oferta.offerToken).build()
                )
            ).setObfuscatedAccountId(cuentaId).build()
            // OK only means the payment screen opened. The purchase result arrives later in
            // alComprar.
            val resp = cli.launchBillingFlow(a, params).responseCode
            if (resp != BillingClient.BillingResponseCode.OK)
                estado = "No se abrió el pago ($resp)"
            alTerminar()
        }
    }

    private fun alComprar(c: Context, r: BillingResult, compras: List<Purchase>?) {
        when (r.responseCode) {
            // compras can be null even when the response is OK.
            BillingClient.BillingResponseCode.OK -> compras?.forEach { mandar(c, it) }
            BillingClient.BillingResponseCode.USER_CANCELED -> estado = ""
            // An already owned subscription is re-sent to the server through restaurar.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                restaurar(c) {}
            else -> estado = "No se completó el pago (${r.responseCode})"
        }
    }

    private fun mandar(c: Context, compra: Purchase) {
        // Pending purchases are not sent. They come back through the listener or restaurar once
        // confirmed.
        if (compra.purchaseState == Purchase.PurchaseState.PENDING) {
            estado = "Pago pendiente: se activa cuando Google lo confirme"
            return
        }
        // Only PURCHASED is sent. Any other state is dropped without changing estado.
        if (compra.purchaseState != Purchase.PurchaseState.PURCHASED) return
        estado = "Activando tu suscripción…"
        val app = c.applicationContext
        Thread {
            val r = Nube.pedir(app, "POST", "suscripcion",
                JSONObject().put("token_compra", compra.purchaseToken).toString())
            if (r.codigo == 200) guardar(app, r.json)
            // This runs on a background thread. @Volatile makes the new text visible to the UI
            // thread.
            estado = when {
                r.codigo == 200 && r.json.optBoolean("activa") ->
                    if (r.json.optString("motivo") == "prueba") "Prueba gratis activa"
                    else "Suscripción activa"
                r.codigo == 200 -> "La suscripción no está activa"
                else -> r.json.optString("error").ifBlank { "No pude activar (${r.codigo}); se reintenta al abrir la app" }
            }
            Bitacora.anotar(app, "SUSCRIPCION ${r.codigo} $estado")
        }.start()
    }

    /** Recupera compras existentes y las reenvía al servidor cuando hace falta. */
    fun restaurar(c: Context, alTerminar: () -> Unit) {
        conectar(c) { cli ->
            if (cli == null) return@conectar
            cli.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            ) { r, comprasV ->
                if (r.responseCode == BillingClient.BillingResponseCode.OK)
                    comprasV.filter { PRODUCTO in it.products }.forEach {
                        // Reenvía compras sin reconocer o cuando aquí no hay acceso vigente.
                        if (!it.isAcknowledged || !puedeUsar(c)) mandar(c, it)
                    }
                principal.post { alTerminar() }
            }
        }
    }

    /** Pide al servidor el enlace de pago del plan y lo abre en el navegador. */
    fun pagar(a: Activity, plan: String, alTerminar: () -> Unit) {
        estado = "Abriendo el pago…"
        // The first call shows the "opening" message. alTerminar runs again after the server
        // replies.
        alTerminar()
        val app = a.applicationContext
        Thread {
            val r = Nube.pedir(app, "POST", "pago", JSONObject().put("plan", plan).toString())
            principal.post {
                val url = r.json.optString("url")
                if (r.codigo == 200 && url.isNotBlank()) {
                    // This flag is cleared when guardar later saves an active state.
                    esperandoPago = true
                    estado = ""
                    try {
                        a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        estado = "No pude abrir el navegador para pagar"
                    }
                } else if (r.codigo == 200 && r.json.optBoolean("listo", false)) {
                    guardar(app, r.json)
                    estado = "Listo: verdes automáticos activados"
                } else {
                    estado = r.json.optString("error").ifBlank { "No pude abrir el pago (${r.codigo})" }
                }
                alTerminar()
            }
        }.start()
    }

    /** Abre el portal de la suscripción que entrega el servidor. */
    fun administrar(a: Activity) {
        estado = "Abriendo tu suscripción…"
        val app = a.applicationContext
        Thread {
            // The body is an empty JSON object. The server picks the account.
            val r = Nube.pedir(app, "POST", "portal", "{}")
            val url = r.json.optString("url")
            principal.post {
                if (r.codigo == 200 && url.isNotBlank()) {
                    estado = ""
                    try {
                        a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        estado = "No pude abrir tu suscripción"
                    }
                } else estado = r.json.optString("error").ifBlank {
                    "No pude abrir tu suscripción (${r.codigo})"
                }
            }
        }.start()
    }
}
