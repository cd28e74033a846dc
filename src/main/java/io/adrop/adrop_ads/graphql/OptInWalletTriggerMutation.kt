/*
 * Defines the OptInWalletTrigger GraphQL mutation for the Apollo Kotlin client. The client reads
 * the operation text, name and id from the companion constants. It writes the input variable
 * through the variables adapter and parses the response through the response adapter into the
 * nested Data classes. rootField links the response to the selection set for the mutation type.
 * Each nested class mirrors one level of the query's selection, and every field in them is
 * nullable.
 */
package io.adrop.adrop_ads.graphql

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj
import io.adrop.adrop_ads.graphql.adapter.OptInWalletTriggerMutation_ResponseAdapter
import io.adrop.adrop_ads.graphql.adapter.OptInWalletTriggerMutation_VariablesAdapter
import io.adrop.adrop_ads.graphql.selections.OptInWalletTriggerMutationSelections
import io.adrop.adrop_ads.graphql.type.OptInWalletTriggerInput

/**
 * Input defaults to Absent, which Optional keeps distinct from Present(null), so an omitted input
 * and an explicit null are different values.
 */
data class OptInWalletTriggerMutation(
  val input: Optional<OptInWalletTriggerInput> = Optional.Absent
) : Mutation<OptInWalletTriggerMutation.Data> {
  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters) {
    OptInWalletTriggerMutation_VariablesAdapter.toJson(writer, customScalarAdapters, this)
  }

  /**
   * obj() turns the generated Data object adapter into the Adapter<Data> that the client uses to
   * read the response.
   */
  override fun adapter(): Adapter<Data> = OptInWalletTriggerMutation_ResponseAdapter.Data.obj()

  override fun rootField(): CompiledField = CompiledField.Builder(
        name = "data",
        type = io.adrop.adrop_ads.graphql.type.Mutation.type
      ) .selections(OptInWalletTriggerMutationSelections.__root)
            .build()

  /**
   * Holds the mutation's single root field, which is null when the response carries null for it.
   */
  data class Data(
    val optInWalletTrigger: OptInWalletTrigger?
  ) : Mutation.Data

  data class OptInWalletTrigger(
    val profile: Profile?,
    val account: Account?
  )

  data class Profile(
    val appToken: String?,
    val appTokenExpire: Any?,
    val state: State?,
    val connected: String?,
    val createdAt: Any?
  )

  data class State(
    val auth: String?,
    val invalidated: Boolean?,
    val giftBoxes: List<GiftBox>?
  )

  data class GiftBox(
    val id: String?,
    val openedAt: Any?,
    val createdAt: Any?,
    val point: Int?,
    val appId: String?,
    val auid: String?,
    val accountId: String?,
    val canOpenTimestamp: Any?
  )

  data class Account(
    val id: String?,
    val userName: String?,
    val email: String?,
    val profileImage: String?,
    val wallet: String?,
    val createdAt: Any?,
    val point: Int?,
    val giftBoxes: List<GiftBox1>?
  )

  /**
   * Repeats the fields of GiftBox because the same selection appears under both state and account,
   * and each path has its own class.
   */
  data class GiftBox1(
    val id: String?,
    val openedAt: Any?,
    val createdAt: Any?,
    val point: Int?,
    val appId: String?,
    val auid: String?,
    val accountId: String?,
    val canOpenTimestamp: Any?
  )

  companion object {
    const val OPERATION_ID: String = "b5ef988f07bcd7ed583d874a32482bcdc260ea5011ecdb527ea116f70f6a7c41"

    /**
     * The $ signs are escaped so Kotlin keeps $input as GraphQL variable syntax rather than
     * interpolating it.
     */
    val OPERATION_DOCUMENT: String
      get() = "mutation OptInWalletTrigger(\$input: OptInWalletTriggerInput) { optInWalletTrigger(input: \$input) { profile { appToken appTokenExpire state { auth invalidated giftBoxes { id openedAt createdAt point appId auid accountId canOpenTimestamp } } connected createdAt } account { id userName email profileImage wallet createdAt point giftBoxes { id openedAt createdAt point appId auid accountId canOpenTimestamp } } } }"

    const val OPERATION_NAME: String = "OptInWalletTrigger"
  }
}
