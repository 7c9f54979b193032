/*
 * Holds one affiliate link's code, date, clicks and earnings as display-ready strings.
 */
package dz.cherily

data class AffiliateLinkModel(
    val code: String,
    val date: String,
    val clicks: String,
    val earnings: String
)
