package callstate

import android.telecom.Call

/**
 * The calls that telecom has handed to the app.
 */
object CallRegistry {
    /**
     * One process-wide list; every class that reads it shares it.
     */
    val calls = mutableListOf<Call>()
}
