/*
 * Describes a user by optional VIP info, id, mobile and a new-VIP-version flag, with equality over
 * all four fields and a generated Moshi adapter.
 */
package com.dorrerix.teleprompter.data.entities

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class UserEntity(
    var vipInfo: VipInfo? = null,
    val userId: String = "",
    val mobile: String = "",
    val newVipVersion: Boolean = false
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserEntity) return false

        if (vipInfo != other.vipInfo) return false
        if (userId != other.userId) return false
        if (mobile != other.mobile) return false
        if (newVipVersion != other.newVipVersion) return false

        return true
    }

    override fun hashCode(): Int {
        // A null vipInfo hashes to 0. Because vipInfo is a var, changing it alters the hash of an
        // instance already stored in a hash set or used as a map key.
        var result = vipInfo.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + mobile.hashCode()
        result = 31 * result + (if (newVipVersion) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "UserEntity(vipInfo=$vipInfo, userId=$userId, mobile=$mobile, newVipVersion=$newVipVersion)"
    }
}
