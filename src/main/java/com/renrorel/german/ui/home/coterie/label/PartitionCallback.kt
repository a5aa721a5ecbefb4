/*
 * Declares a one-method callback that receives a nullable Partition.
 */
package com.renrorel.german.ui.home.coterie.label

import com.renrorel.german.model.Partition

interface PartitionCallback {
    fun onPartition(partition: Partition?)
}
