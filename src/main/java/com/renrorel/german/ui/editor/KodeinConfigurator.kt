/*
 * Kodein module body for NewEditorActivity. It binds a String tagged "identifier" as a singleton,
 * produced by CurrentIdentifierProvider, which reads through this configurator's activity.
 */
package com.renrorel.german.ui.editor

import org.kodein.di.Kodein
import org.kodein.di.TT
import org.kodein.di.bindings.Singleton

/**
 * NewEditorActivity 的 Kodein 配置。
 */
internal class KodeinConfigurator(val activity: NewEditorActivity) : (Kodein.MainBuilder) -> Unit {
    override fun invoke(kodein: Kodein.MainBuilder) {
        // 以 "identifier" 为标签，将当前圈子的标识符绑定为单例
        activity.configureIdentifierBinding(kodein)
    }

    private fun NewEditorActivity.configureIdentifierBinding(kodein: Kodein.MainBuilder) {
        // Singleton creates the value once, on first retrieval. Coterie changes after that are not
        // reflected, and the provider receives this configurator to reach the activity.
        kodein.Bind(
            TT(IdentifierTypeToken()),
            tag = "identifier",
            overrides = null
        ) with Singleton(
            kodein.scope,
            kodein.contextType,
            TT(ValueTypeToken()),
            null,
            true,
            CurrentIdentifierProvider(this@KodeinConfigurator)
        )
    }
}
