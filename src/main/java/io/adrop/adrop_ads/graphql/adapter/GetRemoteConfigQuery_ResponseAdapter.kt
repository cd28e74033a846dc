/*
 * Converts GetRemoteConfig's response data between JSON and the query's data classes.
 * Data.fromJson walks the object's keys with selectName and hands the getRemoteConfig value to the
 * GetRemoteConfig adapter. That adapter fills four locals from the matching keys and then builds
 * the result. toJson writes the same names back in a fixed order. A key missing from the JSON
 * leaves its field null, and a key that appears twice keeps its last value.
 */
package io.adrop.adrop_ads.graphql.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableAnyAdapter
import com.apollographql.apollo3.api.NullableBooleanAdapter
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.nullable
import com.apollographql.apollo3.api.obj
import io.adrop.adrop_ads.graphql.GetRemoteConfigQuery

object GetRemoteConfigQuery_ResponseAdapter {
  object Data : Adapter<GetRemoteConfigQuery.Data> {
    /**
     * selectName returns a key's index in this list, so the when branches below depend on its
     * order.
     */
    val RESPONSE_NAMES: List<String> = listOf("getRemoteConfig")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): GetRemoteConfigQuery.Data {
      var _getRemoteConfig: GetRemoteConfigQuery.GetRemoteConfig? = null

      // The loop leaves at the first selectName result that no branch matches.
      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          // nullable() turns a JSON null into null; an object goes through the GetRemoteConfig
          // adapter.
          0 -> _getRemoteConfig = GetRemoteConfig.obj().nullable().fromJson(reader, customScalarAdapters)
          else -> break
        }
      }

      return GetRemoteConfigQuery.Data(
        getRemoteConfig = _getRemoteConfig
      )
    }

    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: GetRemoteConfigQuery.Data) {
      writer.name("getRemoteConfig")
      // A null getRemoteConfig is written as an explicit null under the name, not left out.
      GetRemoteConfig.obj().nullable().toJson(writer, customScalarAdapters, value.getRemoteConfig)
    }
  }

  object GetRemoteConfig : Adapter<GetRemoteConfigQuery.GetRemoteConfig> {
    /**
     * Indexes 0 to 3 here are the branch numbers below, so reordering this list without reordering
     * the branches swaps fields.
     */
    val RESPONSE_NAMES: List<String> = listOf("displayTag", "displayTagMacro", "active", "resAt")

    override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): GetRemoteConfigQuery.GetRemoteConfig {
      var _displayTag: String? = null
      var _displayTagMacro: String? = null
      var _active: Boolean? = null
      var _resAt: Any? = null

      while (true) {
        when (reader.selectName(RESPONSE_NAMES)) {
          0 -> _displayTag = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          1 -> _displayTagMacro = NullableStringAdapter.fromJson(reader, customScalarAdapters)
          2 -> _active = NullableBooleanAdapter.fromJson(reader, customScalarAdapters)
          // Unlike the other three fields, this one has no typed adapter, so code using resAt must
          // check its runtime type first.
          3 -> _resAt = NullableAnyAdapter.fromJson(reader, customScalarAdapters)
          else -> break
        }
      }

      return GetRemoteConfigQuery.GetRemoteConfig(
        displayTag = _displayTag,
        displayTagMacro = _displayTagMacro,
        active = _active,
        resAt = _resAt
      )
    }

    /**
     * All four names are written even for null values, so a field that was missing when read comes
     * back out as an explicit null.
     */
    override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: GetRemoteConfigQuery.GetRemoteConfig) {
      writer.name("displayTag")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.displayTag)

      writer.name("displayTagMacro")
      NullableStringAdapter.toJson(writer, customScalarAdapters, value.displayTagMacro)

      writer.name("active")
      NullableBooleanAdapter.toJson(writer, customScalarAdapters, value.active)

      writer.name("resAt")
      NullableAnyAdapter.toJson(writer, customScalarAdapters, value.resAt)
    }
  }
}
