/*
 * Describes the GraphQL object type RemoteConfig to Apollo, built with its name only.
 */
package io.adrop.adrop_ads.graphql.type

import com.apollographql.apollo3.api.ObjectType

class RemoteConfig {
  companion object {
    val type: ObjectType = ObjectType.Builder(name = "RemoteConfig").build()
  }
}
