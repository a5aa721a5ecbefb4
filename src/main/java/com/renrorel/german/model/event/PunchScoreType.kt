/*
 * Two kinds, ADD and UPDATE, carried by RemarkPunchEvent.
 */
package com.renrorel.german.model.event

enum class PunchScoreType {
    ADD,
    UPDATE
}
