/*
 * Immutable serializable record of one behavior event: behavior and device type codes plus
 * identifier, operation type and operation id. Equality and hashing both use all five fields, so
 * bodies with the same values act as the same key in sets and maps.
 */
package com.renrorel.german.model

import java.io.Serializable

class BehaviorAnalysisBody(
    private val behaviorType: Int,
    private val deviceType: Int,
    private val identifier: String,
    private val operationType: String,
    private val operationId: String
) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is BehaviorAnalysisBody)
            return false

        return behaviorType == other.behaviorType && deviceType == other.deviceType && identifier == other.identifier && operationType == other.operationType && operationId == other.operationId
    }

    override fun hashCode(): Int {
        // Folds each field in with a factor of 31, in the same order as equals, so equal bodies
        // always get equal hashes.
        var result = behaviorType.hashCode()
        result = 31 * result + deviceType.hashCode()
        result = 31 * result + identifier.hashCode()
        result = 31 * result + operationType.hashCode()
        result = 31 * result + operationId.hashCode()
        return result
    }

    override fun toString(): String {
        return "BehaviorAnalysisBody(behaviorType=$behaviorType, deviceType=$deviceType, identifier=$identifier, operationType=$operationType, operationId=$operationId)"
    }
}
