/*
 * Defines one GraphQL mutation for an Apollo Kotlin client, carrying an optional InvokeInput.
 * Variable writing and response parsing go to generated adapters. The companion supplies the id,
 * text and name of the operation. The reply parses into Data, whose invoke may be null but whose
 * message may not.
 */
package io.adrop.adrop_ads.graphql

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

import io.adrop.adrop_ads.graphql.adapter.InvokeMutation_ResponseAdapter
import io.adrop.adrop_ads.graphql.adapter.InvokeMutation_VariablesAdapter
import io.adrop.adrop_ads.graphql.selections.InvokeMutationSelections
import io.adrop.adrop_ads.graphql.type.InvokeInput

/**
 * Defaulting to Optional.Absent lets a caller omit the input variable entirely, which Optional
 * keeps distinct from a present null value.
 */
data class InvokeMutation(
  val `input`: Optional<InvokeInput> = Optional.Absent
) : Mutation<InvokeMutation.Data> {
  override fun id(): String = OPERATION_ID
  override fun document(): String = OPERATION_DOCUMENT
  override fun name(): String = OPERATION_NAME
  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters):
      Unit = InvokeMutation_VariablesAdapter.toJson(writer, customScalarAdapters, this)

  override fun adapter(): Adapter<Data> = InvokeMutation_ResponseAdapter.Data.obj()

  /**
   * Names the root field "data" on the schema's Mutation type and attaches the generated selection
   * tree matching the document's invoke { message } shape.
   */
  override fun rootField(): CompiledField = CompiledField.Builder(
    name = "data",
    type = io.adrop.adrop_ads.graphql.type.Mutation.type
  )
  .selections(selections = InvokeMutationSelections.__root)
  .build()

  data class Data(
    val invoke: Invoke?
  ) : Mutation.Data

  data class Invoke(
    val message: String
  )

  companion object {
    const val OPERATION_ID: String =
        "05f259ead165d58c33c408fe1ab925e4313946cf43887124bdc51334e506c3cd"

    /**
     * The GraphQL document sent to the server. Formatted, it reads:
     *
     * mutation Invoke($input: InvokeInput) {
     *   invoke(input: $input) {
     *     message
     *   }
     * }
     */
    val OPERATION_DOCUMENT: String = "mutation Invoke(\$input: InvokeInput) { invoke(input: \$input) { message } }"

    const val OPERATION_NAME: String = "Invoke"
  }
}
