/*
 * Turns view events into RxJava Observables: a click stream throttled against repeat taps, a text
 * stream fed by edits and by the search IME action, a sampled search stream delivered on the main
 * thread, and a login gate. Each event source keeps only the emitter of the latest subscription in
 * a local variable, so events before subscribing are dropped.
 */
package com.renrorel.german.extension

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.renrorel.german.utils.hideSoft as hideSoftInputFromView
import com.renrorel.german.utils.hasLogin as isLoggedIn
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

fun View.notDoubleClick(intervalMillis: Long = 600): Observable<View> {
    var emitter: ObservableEmitter<View>? = null
    val observable = Observable.create<View> {
        emitter = it
    }

    // This replaces any click listener set earlier on the view.
    setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            emitter?.onNext(this@notDoubleClick)
        }
    })
    // throttleFirst passes the first click of each window: with 600 ms, taps at 0, 300 and 700 ms
    // emit at 0 and 700.
    return observable.throttleFirst(intervalMillis, TimeUnit.MILLISECONDS)
}

fun EditText.getTextChangedObservable(): Observable<String> {

    var emitter: ObservableEmitter<String>? = null
    val observable = Observable.create<String> {
        emitter = it
    }

    val watcher = object : TextWatcher{
        override fun afterTextChanged(s: Editable?) {

         s?.let {
             emitter?.onNext(it.toString())
         }

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

    }

    val listener = object :TextView.OnEditorActionListener{

        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            // Only the search action is consumed: it hides the keyboard, drops focus and emits the
            // current text; other actions return false and get default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH){
                v?.let {
                    it.hideSoftInputFromView()
                }
                clearFocus()
                emitter?.onNext(text.toString())
                return true
            }
            return false
        }
    }

    addTextChangedListener(watcher)
    setOnEditorActionListener(listener)
    // The listeners are attached at once but removed only when the stream terminates or is
    // disposed.
    return observable.doFinally {
        removeTextChangedListener(watcher)
        setOnEditorActionListener(null)
    }
}

fun EditText.searchTextWatcher(): Observable<String>{
    // sample emits the newest text in each 400 ms window, so typing a, ab and abc within one
    // window emits only abc; sample runs on a timer thread, so observeOn brings results back to
    // the main thread.
    return getTextChangedObservable()
            .sample(400, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
}

fun <T> Observable<T>.ifLogin(): Observable<T>{
 // Login is checked once, when ifLogin is called, not at subscription; when logged out the result
 // is an empty stream that completes at once.
 return if (isLoggedIn()){
     this
 }else{
     Observable.empty()
 }
}
