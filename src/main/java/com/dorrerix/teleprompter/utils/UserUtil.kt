/*
 * Keeps the logged-in user and the trial record as JSON strings in BaseValue under two keys,
 * converting them with Moshi. An empty string means no record, so getUser returns null and
 * isTrialVip returns true. logout writes empty strings to both keys and clears the token to return
 * to that state. saveVipInfo reads the stored user, sets its VIP data and saves it again.
 */
package com.dorrerix.teleprompter.utils

import com.dorrerix.base.BaseValue
import com.dorrerix.base.utils.MoshiUtils as MoshiUtil
import com.dorrerix.teleprompter.data.TrialInfo
import com.dorrerix.teleprompter.data.UserEntity
import com.dorrerix.teleprompter.data.VipInfo

object UserUtil {
    private const val KEY_USER_ENTITY = "key_user_entity"
    private const val KEY_TRIAL_ENTITY = "key_trial_entity"
    fun saveUser(userEntity: UserEntity) {
        val json = MoshiUtil.toJson<UserEntity>(userEntity)
        BaseValue.save(KEY_USER_ENTITY, json)
    }

    fun getUser(): UserEntity? {
        val json = BaseValue.get(KEY_USER_ENTITY, "")
        if (json.isEmpty()) {
            return null
        }
        val fromJson = MoshiUtil.fromJson<UserEntity>(json)
        return fromJson
    }

    fun isVip():Boolean{
        val user = getUser()?:return false
        // A user with no vipInfo, or no validVip value, counts as not VIP.
        return user.vipInfo?.validVip?:false
    }

    fun isTrialVip():Boolean{
        val json = BaseValue.get(KEY_TRIAL_ENTITY, "")
        if (json.isEmpty()) {
            return true
        }
        // Elvis binds tighter than ">", so a missing expireTime or a failed parse becomes 0 and
        // gives false. The time is compared with System.currentTimeMillis() in milliseconds.
        return MoshiUtil.fromJson<TrialInfo>(json)?.expireTime?:0 >System.currentTimeMillis()
    }

    fun saveVipInfo(vipInfo: VipInfo) {
        // Does nothing when no user is stored, so VIP data given before login is dropped.
        getUser()?.let {
            it.vipInfo = vipInfo
            saveUser(it)
        }
    }

    fun saveTrialInfo(trialInfo: TrialInfo){
        val json = MoshiUtil.toJson(trialInfo)
        BaseValue.save(KEY_TRIAL_ENTITY, json)
    }

    fun logout() {
        BaseValue.saveToken("")
        BaseValue.save(KEY_USER_ENTITY, "")
        BaseValue.save(KEY_TRIAL_ENTITY, "")
    }

}
