/*
 * Carries one result row, each column as a nullable string.
 */
package dev.obdezo.portal.sql

import kotlinx.serialization.Serializable

@Serializable
data class SqlRow(
  public val values: List<String?> = emptyList(),
) {
  public companion object
}
