/*
 * Keeps the changelog fetch result as observable Compose state. It starts as Loading, and the
 * result the repository returns replaces it once the launched coroutine finishes.
 */
package top.draravik.app.ui.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import top.draravik.app.data.model.ApiResult
import top.draravik.app.data.model.ChangelogEntry
import top.draravik.app.data.repo.AppUpdateRepo

class ChangelogViewModel(private val repo: AppUpdateRepo) : ViewModel() {
    var state by mutableStateOf<ApiResult<List<ChangelogEntry>>>(ApiResult.Loading)
        private set
    fun load() {
        // Reset first so that a repeated load shows Loading again instead of the previous result.
        state = ApiResult.Loading
        viewModelScope.launch { state = repo.fetchChangelog() }
    }
}
