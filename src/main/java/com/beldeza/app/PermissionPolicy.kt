package com.beldeza.app

object PermissionPolicy {
    /**
     * Monitoring needs usage access and the accessibility service, the same two GuardController
     * demands; notifications, battery and Xiaomi autostart are only recommended.
     */
    fun assess(snapshot: PermissionSnapshot): PermissionAssessment {
        val missing = buildList {
            if (!snapshot.usageAccess) add("使用情况访问")
            if (!snapshot.accessibility) add("童护辅助服务")
        }
        val recommended = buildList {
            if (!snapshot.notifications) add("开启通知提醒")
            if (!snapshot.batteryUnrestricted) add("允许后台运行（忽略电池优化）")
            // Autostart can't be read back on Xiaomi devices, so it stays on the list there.
            if (snapshot.xiaomiFamily) add("小米自启动和后台弹出界面")
        }
        return PermissionAssessment(missing.isEmpty(), missing, recommended)
    }
}
