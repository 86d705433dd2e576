/*
 * Edition data that also carries the shared EnduResponse status and error fields.
 */
package net.sollero.enduscan.model

open class EditionResponse(
        val id: Long,
        val begin: String,
        val end: String,
        val name: String
) : EnduResponse()
