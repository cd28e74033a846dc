/*
 * Writes GetRemoteConfigQuery's variables into the request JSON. Reading variables back is not
 * supported, and fromJson always throws IllegalStateException.
 */
package io.adrop.adrop_ads.graphql.adapter

import com.apollographql.apollo3.api.Adapter
import com.apollographql.apollo3.api.CustomScalarAdapters
import com.apollographql.apollo3.api.NullableStringAdapter
import com.apollographql.apollo3.api.Optional
import com.apollographql.apollo3.api.json.JsonReader
import com.apollographql.apollo3.api.json.JsonWriter
import com.apollographql.apollo3.api.present
import io.adrop.adrop_ads.graphql.GetRemoteConfigQuery

object GetRemoteConfigQuery_VariablesAdapter : Adapter<GetRemoteConfigQuery> {
  override fun fromJson(reader: JsonReader, customScalarAdapters: CustomScalarAdapters): GetRemoteConfigQuery {
    throw IllegalStateException("Input type used in output position")
  }

  override fun toJson(writer: JsonWriter, customScalarAdapters: CustomScalarAdapters, value: GetRemoteConfigQuery) {
    // With the default Absent values both checks fail and the variables object stays empty;
    // Present for uid alone writes only uid.
    if (value.appKey is Optional.Present) {
      writer.name("appKey")
      // present() unwraps the Optional, so NullableStringAdapter writes either the string or null.
      NullableStringAdapter.present().toJson(writer, customScalarAdapters, value.appKey)
    }
    if (value.uid is Optional.Present) {
      writer.name("uid")
      NullableStringAdapter.present().toJson(writer, customScalarAdapters, value.uid)
    }
  }
}
