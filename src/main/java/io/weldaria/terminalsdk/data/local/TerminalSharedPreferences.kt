/*
 * Lists (the users and the trace logs) are kept as JSON strings, one key each, and per-terminal
 * values sit under a fixed key prefix followed by the terminal id. Read-modify-write of the users
 * and of the logs happens inside synchronized(lock), so two callers don't drop each other's
 * additions. The plain setters skip the lock. The active user is stored only as a UUID and is
 * looked up in the stored list on every read. Logs leave in two steps: getLogs records which ids a
 * batch holds, and deleteLogs later removes just those ids.
 */
package io.weldaria.terminalsdk.data.local

import android.content.Context
import android.content.SharedPreferences
import io.weldaria.terminalsdk.data.dto.Auth
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.LogRecord
import io.weldaria.terminalsdk.data.dto.LoginUser
import io.weldaria.terminalsdk.data.dto.ReaderAuth
import io.weldaria.terminalsdk.data.dto.TrackerLogs
import io.weldaria.terminalsdk.data.dto.VasMerchant
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The SDK's stored state, in one private SharedPreferences file: the logged-in users and their
 * POS tokens (one of them active), each terminal's transaction and reader tokens and VAS merchant,
 * the last known location, country and environment, and the trace logs not yet uploaded.
 */
class TerminalSharedPreferences(context: Context) {

    /** A stored user with the POS tokens of its log-in. */
    @Serializable
    data class UserData(val user: LoginUser, val auth: Auth)

    /**
     * Taken from the application context, so this instance does not keep the passed Context alive.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored JSON with fields the classes no longer have still decode.
     * Other decode failures are turned into null or an empty list by the runCatching calls.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Guards the read-modify-write sequences. JVM monitors are reentrant, so saveUser can call
     * getUserList inside its own lock.
     */
    private val lock = Any()

    /**
     * Setters use apply, so the write reaches disk in the background while reads in this process
     * see it at once. Setting null removes the key.
     */
    var countryCode: String?
        get() = prefs.getString(KEY_COUNTRY, null)
        set(value) = prefs.edit().putString(KEY_COUNTRY, value).apply()

    var environment: String?
        get() = prefs.getString(KEY_ENVIRONMENT, null)
        set(value) = prefs.edit().putString(KEY_ENVIRONMENT, value).apply()

    /**
     * SharedPreferences has no Double, so the value is stored as its raw bits. Unset reads the
     * bits of 0.0 and gives 0.0, and a value such as 24.7 round-trips exactly.
     */
    var lat: Double
        get() = Double.fromBits(prefs.getLong(KEY_LAT, 0.0.toBits()))
        set(value) = prefs.edit().putLong(KEY_LAT, value.toBits()).apply()

    var long: Double
        get() = Double.fromBits(prefs.getLong(KEY_LONG, 0.0.toBits()))
        set(value) = prefs.edit().putLong(KEY_LONG, value.toBits()).apply()

    /** The last saved location, or 0,0 when none was saved. */
    fun getLocationOrDefault(): Location = Location(long, lat)

    /**
     * The JvmName keeps this getter from clashing on the JVM with the function
     * getLocationOrDefault.
     */
    @get:JvmName("locationOrDefault")
    val locationOrDefault: Location
        get() = getLocationOrDefault()

    // Users

    fun getUserList(): List<UserData> = synchronized(lock) {
        // An unreadable string gives an empty list, just like a missing key. The next save then
        // overwrites the stored users.
        prefs.getString(KEY_USERS, null)
            ?.let { runCatching { json.decodeFromString(ListSerializer(UserData.serializer()), it) }.getOrNull() }
            ?: emptyList()
    }

    /** Stores (or replaces) a user with its POS tokens and makes it the active user. */
    fun saveUser(user: LoginUser, auth: Auth) = synchronized(lock) {
        // Filtering first means a UUID is never stored twice, and a replaced user moves to the
        // end: saving A' over [A, B] gives [B, A'].
        val users = getUserList().filterNot { it.user.userUUID == user.userUUID } + UserData(user, auth)
        saveUsers(users)
        setActiveUserUUID(user.userUUID)
    }

    /**
     * Passing null removes the key, after which activeUser returns null.
     */
    fun setActiveUserUUID(uuid: String?) {
        prefs.edit().putString(KEY_ACTIVE_USER, uuid).apply()
    }

    /**
     * Null when no UUID is stored or the UUID is not in the decoded list.
     */
    private fun activeUser(): UserData? {
        val uuid = prefs.getString(KEY_ACTIVE_USER, null) ?: return null
        return getUserList().find { it.user.userUUID == uuid }
    }

    val activeUserName: String? get() = activeUser()?.user?.name
    val activeUserEmail: String? get() = activeUser()?.user?.email
    val activeUserMobile: String? get() = activeUser()?.user?.mobile

    /**
     * An empty string, not null, when no user is active. RefreshPosTokenUseCase tests the refresh
     * token with isBlank.
     */
    fun getPosAccessToken(): String = activeUser()?.auth?.access_token.orEmpty()

    fun getPosRefreshToken(): String = activeUser()?.auth?.refresh_token.orEmpty()

    /** Replaces the active user's POS tokens; nothing is stored when no user is active. */
    fun savePosCredentials(auth: Auth) = synchronized(lock) {
        // The active user is resolved inside the lock, so it matches the list that is rewritten.
        val active = activeUser() ?: return@synchronized
        // Keeps the list order and replaces only the auth of the matching user.
        saveUsers(getUserList().map { if (it.user.userUUID == active.user.userUUID) it.copy(auth = auth) else it })
    }

    /**
     * Callers hold the lock, so this write belongs to their read-modify-write.
     */
    private fun saveUsers(users: List<UserData>) {
        prefs.edit().putString(KEY_USERS, json.encodeToString(ListSerializer(UserData.serializer()), users)).apply()
    }

    // Terminals

    fun getTransactionAccessToken(tid: String): String = prefs.getString("$KEY_ACCESS$tid", null).orEmpty()

    /**
     * Read from the key KEY_REFRESH + tid, and empty when missing.
     */
    fun getTransactionRefreshToken(tid: String): String = prefs.getString("$KEY_REFRESH$tid", null).orEmpty()

    /**
     * Both tokens go in one editor, so one apply writes them together.
     */
    fun saveTerminalCredentials(auth: Auth, tid: String) {
        prefs.edit()
            .putString("$KEY_ACCESS$tid", auth.access_token)
            .putString("$KEY_REFRESH$tid", auth.refresh_token)
            .apply()
    }

    /**
     * Unlike the transaction tokens, a missing reader token stays null.
     */
    fun getReaderToken(tid: String): String? = prefs.getString("$KEY_READER$tid", null)

    fun saveReaderToken(readerAuth: ReaderAuth, tid: String) {
        prefs.edit().putString("$KEY_READER$tid", readerAuth.reader.token).apply()
    }

    /**
     * Unreadable JSON gives null, the same as no entry.
     */
    fun getVasMerchant(tid: String): VasMerchant? =
        prefs.getString("$KEY_VAS$tid", null)?.let { runCatching { json.decodeFromString(VasMerchant.serializer(), it) }.getOrNull() }

    fun saveVasMerchant(tid: String, vasMerchant: VasMerchant?) {
        val edit = prefs.edit()
        // A null merchant clears the stored entry.
        if (vasMerchant == null) edit.remove("$KEY_VAS$tid")
        else edit.putString("$KEY_VAS$tid", json.encodeToString(VasMerchant.serializer(), vasMerchant))
        edit.apply()
    }

    // Trace logs

    fun addLog(record: LogRecord) = synchronized(lock) {
        // Each add decodes and re-encodes the whole stored list.
        saveLogs(storedLogs() + record)
    }

    /** The stored logs as one upload batch, or null when there are none. */
    fun getLogs(): TrackerLogs? = synchronized(lock) {
        val logs = storedLogs()
        if (logs.isEmpty()) return@synchronized null
        val batchId = UUID.randomUUID().toString()
        // Records the batch's ids under KEY_BATCH + batchId. Logs with ids a and b store "a,b".
        // Calling again before deleteLogs creates a second batch record that holds the same ids.
        prefs.edit().putString("$KEY_BATCH$batchId", logs.joinToString(",") { it.id }).apply()
        TrackerLogs(batchId, logs)
    }

    /** Drops the logs of an uploaded batch; logs added since stay stored. */
    fun deleteLogs(batchId: String) = synchronized(lock) {
        // An unknown or already deleted batch id leaves the logs unchanged.
        val ids = prefs.getString("$KEY_BATCH$batchId", null)?.split(",")?.toSet() ?: return@synchronized
        // Logs added after getLogs have ids outside the set, so they stay.
        saveLogs(storedLogs().filterNot { it.id in ids })
        prefs.edit().remove("$KEY_BATCH$batchId").apply()
    }

    /**
     * An unreadable list counts as empty, and the next addLog overwrites it.
     */
    private fun storedLogs(): List<LogRecord> =
        prefs.getString(KEY_LOGS, null)
            ?.let { runCatching { json.decodeFromString(ListSerializer(LogRecord.serializer()), it) }.getOrNull() }
            ?: emptyList()

    private fun saveLogs(logs: List<LogRecord>) {
        prefs.edit().putString(KEY_LOGS, json.encodeToString(ListSerializer(LogRecord.serializer()), logs)).apply()
    }

    /**
     * The per-terminal prefixes are concatenated with the terminal id to form the full key.
     */
    private companion object {
        const val FILE_NAME = "io.weldaria.terminalsdk.preferences"
        const val KEY_COUNTRY = "country_code"
        const val KEY_ENVIRONMENT = "environment"
        const val KEY_LAT = "lat"
        const val KEY_LONG = "long"
        const val KEY_USERS = "users"
        const val KEY_ACTIVE_USER = "active_user_uuid"
        const val KEY_ACCESS = "transaction_access_token_"
        const val KEY_REFRESH = "transaction_refresh_token_"
        const val KEY_READER = "reader_token_"
        const val KEY_VAS = "vas_merchant_"
        const val KEY_LOGS = "logs"
        const val KEY_BATCH = "log_batch_"
    }
}
