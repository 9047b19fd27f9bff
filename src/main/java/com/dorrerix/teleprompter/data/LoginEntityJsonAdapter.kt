/*
 * Converts LoginEntity to and from a JSON object keyed "user" and "token". Reading matches each
 * key against a prebuilt option list and hands each value to an adapter obtained from the Moshi
 * instance. It then builds the result through LoginEntity's Kotlin defaults constructor, which is
 * looked up by reflection once and then cached. Writing always emits both keys in a fixed order,
 * including an empty token.
 */
package com.dorrerix.teleprompter.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * @suppress
 */
public class LoginEntityJsonAdapter(
  moshi: Moshi
) : JsonAdapter<LoginEntity>() {
  /**
   * Index 0 is user and index 1 is token, and the when branches in fromJson rely on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user", "token")

  private val userEntityAdapter: JsonAdapter<UserEntity> = moshi.adapter(UserEntity::class.java,
      emptySet(), "user")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "token")

  /**
   * The first fromJson call fills this. It is volatile so other threads see it, and a race between
   * threads only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<LoginEntity>? = null

  override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("LoginEntity").append(')')
    }

  override fun fromJson(reader: JsonReader): LoginEntity {
    var user: UserEntity? = null
    var token: String? = null
    // Every bit set means each defaulted parameter takes its default. Only bit 1 (token) is ever
    // cleared, because user has no default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          user = userEntityAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user", "user",
              reader)
        }
        1 -> {
          token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token", "token",
              reader)
          // Clears bit 1, so -1 becomes -3 and the constructor uses the token that was read
          // instead of an empty one.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
      }
    }
    reader.endObject()
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<LoginEntity> = this.constructorRef ?:
        LoginEntity::class.java.getDeclaredConstructor(UserEntity::class.java, String::class.java,
        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
    // A missing user throws. A null token reaches the constructor only while bit 1 is still set,
    // and in that case the default replaces it.
    return localConstructor.newInstance(
      user ?: throw Util.missingProperty("user", "user", reader),
      token,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value: LoginEntity?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user")
    userEntityAdapter.toJson(writer, value.user)
    writer.name("token")
    stringAdapter.toJson(writer, value.token)
    writer.endObject()
  }
}
