package shared.modules.teleprompter.api

import com.dorrerix.network.Network
import com.dorrerix.teleprompter.data.entities.LoginEntity

object AccountRepository {

    /** A tourist login: a new account for this device, with its token. */
    suspend fun login(): LoginEntity = Network.post("/login/tourist", emptyMap())

    /** Ends the session on the server; the caller then clears the local user. */
    suspend fun logout() {
        Network.postOnly("/login/logout", emptyMap())
    }
}
