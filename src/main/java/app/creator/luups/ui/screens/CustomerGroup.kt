/*
 * Holds one customer's identity, logo and saved projects as an immutable grouping.
 */
package app.creator.luups.ui.screens

import app.creator.luups.models.SavedProject

internal data class CustomerGroup(
    val id: String,
    val name: String?,
    val logo: String?,
    val isRealCustomer: Boolean,
    val projects: List<SavedProject>,
)
