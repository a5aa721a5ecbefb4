/*
 * Discards next values from requests where only completion matters.
 */
package com.renrorel.german.ui.home.coterie.area.list

import io.reactivex.functions.Consumer

object VoidConsumer : Consumer<Void?> {

    override fun accept(ignore: Void?) {

    }

}
