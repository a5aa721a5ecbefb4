/*
 * Serves as the Kodein singleton factory for the "identifier" binding: it reads the current
 * coterie's identifier from the owning activity's view model.
 */
package com.renrorel.german.ui.editor

import org.kodein.di.bindings.NoArgSimpleBindingKodein

/**
 * 返回当前圈子的标识符，缺失时返回空字符串。
 */
internal class CurrentIdentifierProvider(
    private val configurator: KodeinConfigurator
) : (NoArgSimpleBindingKodein<Any?>) -> String {
    override fun invoke(receiver: NoArgSimpleBindingKodein<Any?>): String = currentIdentifier(receiver)

    private fun currentIdentifier(@Suppress("UNUSED_PARAMETER") context: NoArgSimpleBindingKodein<Any?>): String {
        // The Kodein receiver is not used. A null coterie LiveData, value or identifier falls
        // through the safe calls to orEmpty.
        return configurator.activity
            .viewModel()
            .getCoterieLiveData()
            ?.value
            ?.identifier
            .orEmpty()
    }
}
