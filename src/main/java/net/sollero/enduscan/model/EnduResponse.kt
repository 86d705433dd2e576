/*
 * Shared base of the response models. The SerializedName fields hold a server's status and error
 * details. The empty strings and -1 are the defaults when an instance is built through this
 * constructor. Serializable extends to every subclass.
 */
package net.sollero.enduscan.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class EnduResponse : Serializable {
    @SerializedName("timestamp")
    val timestamp: String = ""

    @SerializedName("status")
    val status: Int = -1

    @SerializedName("error")
    val error: String = ""

    @SerializedName("message")
    val message: String = ""

    @SerializedName("path")
    val path: String = ""
}
