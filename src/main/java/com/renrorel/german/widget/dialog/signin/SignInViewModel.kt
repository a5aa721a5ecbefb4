/*
 * Keeps a sign-in result in LiveData: requestSignIn pipes the repository call through the shared
 * Rx transformers and posts each emitted model to signInLiveData.
 */
package com.renrorel.german.widget.dialog.signin

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.renrorel.german.model.SignInModel
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.CoterieRepository

import io.reactivex.disposables.Disposable

class SignInViewModel : ViewModel() {

    val signInLiveData = MutableLiveData<SignInModel>()

    /**
     * Disposing the returned Disposable ends the request; errors go to SignInErrorConsumer, so a
     * failure leaves signInLiveData unchanged.
     */
    fun requestSignIn(identifier: String, memberId: String): Disposable {
        return CoterieRepository.signIn(identifier, memberId)
            .compose(RxTransformers.defaultTransformer())
            .compose(
                RxTransformers.handleResponse(
                    identifier
                )
            )
            .subscribe({
                signInLiveData.value = it
            }, SignInErrorConsumer)
    }
}
