/*
 * One bib scan at a location by an operator. id, bib and the two flags are mutable; fromServer
 * defaults to true and modified to false.
 */
package net.sollero.enduscan.model

open class ScanResponse(
        var id: Long?,
        val editionId: Long,
        val locationId: Long,
        val operatorId: Long,
        var bib: String?,
        val dateTime: String,
        var fromServer: Boolean = true,
        var modified: Boolean = false
) : EnduResponse()
