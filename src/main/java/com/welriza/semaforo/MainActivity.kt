/*
 * Builds the whole settings and status screen in code as a vertical column of titled sections
 * inside a scroll view, with every view created once in armar and kept in lateinit fields. Saved
 * values move from stored config into the number fields through llenarDatos, and back into
 * preferences through guardarDatos, with percentages shown times 100 but stored as fractions. Each
 * button calls an app object (Cuenta, Nube, Suscripcion, Actualizador, Envio and others) and
 * passes a callback that ends in refrescar. Because armar fills the fields that llenarDatos and
 * refrescar read, it must run before either of them.
 */
package com.welriza.semaforo

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * List order sets both the order of the inputs on screen and which invalid field guardarDatos
 * reports first; the isr range applies to the percent as typed, so 16 passes 0..60 and is then
 * stored as 0.16.
 */
private val CAMPOS = listOf(
    Campo("meta_hora",        "Meta por hora de viaje ($)", 20.0, 2000.0, false),
    Campo("min_hora",         "Mínimo por hora ($)", 10.0, 2000.0, false),
    Campo("isr",              "Retención (ISR+IVA), en %", 0.0, 60.0, true),
    Campo("km_l",             "Rendimiento (km por litro)", 5.0, 40.0, false),
    Campo("gas_l",            "Gasolina ($ por litro)", 10.0, 60.0, false),
    Campo("desgaste_km",      "Desgaste ($ por km)", 0.0, 10.0, false),
    Campo("recogida_max_min", "Recogida máxima en viaje corto (min)", 1.0, 60.0, false),
    Campo("viaje_corto_km",   "Viaje corto hasta (km)", 1.0, 50.0, false),
)

// Unknown keys yield 0.0
private fun valorActual(clave: String, cfg: ConfigConductor): Double = when (clave) {
    "meta_hora" -> cfg.metaHora
    "min_hora" -> cfg.minHora
    "isr" -> cfg.isr
    "km_l" -> cfg.kmL
    "gas_l" -> cfg.gasL
    "desgaste_km" -> cfg.desgasteKm
    "recogida_max_min" -> cfg.recogidaMaxMin
    "viaje_corto_km" -> cfg.viajeCortoKm
    else -> 0.0
}

// At most two decimals, without trailing zeros
private fun fmt(d: Double): String =
    BigDecimal(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

/**
 * Math.round gives whole pesos with halves rounded up, so 12.5 shows as "$13".
 */
private fun pesos(d: Double) = "$" + Math.round(d)

/**
 * La pantalla de la app, armada en código (no hay layouts): una sección por tarea, cada una con
 * su título, los textos de estado que guardan los objetos de la app y sus botones.
 * [refrescar] reescribe todos los estados y se llama desde cada respuesta.
 */
class MainActivity : android.app.Activity() {

    // Posts go to the main thread, so refrescar can touch views even when it is scheduled from a
    // click that started work elsewhere.
    private val principal = Handler(Looper.getMainLooper())
    // seccion appends every section to this column, so it must be assigned before armar runs.
    private lateinit var caja: LinearLayout

    private lateinit var bienvenida: LinearLayout
    private lateinit var auto: EditText
    private lateinit var ciudad: EditText
    private lateinit var plataformas: EditText

    // Insertion order follows CAMPOS, so llenarDatos and guardarDatos walk the fields top to
    // bottom, and the first field that fails is the topmost one on screen.
    private val campos = LinkedHashMap<Campo, EditText>()
    private lateinit var calib: Switch
    private lateinit var msgDatos: TextView

    private lateinit var botonJornada: Button
    private lateinit var txtAccesibilidad: TextView
    private lateinit var txtUso: TextView
    private lateinit var botonUso: Button
    private lateinit var txtAvisos: TextView
    private lateinit var botonAvisos: Button

    private lateinit var txtResumen: TextView

    private lateinit var liga: EditText
    private lateinit var txtLiga: TextView

    private lateinit var txtCuenta: TextView
    private lateinit var botonEntrar: Button
    private lateinit var botonSalir: Button
    private lateinit var botonBorrar: Button
    // Latest account result, shown under the account status by refrescar; it is cleared when
    // sign-in starts, when sign-in succeeds and after sign-out.
    private var msgCuenta = ""

    private lateinit var txtNube: TextView
    private lateinit var txtMeta: TextView
    private lateinit var txtSusc: TextView
    private lateinit var txtPrecio: TextView
    private lateinit var txtVersion: TextView
    private lateinit var botonInstalar: Button

    // Layout first, then stored values, then status texts, because llenarDatos and refrescar read
    // views that armar creates.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Cuenta.asegurarDueno(this)
        Actualizador.programar(this)
        caja = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val m = dp(16); setPadding(m, dp(8), m, m)
        }
        // The ScrollView lets the long column of sections scroll on small screens.
        setContentView(ScrollView(this).apply { addView(caja) })
        armar()
        llenarDatos()
        // Only the Play build loads the store product; its callback refreshes so txtPrecio can
        // replace "…" with the price.
        if (BuildConfig.TIENDA_PLAY) Suscripcion.cargarProducto(this) { refrescar() }
        refrescar()
    }

    override fun onResume() {
        super.onResume()
        refrescar()
        // The screen refreshes at once from local state, then again when the sync finishes,
        // refilling the fields first because a sync can change the stored config.
        Nube.sincronizar(this, false) { llenarDatos(); refrescar() }
        Suscripcion.actualizar(this, false) { refrescar() }
    }

    // After the permission dialog closes, refrescar updates the notification status and hides the
    // button if permission was granted.
    override fun onRequestPermissionsResult(code: Int, permisos: Array<out String>, res: IntArray) {
        super.onRequestPermissionsResult(code, permisos, res)
        refrescar()
    }

    private fun prefs() = ConductorService.prefs(this)
    // The value is truncated to whole pixels: at density 2.75, 16 dp becomes 44 px.
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    // The new section is added to caja at once and returned, so callers add their views into it
    // with apply.
    private fun seccion(titulo: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, dp(14), 0, 0)
        addView(TextView(this@MainActivity).apply {
            text = titulo; textSize = 18f; setTypeface(null, Typeface.BOLD)
        })
        caja.addView(this)
    }

    private fun LinearLayout.texto() = TextView(this@MainActivity).also { addView(it) }

    // Each helper adds its view to the receiver layout and returns it, so armar can keep
    // references for refrescar.
    private fun LinearLayout.boton(t: String, accion: () -> Unit) =
        Button(this@MainActivity).also { it.text = t; it.setOnClickListener { accion() }; addView(it) }

    private fun LinearLayout.entrada(etiqueta: String, numero: Boolean = false): EditText {
        addView(TextView(this@MainActivity).apply { text = etiqueta })
        return EditText(this@MainActivity).also {
            it.hint = etiqueta
            // Number fields get a decimal keyboard; guardarDatos still parses and range-checks the
            // text.
            it.inputType = if (numero) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                else InputType.TYPE_CLASS_TEXT
            addView(it)
        }
    }

    private fun avisar(t: String) = Toast.makeText(this, t, Toast.LENGTH_LONG).show()

    /** Refresca otra vez en un momento (lo que corre en otro hilo no avisa). */
    private fun enUnMomento() = principal.postDelayed({ refrescar() }, 800)

    // Sections appear in the order they are created here.
    private fun armar() {
        bienvenida = seccion("Bienvenida").apply {
            texto().text = "Cuéntanos con qué trabajas"
            auto = entrada("Vehículo (marca, modelo, año)")
            ciudad = entrada("Ciudad")
            plataformas = entrada("Plataformas en que trabajas")
            // Setting the bienvenida flag makes refrescar hide this section from then on.
            boton("Guardar") {
                prefs().edit().putString("auto", auto.text.toString().trim())
                    .putString("ciudad", ciudad.text.toString().trim())
                    .putString("plataformas", plataformas.text.toString().trim())
                    .putBoolean("bienvenida", true).apply()
                refrescar()
            }
        }

        seccion("Tus datos").apply {
            for (c in CAMPOS) campos[c] = entrada(c.etiqueta, numero = true)
            boton("Guardar datos") { guardarDatos() }
            msgDatos = texto()
            calib = Switch(this@MainActivity).apply {
                text = "Ajustar la meta con mi calibración"
                isChecked = prefs().getBoolean("calib_auto", true)
                // The switch is saved on every toggle, separately from "Guardar datos"; its
                // default of true matches llenarDatos.
                setOnCheckedChangeListener { _, si -> prefs().edit().putBoolean("calib_auto", si).apply() }
            }
            addView(calib)
        }

        seccion("Jornada").apply {
            botonJornada = boton("Empezar jornada") {
                val i = Intent(this@MainActivity, ConductorService::class.java)
                // Whether the service is running is read from ConductorService.vivo. Starting or
                // stopping takes effect later, so the immediate refrescar may still show the old
                // label, and enUnMomento reads it again 800 ms later.
                if (ConductorService.vivo != null) stopService(i) else startForegroundService(i)
                refrescar(); enUnMomento()
            }
            txtAccesibilidad = texto()
            boton("Abrir accesibilidad") { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
            txtUso = texto()
            botonUso = boton("Dar acceso de uso") { AppAlFrente.abrirAjustes(this@MainActivity) }
            txtAvisos = texto()
            botonAvisos = boton("Permitir notificaciones") {
                // Request code 1 is not checked; onRequestPermissionsResult simply refreshes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
        }

        seccion("Resumen del turno").apply {
            txtResumen = texto()
            texto().apply { text = ResumenTurno.LEYENDA; textSize = 12f }
            boton("Escuchar resumen") {
                val f = ResumenTurno.frase(ConductorService.resumen(this@MainActivity))
                // A null phrase means there is nothing to say yet, so a toast is shown instead of
                // speech.
                if (f == null) avisar("Todavía no hay resumen que decir")
                else VozResumen.decir(this@MainActivity, f)
            }
        }

        seccion("Panel").apply {
            liga = entrada("Pega aquí la liga del panel")
            boton("Ligar") { ligar(liga.text.toString().trim()) }
            txtLiga = texto()
            // Sending happens off screen, so the pending count is read again after a delay.
            boton("Mandar pendientes") { Envio.vaciar(this@MainActivity); enUnMomento() }
        }

        seccion("Cuenta").apply {
            txtCuenta = texto()
            botonEntrar = boton("Entrar con Google") {
                msgCuenta = ""
                Cuenta.entrar(this@MainActivity) { ok, error ->
                    msgCuenta = if (ok) "" else error
                    // The fields are reloaded after sign-in because the stored config may now
                    // differ.
                    llenarDatos(); refrescar()
                }
            }
            botonSalir = boton("Salir") { Cuenta.salir(this@MainActivity) { msgCuenta = ""; refrescar() } }
            botonBorrar = boton("Borrar mis datos") {
                Cuenta.borrarDatos(this@MainActivity) { ok ->
                    msgCuenta = if (ok) "Se borraron tus datos" else "No se pudieron borrar tus datos"
                    refrescar()
                }
            }
        }

        seccion("Respaldo en la nube").apply {
            txtNube = texto()
            boton("Guardar ahora") {
                // The warning does not stop the call: sincronizar still runs with forzar = true.
                if (!Cuenta.activa(this@MainActivity)) avisar("Entra con tu cuenta para guardar")
                Nube.sincronizar(this@MainActivity, forzar = true) { llenarDatos(); refrescar() }
            }
        }

        seccion("Meta calibrada").apply { txtMeta = texto() }

        seccion("Suscripción").apply {
            txtSusc = texto()
            txtPrecio = texto()
            val a = this@MainActivity
            // The Play build buys and restores through the store. Other builds pay by plan name,
            // and Administrar adds a delayed refresh for changes made outside the screen.
            if (BuildConfig.TIENDA_PLAY) {
                boton("Suscribirme") { Suscripcion.comprar(a) { refrescar() } }
                boton("Restaurar compras") { Suscripcion.restaurar(a) { refrescar() } }
            } else {
                boton("Pagar mensual") { Suscripcion.pagar(a, "mensual") { refrescar() } }
                boton("Pagar anual") { Suscripcion.pagar(a, "anual") { refrescar() } }
                boton("Administrar") { Suscripcion.administrar(a); refrescar(); enUnMomento() }
            }
        }

        seccion("Actualizaciones").apply {
            txtVersion = texto()
            boton("Buscar versión") { Actualizador.revisar(this@MainActivity, forzar = true) { refrescar() } }
            botonInstalar = boton("Instalar") {
                // Without install permission, the button opens the permission screen instead of
                // installing.
                if (Actualizador.puedeInstalar(this@MainActivity)) Actualizador.instalar(this@MainActivity) { refrescar() }
                else Actualizador.abrirPermiso(this@MainActivity)
            }
        }

        seccion("Bitácora").apply { boton("Compartir bitácora") { compartir() } }
    }

    /** Pone en los campos los datos guardados (la retención, en %). */
    private fun llenarDatos() {
        val cfg = ConductorService.config(this)
        for ((c, e) in campos) {
            val v = valorActual(c.clave, cfg)
            // Percent fields are scaled back for display, and fmt rounds off float noise: 0.07 *
            // 100 = 7.000000000000001 shows as 7.
            e.setText(fmt(if (c.pct) v * 100 else v))
        }
        calib.isChecked = prefs().getBoolean("calib_auto", true)
    }

    /** Guarda todos los datos o ninguno: el primero fuera de rango se señala. */
    private fun guardarDatos() {
        // Values are gathered first and written only if every field passes, so one bad field
        // leaves all stored values unchanged.
        val valores = LinkedHashMap<Campo, Double>()
        for ((c, e) in campos) {
            // A comma counts as a decimal point, so "1,5" reads as 1.5; blank or non-numeric text
            // gives null and fails.
            val v = e.text.toString().trim().replace(',', '.').toDoubleOrNull()
            // Both ends of the range are allowed: for min_hora, 10 passes and 9.99 fails with "va
            // de 10 a 2000".
            if (v == null || v !in c.min..c.max) {
                msgDatos.text = "Revisa «${c.etiqueta}»: va de ${fmt(c.min)} a ${fmt(c.max)}"
                e.requestFocus()
                return
            }
            // A percent typed as 16 is stored as 0.16.
            valores[c] = if (c.pct) v / 100 else v
        }
        val ed = prefs().edit()
        // Values are stored as strings through Double.toString.
        for ((c, v) in valores) ed.putString(c.clave, v.toString())
        ed.apply()
        msgDatos.text = "Datos guardados"
        // Refilling shows the normalized values, so "20,50" comes back as "20.5".
        llenarDatos()
        refrescar()
    }

    private fun ligar(texto: String) {
        val u = Uri.parse(texto)
        // Una liga opaca (sin "//") no trae parámetros.
        val c = if (u.isHierarchical) u.getQueryParameter("c") else null
        val t = if (u.isHierarchical) u.getQueryParameter("t") else null
        // The link's path is dropped; only scheme and authority are kept as the base, along with
        // the c and t parameters.
        if (u.scheme.isNullOrBlank() || u.authority.isNullOrBlank() || c.isNullOrBlank() || t.isNullOrBlank()) {
            avisar("Esa liga no sirve: cópiala completa del panel")
            txtLiga.text = "Esa liga no sirve: le falta el código o la llave"
            return
        }
        prefs().edit().putString("liga_base", "${u.scheme}://${u.authority}")
            .putString("liga_c", c).putString("liga_t", t).apply()
        // After a valid link the input is cleared and pending items are sent at once.
        liga.setText("")
        Envio.vaciar(this)
        refrescar(); enUnMomento()
    }

    private fun compartir() {
        val f = File(ArchivoProvider.carpeta(this), "bitacora.txt")
        // Each share overwrites the same file with the current offer log.
        f.writeText(Bitacora.ofertas(this))
        val envio = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, ArchivoProvider.uri(f))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(envio, null))
    }

    private fun avisosPermitidos(): Boolean {
        val nm = getSystemService(NotificationManager::class.java)
        // Both checks must pass: the system-wide switch, and on Android 13 or later the runtime
        // permission. A missing NotificationManager counts as blocked.
        return nm?.areNotificationsEnabled() == true && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
    }

    private fun siNo(b: Boolean) = if (b) "sí" else "no"

    /** Reescribe todos los textos de estado. */
    fun refrescar() {
        // The welcome section stays visible until its Guardar has been pressed once.
        bienvenida.visibility = if (prefs().getBoolean("bienvenida", false)) View.GONE else View.VISIBLE

        botonJornada.text = if (ConductorService.vivo != null) "Terminar jornada" else "Empezar jornada"
        txtAccesibilidad.text = "Lector de ofertas (accesibilidad): " +
            if (AceptaVerdes.vivo != null) "encendido" else "apagado"
        val uso = AppAlFrente.tienePermiso(this)
        txtUso.text = "Acceso de uso: ${siNo(uso)}"
        botonUso.visibility = if (uso) View.GONE else View.VISIBLE
        val avisos = avisosPermitidos()
        txtAvisos.text = "Notificaciones: " + if (avisos) "permitidas" else "bloqueadas"
        botonAvisos.visibility = if (avisos) View.GONE else View.VISIBLE

        // A summary with no lines joins to an empty string, which shows as "Sin resumen todavía".
        txtResumen.text = ResumenTurno.renglones(ConductorService.resumen(this))
            .joinToString("\n").ifBlank { "Sin resumen todavía" }

        txtLiga.text = (if (Envio.hayLiga(this)) "Ligado al panel (código ${prefs().getString("liga_c", "")})"
            else "Sin liga al panel") + "\nPendientes de mandar: ${Envio.pendientes(this)}"

        val activa = Cuenta.activa(this)
        txtCuenta.text = (if (activa) "Dentro como ${Cuenta.email(this)}" else "Sin cuenta") +
            (if (msgCuenta.isNotBlank()) "\n$msgCuenta" else "")
        botonEntrar.visibility = if (activa) View.GONE else View.VISIBLE
        botonSalir.visibility = if (activa) View.VISIBLE else View.GONE
        // Borrar follows Salir, so both show only while signed in.
        botonBorrar.visibility = botonSalir.visibility

        txtNube.text = Nube.estado.ifBlank { if (activa) "Sin guardar todavía" else "Entra con tu cuenta para guardar" }
        txtMeta.text = meta()

        val vence = Suscripcion.venceMs(this)
        // listOfNotNull drops the optional lines: a blank reason, an expiry of 0 or less, and a
        // blank status.
        txtSusc.text = listOfNotNull(
            "Verdes automáticos: " + if (Suscripcion.verdes(this)) "activos" else "apagados",
            "Puedes usarlos: ${siNo(Suscripcion.puedeUsar(this))}",
            Suscripcion.motivo(this).takeIf { it.isNotBlank() }?.let { "Motivo: $it" },
            if (vence > 0) "Vence: " + DateFormat.getDateInstance(DateFormat.LONG, Locale("es", "MX"))
                .format(Date(vence)) else null,
            Suscripcion.estado.takeIf { it.isNotBlank() },
        ).joinToString("\n")
        txtPrecio.visibility = if (BuildConfig.TIENDA_PLAY) View.VISIBLE else View.GONE
        txtPrecio.text = "Precio: " + Suscripcion.precio.ifBlank { "…" }

        txtVersion.text = "Versión ${Actualizador.nombreVersion(this)}" +
            (if (Actualizador.estado.isNotBlank()) "\n${Actualizador.estado}" else "")
        // The install button appears only when Actualizador.nueva is above zero.
        botonInstalar.visibility = if (Actualizador.nueva > 0) View.VISIBLE else View.GONE
    }

    private fun meta(): String {
        // The cloud cell for the current day and time slot wins; the daily calibration is used
        // only when that cell is null.
        Nube.celdaAhora(this)?.let { c ->
            return "Meta para el ${Nube.DIA_SINGULAR[c.dia]} en la ${Nube.NOMBRE_FRANJA[c.franja]}: " +
                "${pesos(c.meta)}/h, mínimo ${pesos(c.min)}" + (if (c.fuente.isNotBlank()) " (${c.fuente})" else "")
        }
        val (cal, dia) = Nube.calibracionDeHoy(Nube.mejoras(this)) ?: return "Sin calibración todavía"
        // A null day means the calibration is not tied to a weekday, so a generic label is used.
        val cuando = if (dia != null) "Meta de los ${Nube.NOMBRE_DIA[dia]}" else "Meta calibrada"
        return "$cuando: ${pesos(cal.optDouble("meta_hora"))}/h, mínimo ${pesos(cal.optDouble("min_hora"))}"
    }
}
