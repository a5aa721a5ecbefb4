/*
 * Declares an empty interface with no members.
 */
package com.zalvolio.wang.space.indicator.lib

interface Indicator {
}
