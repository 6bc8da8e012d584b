/*
 * Holds whether monitoring is ready, plus missing requirements and suggested actions.
 */
package com.beldeza.app

data class PermissionAssessment(
    val monitoringReady: Boolean,
    val missingRequired: List<String>,
    val recommendedActions: List<String>
)
