package com.pelvaro.workspace.helper

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable

/** Runs store discovery for a screen: the result, or the error, arrives on the main thread. */
class DiscoveryViewModel(
    private val discoveryRepository: IDiscoveryRepository,
    private val scheduler: Scheduler,
    private val mainThread: Scheduler
) : ViewModel() {
    val result = MutableLiveData<DiscoveryDocumentResult>()
    val error = MutableLiveData<Throwable>()
    private val disposables = CompositeDisposable()

    fun discover(url: String) {
        disposables.add(
            discoveryRepository.getUrl(DiscoveryDocumentParams(url, fetchAccount = true))
                .subscribeOn(scheduler)
                .observeOn(mainThread)
                .subscribe({ result.value = it }, { error.value = it })
        )
    }

    override fun onCleared() {
        disposables.clear()
    }
}
