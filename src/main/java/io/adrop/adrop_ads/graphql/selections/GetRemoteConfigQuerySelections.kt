/*
 * Holds the compiled selection tree for GetRemoteConfig. __root selects getRemoteConfig, binds its
 * two arguments to the variables of the same names, and nests the four fields read beneath it.
 * GetRemoteConfigQuery.rootField attaches __root. The field names and order here match the
 * response adapter's RESPONSE_NAMES.
 */
package io.adrop.adrop_ads.graphql.selections

import com.apollographql.apollo3.api.CompiledArgument
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CompiledSelection
import com.apollographql.apollo3.api.CompiledVariable
import io.adrop.adrop_ads.graphql.type.GraphQLBoolean
import io.adrop.adrop_ads.graphql.type.GraphQLString
import io.adrop.adrop_ads.graphql.type.RemoteConfig
import io.adrop.adrop_ads.graphql.type.Timestamp

object GetRemoteConfigQuerySelections {
  /**
   * Private, and reached only as the nested selections of __root.
   */
  private val __getRemoteConfig: List<CompiledSelection> = listOf(
        CompiledField.Builder(
          name = "displayTag",
          type = GraphQLString.type
        ).build(),
        CompiledField.Builder(
          name = "displayTagMacro",
          type = GraphQLString.type
        ).build(),
        CompiledField.Builder(
          name = "active",
          type = GraphQLBoolean.type
        ).build(),
        CompiledField.Builder(
          name = "resAt",
          type = Timestamp.type
        ).build()
      )

  /**
   * Each CompiledVariable takes its value from the query variable with the same name when the
   * operation runs.
   */
  val __root: List<CompiledSelection> = listOf(
        CompiledField.Builder(
          name = "getRemoteConfig",
          type = RemoteConfig.type
        ).arguments(listOf(
          CompiledArgument.Builder("appKey", CompiledVariable("appKey")).build(),
          CompiledArgument.Builder("uid", CompiledVariable("uid")).build()
        ))
        .selections(__getRemoteConfig)
        .build()
      )
}
