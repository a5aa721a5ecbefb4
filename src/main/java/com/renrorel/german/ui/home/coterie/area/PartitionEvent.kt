/*
 * Pairs a partition with the current member's role, which may be null.
 */
package com.renrorel.german.ui.home.coterie.area

import com.renrorel.german.model.Partition
import com.renrorel.german.model.UserRole

data class PartitionEvent(val partition: Partition, val current_member_role: UserRole?)
