/*
 * Operator account tied to an edition, with an enabled flag, plus the base status fields.
 */
package net.sollero.enduscan.model

open class OperatorResponse(
        val id: Long,
        val editionId: Long,
        val name: String,
        val password: String,
        val email: String,
        val mobileNumber: String,
        val enabled: Boolean
) : EnduResponse()
