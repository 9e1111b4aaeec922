/*
 * Keeps the login token and user settings in one Preferences DataStore and offers them in two
 * forms: Flows that follow the stored values, and @Volatile cached fields that can be read without
 * suspending. init fills the cached fields from the first stored snapshot, so it should run before
 * any of them are read; until then they hold their declared defaults. Each save method writes one
 * key through edit, and some also update the matching cached field. Bank codes pass through
 * normalizeMarketBank on every read and write path here.
 */
package top.draravik.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import top.draravik.app.util.BankCatalog

class TokenStore(private val context: Context) {

    /**
     * These strings are the keys on disk. Renaming one leaves old values under the old name, so
     * the setting reads as its default.
     */
    internal val KEY_TOKEN = stringPreferencesKey("jwt")
    internal val KEY_THEME = stringPreferencesKey("theme")
    internal val KEY_SHOW_ALERT_LINES = booleanPreferencesKey("show_alert_lines")
    internal val KEY_APP_NOTIFY = booleanPreferencesKey("app_price_notify")
    internal val KEY_APP_UNLOCK = booleanPreferencesKey("app_unlock")
    internal val KEY_PRICE_COLOR = stringPreferencesKey("price_color_mode")
    internal val KEY_DEFAULT_MARKET_BANK = stringPreferencesKey("default_market_bank")
    internal val KEY_MONITOR_ONGOING = booleanPreferencesKey("monitor_ongoing")
    internal val KEY_MONITOR_LIVE_PRICE = booleanPreferencesKey("monitor_live_price")
    internal val KEY_MONITOR_BANK = stringPreferencesKey("monitor_bank")
    internal val KEY_DISMISSED_UPDATE = intPreferencesKey("dismissed_update_code")

    @Volatile
    var currentToken: String? = null
        private set

    @Volatile
    var currentDefaultMarketBank: String = BankCatalog.CODES.first()
        private set

    @Volatile
    var currentAppNotifyEnabled: Boolean = true
        private set

    @Volatile
    var currentMonitorOngoing: Boolean = true
        private set

    @Volatile
    var currentMonitorLivePrice: Boolean = false
        private set

    @Volatile
    var currentMonitorBank: String = BankCatalog.CODES.first()
        private set

    /** Emits null while no token is stored, as currentToken does. */
    val tokenFlow: Flow<String?> = TokenFlow(context.tokenDataStore.data, this)
    /**
     * An absent theme maps to the empty string, so this flow never emits null despite its nullable
     * type.
     */
    val themeFlow: Flow<String?> = context.tokenDataStore.data.map { it[KEY_THEME].orEmpty() }
    val showAlertLinesFlow: Flow<Boolean> =
        context.tokenDataStore.data.map { it[KEY_SHOW_ALERT_LINES] ?: false }
    val appNotifyEnabledFlow: Flow<Boolean> =
        context.tokenDataStore.data.map { it[KEY_APP_NOTIFY] ?: true }

    val appUnlockFlow: Flow<Boolean> =
        context.tokenDataStore.data.map { it[KEY_APP_UNLOCK] ?: false }

    val priceColorModeFlow: Flow<String?> =
        context.tokenDataStore.data.map { it[KEY_PRICE_COLOR].orEmpty() }

    /**
     * DataStore emits the whole Preferences object after any key changes. distinctUntilChanged
     * suppresses those repeats, so saving the theme does not re-emit an unchanged bank.
     */
    val defaultMarketBankFlow: Flow<String> = context.tokenDataStore.data
        .map { normalizeMarketBank(it[KEY_DEFAULT_MARKET_BANK]) }
        .distinctUntilChanged()

    val monitorOngoingFlow: Flow<Boolean> = context.tokenDataStore.data
        .map { it[KEY_MONITOR_ONGOING] ?: true }
        .distinctUntilChanged()

    val monitorLivePriceFlow: Flow<Boolean> = context.tokenDataStore.data
        .map { it[KEY_MONITOR_LIVE_PRICE] ?: false }
        .distinctUntilChanged()

    val monitorBankFlow: Flow<String> = context.tokenDataStore.data
        .map { normalizeMarketBank(it[KEY_MONITOR_BANK]) }
        .distinctUntilChanged()

    val dismissedUpdateCodeFlow: Flow<Int> = context.tokenDataStore.data
        .map { it[KEY_DISMISSED_UPDATE] ?: 0 }
        .distinctUntilChanged()

    /**
     * Reads a single snapshot and does not keep observing. Later changes reach the cached fields
     * only through the save methods that set them.
     */
    suspend fun init() {
        val prefs = context.tokenDataStore.data.first()
        currentToken = prefs[KEY_TOKEN]
        currentDefaultMarketBank = normalizeMarketBank(prefs[KEY_DEFAULT_MARKET_BANK])
        currentAppNotifyEnabled = prefs[KEY_APP_NOTIFY] ?: true
        currentMonitorOngoing = prefs[KEY_MONITOR_ONGOING] ?: true
        currentMonitorLivePrice = prefs[KEY_MONITOR_LIVE_PRICE] ?: false
        currentMonitorBank = normalizeMarketBank(prefs[KEY_MONITOR_BANK])
    }

    suspend fun saveToken(token: String) {
        // currentToken is set only after edit returns, so an exception from the write leaves the
        // cached token unchanged.
        context.tokenDataStore.edit { it[KEY_TOKEN] = token }
        currentToken = token
    }

    suspend fun clearToken() {
        context.tokenDataStore.edit { it.remove(KEY_TOKEN) }
        currentToken = null
    }

    suspend fun saveTheme(theme: String) {
        context.tokenDataStore.edit { it[KEY_THEME] = theme }
    }

    suspend fun saveShowAlertLines(show: Boolean) {
        context.tokenDataStore.edit { it[KEY_SHOW_ALERT_LINES] = show }
    }

    suspend fun saveAppNotifyEnabled(enabled: Boolean) {
        // Unlike saveToken, this sets the cache before the write, so synchronous readers see the
        // new value while the write is still running.
        currentAppNotifyEnabled = enabled
        context.tokenDataStore.edit { it[KEY_APP_NOTIFY] = enabled }
    }

    suspend fun saveMonitorOngoing(enabled: Boolean) {
        currentMonitorOngoing = enabled
        context.tokenDataStore.edit { it[KEY_MONITOR_ONGOING] = enabled }
    }

    suspend fun saveMonitorLivePrice(enabled: Boolean) {
        currentMonitorLivePrice = enabled
        context.tokenDataStore.edit { it[KEY_MONITOR_LIVE_PRICE] = enabled }
    }

    suspend fun saveMonitorBank(code: String) {
        // The cached field and the stored value get the same normalized code. For example, an
        // unknown code becomes the first catalog code in both places.
        val normalized = normalizeMarketBank(code).also { currentMonitorBank = it }
        context.tokenDataStore.edit { it[KEY_MONITOR_BANK] = normalized }
    }

    suspend fun saveDismissedUpdateCode(code: Int) {
        context.tokenDataStore.edit { it[KEY_DISMISSED_UPDATE] = code }
    }

    suspend fun saveAppUnlock(enabled: Boolean) {
        context.tokenDataStore.edit { it[KEY_APP_UNLOCK] = enabled }
    }

    suspend fun savePriceColorMode(mode: String) {
        // Any value other than "green_up" is stored as "red_up", including the empty string and a
        // misspelling.
        val normalized = if (mode == "green_up") "green_up" else "red_up"
        context.tokenDataStore.edit { it[KEY_PRICE_COLOR] = normalized }
    }

    suspend fun saveDefaultMarketBank(code: String) {
        val normalized = normalizeMarketBank(code)
        context.tokenDataStore.edit { it[KEY_DEFAULT_MARKET_BANK] = normalized }
        // This cache is updated after the write, in the same order as saveToken.
        currentDefaultMarketBank = normalized
    }

    // Blank or unknown codes fall back to the first known bank.
    internal fun normalizeMarketBank(code: String?): String {
        // For example, null, "" and "  " all return the first catalog code. The next line treats
        // an unlisted non-blank code the same way.
        if (code.isNullOrBlank()) return BankCatalog.CODES.first()
        return if (code in BankCatalog.CODES) code else BankCatalog.CODES.first()
    }
}

/**
 * A top-level delegate, so every TokenStore in the process shares this single DataStore, which is
 * stored under the name "auth".
 */
internal val Context.tokenDataStore: DataStore<Preferences> by preferencesDataStore("auth")
