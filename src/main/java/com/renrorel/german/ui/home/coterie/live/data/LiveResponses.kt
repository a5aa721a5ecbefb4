package com.renrorel.german.ui.home.coterie.live.data

import com.renrorel.german.network.handleResponse
import io.reactivex.ObservableTransformer
import retrofit2.Response

/**
 * [handleResponse] for the live requests, whose LiveApi types are written as `Response<X?>?`:
 * the same unwrapping and error handling, emitting the body as X.
 */
internal fun <T> handleNullableResponse(
    filter: String? = null,
    apiReport: Boolean = false,
    showToast: Boolean = true
): ObservableTransformer<Response<out T?>?, T> = ObservableTransformer { upstream ->
    @Suppress("UNCHECKED_CAST")
    upstream.map { it as Response<T> }.compose(handleResponse<T>(filter, apiReport, showToast))
}
