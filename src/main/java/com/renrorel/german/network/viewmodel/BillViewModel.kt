/*
 * Fetches a page of bills or a single bill through WalletRepository and forwards each result to a
 * callback supplied by the caller. Nested Consumer classes adapt those Kotlin lambdas to RxJava's
 * subscribe, and separate objects receive the errors. Each subscription's Disposable is passed to
 * RxTransformers.bindToViewModel together with this view model.
 */
package com.renrorel.german.network.viewmodel

import com.renrorel.german.api.request.MyBillListResponse
import com.renrorel.german.model.po.Bill
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.repository.WalletRepository
import io.reactivex.functions.Consumer

class BillViewModel : RxViewModel() {
    private val repo = WalletRepository()

    fun loadBillList(page: Int, success: (MyBillListResponse) -> Unit, complete: () -> Unit) {
        // doFinally runs complete after success, after an error, or on disposal, so the caller's
        // cleanup runs however the list request ends.
        val disposable = repo.getBillList(page)
            .doFinally(CompleteAction(complete))
            .subscribe(BillListConsumer(success), BillListErrorHandler)

        RxTransformers.bindToViewModel(disposable, this)
    }

    fun loadBillDetail(id: String, success: (Bill) -> Unit) {
        // Unlike the list load, no completion callback is attached here, so the caller hears back
        // only on success.
        val decedent = repo.getBill(id)
            .subscribe(BillDetailConsumer(success), BillDetailErrorHandler)
        RxTransformers.bindToViewModel(decedent, this)
    }

    private class BillListConsumer(private val success: (MyBillListResponse) -> Unit) : Consumer<MyBillListResponse> {
        override fun accept(t: MyBillListResponse) {
            handleResponse(t)
        }

        private fun handleResponse(it: MyBillListResponse) {
            success.invoke(it)
        }
    }

    private class BillDetailConsumer(private val success: (Bill) -> Unit) : Consumer<Bill> {
        override fun accept(t: Bill) {
            handleBill(t)
        }

        private fun handleBill(it: Bill) {
            success.invoke(it)
        }
    }

    private object BillListErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(e: Throwable) {
        }
    }

    private object BillDetailErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(e: Throwable) {
        }
    }
}
