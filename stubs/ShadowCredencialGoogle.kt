// Hace las veces del servicio de acceso con Google del celular, que aquí no existe: una
// sombra de Robolectric del CredentialManager del sistema que entrega una cuenta de prueba.
package com.welriza.semaforo.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Contesta el pedido de credencial con la cuenta de la propiedad `semaforo.cuenta_prueba`
 * (un email). Sin esa propiedad contesta el error "no hay credencial".
 */
@Implements(CredentialManager::class)
class ShadowCredencialGoogle {

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = System.getProperty("semaforo.cuenta_prueba")
        if (email.isNullOrBlank()) {
            executor.execute {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "sin cuenta"))
            }
            return
        }
        val nombre = email.substringBefore('@')
        val g = GoogleIdTokenCredential.Builder()
            .setId(email).setIdToken(idToken(email, nombre)).setDisplayName(nombre).build()
        executor.execute { callback.onResult(GetCredentialResponse(Credential(g.type, g.data))) }
    }

    companion object {
        /** JWT sin firma: encabezado y contenido en base64url, firma vacía. */
        fun idToken(email: String, nombre: String): String {
            val b64 = Base64.getUrlEncoder().withoutPadding()
            fun parte(j: JSONObject) = b64.encodeToString(j.toString().toByteArray(Charsets.UTF_8))
            val sub = UUID.nameUUIDFromBytes(email.lowercase().toByteArray()).toString()
            return parte(JSONObject().put("alg", "none").put("typ", "JWT")) + "." +
                parte(JSONObject().put("email", email).put("name", nombre).put("sub", sub)) + "."
        }
    }
}
