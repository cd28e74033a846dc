/*
 * Describes the GetRemoteConfig GraphQL operation for Apollo: the query text and name to send, the
 * optional variables to write, and how the reply is read. serializeVariables hands the variables
 * to GetRemoteConfigQuery_VariablesAdapter. adapter() reads the data object with
 * GetRemoteConfigQuery_ResponseAdapter, and rootField attaches GetRemoteConfigQuerySelections. The
 * four fields of GetRemoteConfig mirror the selection set in OPERATION_DOCUMENT, so a field added
 * to one must also be added to the others and to both adapters.
 */
package io.adrop.adrop_ads.graphql

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.Query
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import io.adrop.adrop_ads.graphql.adapter.GetRemoteConfigQuery_ResponseAdapter
import io.adrop.adrop_ads.graphql.adapter.GetRemoteConfigQuery_VariablesAdapter
import io.adrop.adrop_ads.graphql.selections.GetRemoteConfigQuerySelections

/**
 * Optional.Absent leaves a variable out of the request; Optional.Present(null) sends it as null.
 */
data class GetRemoteConfigQuery(
  val appKey: Optional<String?> = Optional.Absent,
  val uid: Optional<String?> = Optional.Absent,
) : Query<GetRemoteConfigQuery.Data> {
  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    GetRemoteConfigQuery_VariablesAdapter.toJson(writer, customScalarAdapters, this)
  }

  /**
   * obj() reads the reply's data as a JSON object, decoded field by field into Data.
   */
  override fun adapter(): Adapter<Data> = GetRemoteConfigQuery_ResponseAdapter.Data.obj()

  override fun rootField(): CompiledField = CompiledField.Builder(
    name = "data",
    type = io.adrop.adrop_ads.graphql.type.Query.type
  )
  .selections(selections = GetRemoteConfigQuerySelections.__root)
  .build()

  /**
   * getRemoteConfig is null both when the server sends null and when the key is missing, since the
   * response adapter's local starts as null.
   */
  data class Data(
    val getRemoteConfig: GetRemoteConfig?,
  ) : Query.Data

  /**
   * resAt is a custom scalar with no mapped adapter: it arrives as whatever the JSON reader produced.
   */
  data class GetRemoteConfig(
    val displayTag: String?,
    val displayTagMacro: String?,
    val active: Boolean?,
    val resAt: Any?,
  )

  companion object {
    /**
     * The SHA-256 of OPERATION_DOCUMENT: change both together.
     */
    const val OPERATION_ID: String = "f84bdba48f2f31cece8c50b446c41e43416ebd3787009e7b2bcdf835fd8d09b6"

    /**
     * The getter rebuilds the string on each call; the escaped dollar signs keep the GraphQL
     * variables from being read as Kotlin string templates.
     */
    val OPERATION_DOCUMENT: String
      get() = "query GetRemoteConfig(\$appKey: String, \$uid: String) { getRemoteConfig(appKey: \$appKey, uid: \$uid) { displayTag displayTagMacro active resAt } }"

    /**
     * This matches the name inside OPERATION_DOCUMENT; AdropExample prints it from each /graphql
     * request body as operationName.
     */
    const val OPERATION_NAME: String = "GetRemoteConfig"
  }
}
