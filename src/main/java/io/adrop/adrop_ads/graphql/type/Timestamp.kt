/*
 * Describes the GraphQL scalar Timestamp to Apollo; it maps to kotlin.Any, so no fixed Kotlin type
 * holds its values.
 */
package io.adrop.adrop_ads.graphql.type

import com.apollographql.apollo3.api.CustomScalarType

class Timestamp {
  companion object {
    val type: CustomScalarType = CustomScalarType("Timestamp", "kotlin.Any")
  }
}
