/*
 * Device admin receiver with no overrides; every callback keeps DeviceAdminReceiver defaults.
 */
package com.beldeza.app

import android.app.admin.DeviceAdminReceiver

class BeldeZaAdminReceiver : DeviceAdminReceiver()
