package shared.modules.teleprompter.user

import com.dorrerix.base.BaseValue
import com.dorrerix.teleprompter.data.entities.UserEntity
import com.dorrerix.teleprompter.data.entities.VipInfo
import com.dorrerix.base.utils.MoshiUtils

/**
 * The signed-in user (a tourist or a phone/WeChat account), kept as JSON in BaseValue beside the
 * token.
 */
object UserManager {
    private const val KEY_USER_ENTITY = "key_login_user"

    private val adapter by lazy { MoshiUtils.moshi.adapter(UserEntity::class.java) }

    val currentUser: UserEntity?
        @JvmName("currentUser")
        get() {
            val json = BaseValue.get(KEY_USER_ENTITY, "")
            if (json.isEmpty()) return null
            return try {
                adapter.fromJson(json)
            } catch (e: Exception) {
                null
            }
        }

    fun getCurrentUser(): UserEntity? = currentUser

    fun getUserEntity(): UserEntity? = currentUser

    fun getUser(): UserEntity? = currentUser

    fun saveLogin(user: UserEntity) {
        BaseValue.save(KEY_USER_ENTITY, adapter.toJson(user))
    }

    fun saveUser(user: UserEntity) = saveLogin(user)

    /**
     * Does nothing when no user is stored, so the VIP info is dropped rather than saved on its
     * own.
     */
    fun saveVipInfo(vipInfo: VipInfo) {
        currentUser?.let {
            it.vipInfo = vipInfo
            saveLogin(it)
        }
    }

    /** A token and a stored user, tourist or not. */
    fun isLoggedIn(): Boolean = BaseValue.token.isNotEmpty() && currentUser != null

    fun isVip(): Boolean = currentUser?.vipInfo?.validVip ?: false

    fun getUserId(): String = currentUser?.userId ?: ""

    fun getPhone(): String = currentUser?.mobile ?: ""

    /** The bound phone number, or null for a tourist. */
    val account: String?
        get() = currentUser?.mobile?.takeIf { it.isNotEmpty() }

    /** The user type sent with analytics events. */
    val identity: String
        get() = when {
            isVip() -> "vip"
            currentUser?.vipInfo?.trialVip == true -> "trial"
            account != null -> "user"
            else -> "tourist"
        }

    fun clearUser() {
        BaseValue.removeValueForKey(KEY_USER_ENTITY)
    }

    /** Drops the device's session, so the next start logs in afresh as a tourist. */
    fun resetDevice() {
        BaseValue.removeToken()
    }
}
