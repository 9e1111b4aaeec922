package top.draravik.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * DataStore allows only one active instance per file, and this delegate holds that instance for
 * "auth".
 */
internal val Context.tokenDataStore: DataStore<Preferences> by preferencesDataStore("auth")
