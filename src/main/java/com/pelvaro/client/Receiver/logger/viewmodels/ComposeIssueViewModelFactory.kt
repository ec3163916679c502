/*
 * Returns a ComposeIssueViewModel built on the given LoggerDataSource, whatever class is
 * requested.
 */
package com.pelvaro.client.Receiver.logger.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvaro.client.Receiver.logger.data.LoggerDataSource

class ComposeIssueViewModelFactory(private val dataSource: LoggerDataSource) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is never checked, so every request gets a ComposeIssueViewModel cast to T.
        @Suppress("UNCHECKED_CAST")
        return ComposeIssueViewModel(dataSource) as T
    }
}
