/*
 * Location belonging to an edition, plus the base response's status fields.
 */
package net.sollero.enduscan.model

open class LocationsReloadedResponse(
        val id: Long,
        val editionId: Long,
        val description: String,
        val name: String
) : EnduResponse()
