/*
 * Decoded shape of an email plus its feed entries, read through kotlinx.serialization.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

@Serializable
data class MyFeedsResponse(
    val email: String,
    val feeds: List<Entry>,
) {
    /**
     * Keys with defaults may be absent and decode as null, while a missing id, slug, title,
     * deliveries or mode makes decoding fail.
     */
    @Serializable
    data class Entry(
        val id: String,
        val slug: String,
        val title: String,
        val customer: Customer? = null,
        val deliveries: Int,
        val lastDeliveryAt: String? = null,
        val thumb: String? = null,
        val mode: String,
        val gate: String? = null,
    ) {
        /**
         * An empty object decodes to a Customer with null name and logo.
         */
        @Serializable
        data class Customer(
            val name: String? = null,
            val logo: String? = null,
        )
    }
}
