/*
 * Defines the InitializeApp GraphQL mutation for the Apollo Kotlin client and the typed result it
 * parses into. The client writes the optional input through the variables adapter and sends the
 * operation text, name and id. It then decodes the reply with the response adapter into Data,
 * whose nested classes mirror the selection set. rootField gives the same selections as a compiled
 * tree.
 */
package io.adrop.adrop_ads.graphql

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CompiledField
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.Mutation
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.obj

import io.adrop.adrop_ads.graphql.adapter.InitializeAppMutation_ResponseAdapter
import io.adrop.adrop_ads.graphql.adapter.InitializeAppMutation_VariablesAdapter
import io.adrop.adrop_ads.graphql.selections.InitializeAppMutationSelections
import io.adrop.adrop_ads.graphql.type.InitializeAppInput

/**
 * Absent and Present(null) are distinct Optional states, so an omitted input can be told apart
 * from an explicit null.
 */
data class InitializeAppMutation(
  val input: Optional<InitializeAppInput> = Optional.Absent,
) : Mutation<InitializeAppMutation.Data> {
  override fun id(): String = OPERATION_ID

  override fun document(): String = OPERATION_DOCUMENT

  override fun name(): String = OPERATION_NAME

  override fun serializeVariables(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters): Unit =
      InitializeAppMutation_VariablesAdapter.toJson(writer, customScalarAdapters, this)

  override fun adapter(): Adapter<Data> = InitializeAppMutation_ResponseAdapter.Data.obj()

  /**
   * Roots the precompiled selections at a field named "data" of the Mutation schema type.
   */
  override fun rootField(): CompiledField = CompiledField.Builder(
    name = "data",
    type = io.adrop.adrop_ads.graphql.type.Mutation.type
  ).selections(InitializeAppMutationSelections.__root).build()

  /**
   * Every field is nullable, so callers must handle any missing part of the reply.
   */
  data class Data(
    val initializeApp: InitializeApp?,
  ) : Mutation.Data

  data class InitializeApp(
    val profile: Profile?,
    val account: Account?,
  )

  /**
   * Fields typed Any? carry whatever value the response adapter produces, so callers must check
   * the runtime type before use.
   */
  data class Profile(
    val appToken: String?,
    val appTokenExpire: Any?,
    val state: State?,
    val connected: String?,
    val createdAt: Any?,
  )

  data class Account(
    val id: String?,
    val userName: String?,
    val email: String?,
    val profileImage: String?,
    val wallet: String?,
    val createdAt: Any?,
    val point: Int?,
    val giftBoxes: List<GiftBox1>?,
  )

  data class State(
    val auth: String?,
    val invalidated: Boolean?,
    val giftBoxes: List<GiftBox>?,
  )

  data class GiftBox(
    val id: String?,
    val openedAt: Any?,
    val createdAt: Any?,
    val point: Int?,
    val appId: String?,
    val auid: String?,
    val accountId: String?,
    val canOpenTimestamp: Any?,
  )

  /**
   * Has the same fields as GiftBox but is a separate class because the same selection sits under
   * account rather than state.
   */
  data class GiftBox1(
    val id: String?,
    val openedAt: Any?,
    val createdAt: Any?,
    val point: Int?,
    val appId: String?,
    val auid: String?,
    val accountId: String?,
    val canOpenTimestamp: Any?,
  )

  companion object {
    const val OPERATION_ID: String = "f1deb09784d6493e91b74b6445418cde00a5a286bbd2edf3e84b85db8af28b7e"

    const val OPERATION_NAME: String = "InitializeApp"

    /**
     * Selects exactly the fields held by the nested classes, so changing this text requires
     * matching changes there and in the adapters.
     */
    val OPERATION_DOCUMENT: String
      get() = "mutation InitializeApp(\$input: InitializeAppInput) { initializeApp(input: \$input) { profile { appToken appTokenExpire state { auth invalidated giftBoxes { id openedAt createdAt point appId auid accountId canOpenTimestamp } } connected createdAt } account { id userName email profileImage wallet createdAt point giftBoxes { id openedAt createdAt point appId auid accountId canOpenTimestamp } } } }"
  }
}
