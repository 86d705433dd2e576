/*
 * Wraps the asynchronous EnduServices calls for operators, editions, locations and scans, and
 * turns each HTTP reply into a result callback plus zero or more error-message callbacks. Each
 * method gives the enqueue extension a response handler and a failure handler. The response
 * handler reports the body only on HTTP 200, and otherwise a null or an empty list, then passes
 * any status message and error body text to errorCallback. Operator, edition and locations replies
 * received on 200 are also stored through PreferencesManager. refreshLoginOperator replays the
 * stored operator's login to refresh BaseApp's credentials.
 */
package net.sollero.enduscan.network

import android.content.Context
import android.util.Log

import net.sollero.enduscan.BaseApp
import net.sollero.enduscan.extension.enqueue
import net.sollero.enduscan.model.EditionResponse
import net.sollero.enduscan.model.LocationsReloadedResponse
import net.sollero.enduscan.model.OperatorResponse
import net.sollero.enduscan.model.ScanResponse
import net.sollero.enduscan.utils.PreferencesManager

class NetworkManager(val context: Context) {
    /**
     * Built on first use, so a NetworkManager that makes no calls never creates the service, and
     * each instance holds its own.
     */
    private val enduServices: EnduServices by lazy {
        EnduServices.create()
    }

    /**
     * The result callback runs before anything is saved, so it sees the body before
     * PreferencesManager holds it; username and pw reach only saveLastLogin, after a 200 reply
     * with a body.
     */
    fun getOperator(
        username: String,
        pw: String,
        callback: (OperatorResponse?) -> Unit,
        errorCallback: (String) -> Unit
    ) {
        enduServices.getOperator().enqueue(
            { response ->
                val body = response.body()
                val code = response.raw().code()

                if (body != null && code == 200) {
                    callback(body)
                    PreferencesManager.saveLastOperator(context, body)
                    PreferencesManager.saveLastLogin(context, username, pw)
                } else {
                    callback(null)
                }

                // Checks the status field inside the body, not the HTTP code: a 200 reply whose
                // body has status 401 first delivers the body to callback, then its message to
                // errorCallback.
                if (body != null && body.status > 200) {
                    errorCallback(body.message)
                }

                // ResponseBody.string() consumes the stream, so the error text is read once here;
                // it can arrive after callback(null) and after a body-status message.
                response.errorBody()?.string()?.also {
                    errorCallback(it)
                }
            },
            { t ->
                callback(null)
                // A failure with no message calls only callback(null), so errorCallback does not
                // fire on every failure.
                t.message?.also {
                    errorCallback(it)
                    Log.i("Network manager", "Messaggio di errore: $it")
                }
            }
        )
    }

    /**
     * The context parameter shadows the class property, so the edition is saved with the caller's
     * context.
     */
    fun getEditions(context: Context, editionId: Long, callback: (EditionResponse?) -> Unit, errorCallback: (String) -> Unit) {
        enduServices.getEdition(editionId).enqueue(
            { response ->
                val body = response.body()
                val code = response.raw().code()

                if (body != null && code == 200) {
                    callback(body)
                    PreferencesManager.saveEdition(context, body)
                } else {
                    callback(null)
                }

                if (body != null && body.status > 200) {
                    errorCallback(body.message)
                }

                response.errorBody()?.string()?.also {
                    errorCallback(it)
                }

            },
            { t ->
                callback(null)
                t.message?.also {
                    errorCallback(it)
                    Log.i("Network manager", "Messaggio di errore: $it")
                }
            }
        )
    }

    /**
     * Failures here deliver an empty list rather than null, so callers cannot tell an empty result
     * from a failed one.
     */
    fun getLocations(context: Context, operatorId: Long, editionId: Long, callback: (ArrayList<LocationsReloadedResponse>) -> Unit, errorCallback: (String) -> Unit) {
        enduServices.getLocations(operatorId, editionId).enqueue(
            { response ->
                val body = response.body()
                val code = response.raw().code()

                if (body != null && code == 200) {
                    callback(body)
                    PreferencesManager.saveLocations(context, body)
                } else {
                    callback(arrayListOf())
                }

                // Retrofit fills body only for 2xx replies, so this fires for codes 201 to 299
                // that carry a body and passes the HTTP reason phrase.
                if (body != null && code > 200) {
                    errorCallback(response.raw().message())
                }

                response.errorBody()?.string()?.also {
                    errorCallback(it)
                }
            },
            { t ->
                callback(arrayListOf())
                t.message?.also {
                    errorCallback(it)
                    Log.i("Network manager", "Messaggio di errore: $it")
                }
            }
        )
    }

    /**
     * Uses the same reply handling as getLocations, but nothing is cached, so scan lists live only
     * with the caller.
     */
    fun getScans(locationId: Long, operatorId: Long, callback: (ArrayList<ScanResponse>) -> Unit, errorCallback: (String) -> Unit) {
        enduServices.getScans(locationId, operatorId).enqueue(
            { response ->
                val body = response.body()
                val code = response.raw().code()

                if (body != null && code == 200) {
                    callback(body)
                } else {
                    callback(arrayListOf())
                }

                if (body != null && code > 200) {
                    errorCallback(response.raw().message())
                }

                response.errorBody()?.string()?.also {
                    errorCallback(it)
                }
            },
            { t ->
                callback(arrayListOf())
                t.message?.also {
                    errorCallback(it)
                    Log.i("Network manager", "Messaggio di errore: $it")
                }
            }
        )
    }

    /**
     * Mutates the passed scan: an unmodified scan has its id set to null before the request, and
     * the caller's object keeps that null afterwards.
     */
    fun saveScan(scan: ScanResponse, callback: (ScanResponse?) -> Unit, errorCallback: (String) -> Unit) {
        // Unmodified scans are sent without an id
        if(!scan.modified) {
            scan.id = null
        }

        enduServices.putScan(scan).enqueue(
            { response ->
                val body = response.body()
                val raw = response.raw()
                val code = raw.code()

                if (body != null && code == 200) {
                    callback(body)
                } else {
                    callback(null)
                }

                // A reply without a scan counts as a failed send too, so the scan is kept locally
                if (response.isSuccessful && (body == null || code > 200)) {
                    // isSuccessful covers 200 to 299, so a 204 reply with no content reaches here
                    // with a null body, while a 404 skips this and is reported only through
                    // errorBody below.
                    errorCallback(raw.message())
                }

                response.errorBody()?.string()?.also {
                    errorCallback(it)
                }
            },
            { t ->
                callback(null)
                t.message?.also {
                    errorCallback(it)
                    Log.i("Network manager", "Messaggio di errore: $it")
                }
            }
        )
    }

    /**
     * Success is judged by HTTP 200 alone and no body is read: callback receives the reason phrase
     * on 200 and null for any other code, including other 2xx codes.
     */
    fun deleteScan(idScan: Long, callback: (String?) -> Unit, errorCallback: (String) -> Unit) {
        enduServices.deleteScan(idScan).enqueue(
            { response ->
                val raw = response.raw()
                if(raw.code() != 200) {
                    callback(null)
                } else {
                    callback(raw.message())
                }
                response.errorBody()?.string()?.also {
                    errorCallback(it)
                }
            },
            { t ->
                callback(null)
                t.message?.also {
                    errorCallback(it)
                    Log.i("Network manager", "Messaggio di errore: $it")
                }
            }
        )
    }

    /**
     * Replays the last saved operator's name and password through a new NetworkManager; with no
     * saved operator it reports false at once and sends no request.
     */
    fun refreshLoginOperator(callback: (Boolean) -> Unit) {
        val lastOperator = PreferencesManager.getLastOperator(context)
        lastOperator?.apply {
            NetworkManager(context).getOperator(name, password,
                { res->
                    if(res==null) {
                        callback(false)
                    } else {
                        // getOperator saves the operator and login only after this callback
                        // returns.
                        BaseApp.instance.username = res.name
                        BaseApp.instance.pw = res.password
                        callback(true)
                    }
                },
                {
                    // Any error message maps to false, and getOperator can call this after its
                    // result callback, for example when a 200 reply carries a body status above
                    // 200.
                    callback(false)
                })
        } ?: callback(false)
    }
}
