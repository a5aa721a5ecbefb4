/*
 * Selects which pair of lifecycle events EventObserver ties EventBus registration to, or none at
 * all.
 */
package com.renrorel.german.common.event

enum class Register {
    CD, SS, NONE
}
