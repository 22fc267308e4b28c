/*
 * Signs the user in with Google through the Credential Manager, exchanges the ID token with the
 * server through Nube.pedir on a background thread, and stores the returned session token, email
 * and name in ConductorService's preferences. Results reach the caller through alTerminar
 * callbacks, and those that follow network work are posted to the main looper. Before a new
 * session is stored, separarCuentas compares the incoming email with datos_de, which records the
 * owner of the local data. salir and borrarDatos call the server first and then clear local
 * session state with olvidar.
 */
package com.welriza.semaforo

import android.app.Activity
import android.content.Context
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject

object Cuenta {

    fun clienteWeb(c: Context): String = c.getString(R.string.google_web_client_id)

    /**
     * Any value without Google's OAuth client suffix makes entrar report the missing setup without
     * contacting Google.
     */
    fun configurada(c: Context): Boolean =
        clienteWeb(c).endsWith(".apps.googleusercontent.com")

    /**
     * These fall back to an empty string when the key is missing, so activa stays false until
     * canjear stores a token.
     */
    fun token(c: Context): String = ConductorService.prefs(c).getString("cuenta_token", "") ?: ""
    fun email(c: Context): String = ConductorService.prefs(c).getString("cuenta_email", "") ?: ""
    fun activa(c: Context): Boolean = token(c).isNotBlank()

    private val principal = Handler(Looper.getMainLooper())
    /**
     * Posts each task to the main looper, so Credential Manager callbacks run on the UI thread.
     */
    private val enPrincipal = Executor { runnable -> principal.post(runnable) }

    fun entrar(a: Activity, alTerminar: (ok: Boolean, error: String) -> Unit) {
        if (!configurada(a)) {
            alTerminar(false, "Falta configurar el acceso con Google")
            return
        }
        val opcion = GetSignInWithGoogleOption.Builder(clienteWeb(a)).build()
        val pedido = GetCredentialRequest.Builder().addCredentialOption(opcion).build()
        try {
            // This try only catches exceptions thrown while starting the request. Asynchronous
            // failures arrive in onError instead.
            CredentialManager.create(a).getCredentialAsync(
                a, pedido, CancellationSignal(), enPrincipal,
                object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                    override fun onResult(result: GetCredentialResponse) {
                        val credencial = result.credential
                        // Only a Google ID token credential is accepted; any other credential type
                        // ends with an error message.
                        if (credencial is CustomCredential &&
                            credencial.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                        ) {
                            // A parsing failure becomes an empty token, which is reported the same
                            // way as a missing one.
                            val idToken = try {
                                GoogleIdTokenCredential.createFrom(credencial.data).idToken
                            } catch (e: Exception) { "" }
                            if (idToken.isBlank()) alTerminar(false, "Google no regresó la cuenta")
                            else canjear(a, idToken, alTerminar)
                        } else {
                            alTerminar(false, "Google regresó otro tipo de cuenta")
                        }
                    }
                    override fun onError(e: GetCredentialException) {
                        // A user cancellation yields failure with an empty message. Other failures
                        // carry the exception message or, if it has none, the error type.
                        alTerminar(false,
                            if (e is GetCredentialCancellationException) ""
                            else "No se pudo entrar: " + (e.message ?: e.type))
                    }
                })
        } catch (e: Exception) {
            alTerminar(false, "No se pudo entrar: " + (e.message ?: e.javaClass.simpleName))
        }
    }

    /**
     * The network call runs on a new thread holding only the application context, and the outcome
     * is posted back to the main thread.
     */
    private fun canjear(c: Context, idToken: String, alTerminar: (Boolean, String) -> Unit) {
        val app = c.applicationContext
        Thread {
            val rsp = Nube.pedir(app, "POST", "entrar",
                JSONObject().put("id_token", idToken).toString(), false)
            principal.post {
                // Success needs both HTTP 200 and a non-blank token. A 200 without a token falls
                // to the else branch, which shows the server's error text or, if that is blank,
                // the status code.
                if (rsp.codigo == 200 && rsp.json.optString("token").isNotBlank()) {
                    separarCuentas(app, rsp.json.optString("email"))
                    ConductorService.prefs(app).edit()
                        .putString("cuenta_token", rsp.json.optString("token"))
                        .putString("cuenta_email", rsp.json.optString("email"))
                        .putString("cuenta_nombre", rsp.json.optString("nombre"))
                        .putLong("subido_ts", 0L)
                        .apply()
                    // The caller learns of success before the sync starts, and the sync result is
                    // ignored.
                    alTerminar(true, "")
                    Nube.sincronizar(app, true) {}
                } else {
                    val e = rsp.json.optString("error")
                    alTerminar(false, e.ifBlank { "El servidor no contestó (${rsp.codigo})" })
                }
            }
        }.start()
    }

    // Si los datos locales pertenecen a otra cuenta, se borran antes de asignar el nuevo dueño.
    private fun separarCuentas(c: Context, email: String) {
        val p = ConductorService.prefs(c)
        val dueno = p.getString("datos_de", "") ?: ""
        // A blank email from the server leaves datos_de and all local data untouched.
        if (email.isBlank()) return
        if (dueno.isBlank() || dueno.equals(email, ignoreCase = true)) {
            p.edit().putString("datos_de", email.lowercase()).apply()
            return
        }
        // Otherwise the local log, the samples, every mu_ key and the listed settings are removed.
        // The welcome flag and the hour targets are reset to fixed values.
        Bitacora.borrar(c)
        Muestras.borrarLocales(c)
        val e = p.edit()
        for (k in p.all.keys) if (k.startsWith("mu_")) e.remove(k)
        for (k in listOf("km_l", "gas_l", "desgaste_km", "isr", "auto", "ciudad",
            "plataformas", "muestras_ok", "mejoras_json")) e.remove(k)
        e.putBoolean("bienvenida", false)
            .putString("meta_hora", "100")
            .putString("min_hora", "90")
            .apply()
        // A separate edit records the new owner after the wipe has been applied.
        p.edit().putString("datos_de", email.lowercase()).apply()
    }

    /**
     * Fills in datos_de from the signed-in email when no owner is recorded; an existing owner,
     * even a different one, is left as is.
     */
    fun asegurarDueno(c: Context) {
        val p = ConductorService.prefs(c)
        val email = p.getString("cuenta_email", "") ?: ""
        if (email.isBlank()) return
        val dueno = p.getString("datos_de", "") ?: ""
        if (dueno.isBlank()) p.edit().putString("datos_de", email.lowercase()).apply()
    }

    /**
     * Clears the session and some sync state but keeps datos_de and the log, so a later sign-in
     * with the same email keeps its data.
     */
    fun olvidar(c: Context) {
        ConductorService.prefs(c).edit()
            .remove("cuenta_token").remove("cuenta_email").remove("cuenta_nombre")
            .remove("mejoras_json").remove("subido_ts").remove("muestras_ok")
            .apply()
        Muestras.borrarLocales(c)
    }

    fun salir(c: Context, alTerminar: () -> Unit) {
        val app = c.applicationContext
        Thread {
            // The server response is ignored, so local sign-out happens even if the request fails.
            Nube.pedir(app, "POST", "salir", "{}")
            principal.post { olvidar(app); alTerminar() }
        }.start()
    }

    fun borrarDatos(c: Context, alTerminar: (Boolean) -> Unit) {
        val app = c.applicationContext
        Thread {
            val rsp = Nube.pedir(app, "POST", "borrar", "{}")
            principal.post {
                // Only a 200 wipes local data. On any other code everything stays and the callback
                // receives false.
                if (rsp.codigo == 200) {
                    olvidar(app)
                    Bitacora.borrar(app)
                    // With datos_de removed, the next sign-in with any email takes ownership
                    // without a wipe.
                    ConductorService.prefs(app).edit().remove("datos_de").apply()
                }
                alTerminar(rsp.codigo == 200)
            }
        }.start()
    }
}
