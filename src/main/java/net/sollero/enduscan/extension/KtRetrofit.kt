/*
 * Adapts Retrofit's callback-based Call.enqueue to two lambdas. Any received response goes to
 * success, including one with an HTTP error status. Transport or conversion failures go to
 * failure.
 */
package net.sollero.enduscan.extension

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

fun <T> Call<T>.enqueue(success: (Response<T>) -> Unit, failure: (Throwable) -> Unit) {
    this.enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            success.invoke(response)
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            failure.invoke(t)
        }
    })
}
