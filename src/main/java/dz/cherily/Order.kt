/*
 * Holds one order's id, product link, status, optional admin note, timestamp.
 */
package dz.cherily

data class Order(
    val id: Int,
    val product_link: String,
    val status: String,
    val admin_note: String?,
    val created_at: String
)
