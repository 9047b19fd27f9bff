/*
 * Reads and writes a LoginEntity as a JSON object with "user" and "token" keys, passing each value
 * to a Moshi adapter for its type. fromJson takes the keys in any order and skips unknown ones. It
 * records in a bit mask whether token appeared, while user has no bit and must be present. With
 * token present it calls the plain constructor; otherwise it looks up the defaults constructor
 * once, caches it in constructorRef and lets it supply token's default.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class LoginEntityJsonAdapter(moshi: Moshi) : JsonAdapter<LoginEntity>() {

    private val options: JsonReader.Options = JsonReader.Options.of("user", "token")

    private val userAdapter: JsonAdapter<UserEntity> = moshi.adapter(UserEntity::class.java, emptySet(), "user")

    private val tokenAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "token")

    /**
     * Volatile so a constructor cached by one thread is seen by others; if two threads race, both
     * only repeat the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<LoginEntity>? = null

    override fun toString(): String {
        return "GeneratedJsonAdapter(LoginEntity)"
    }

    override fun fromJson(reader: JsonReader): LoginEntity {
        var user: UserEntity? = null

        var token: String? = null
        // A set bit means the property was absent and its default value is used
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> user = userAdapter.fromJson(reader) ?: throw Util.unexpectedNull("user", "user", reader)
                1 -> {
                    token = tokenAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token", "token", reader)
                    // Clears bit 1: -1 and not 2 gives -3, the value checked below to mean token
                    // was read.
                    mask = mask and 2.inv()
                }
            }
        }
        reader.endObject()
        // Token was read and non-null here, so the cast succeeds, but a missing user still throws.
        if (mask == -3) {
            return LoginEntity(
                user ?: throw Util.missingProperty("user", "user", reader),
                token as String
            )
        }
        // Reached only when token was absent, so mask stays -1 and token is null. The extra Int
        // mask and marker arguments make the constructor fill in token's default.
        val constructor: Constructor<LoginEntity> = constructorRef
            ?: LoginEntity::class.java.getDeclaredConstructor(
                UserEntity::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER,
            ).also { constructorRef = it }
        return constructor.newInstance(
            user ?: throw Util.missingProperty("user", "user", reader),
            token,
            mask,
            null,
        )
    }

    override fun toJson(writer: JsonWriter, value_: LoginEntity?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user")
        userAdapter.toJson(writer, value_.user)
        writer.name("token")
        tokenAdapter.toJson(writer, value_.token)
        writer.endObject()
    }
}
