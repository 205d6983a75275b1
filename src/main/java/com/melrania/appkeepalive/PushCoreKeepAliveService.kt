package com.melrania.appkeepalive

import keepalive.KeepAliveService

/**
 * Like MainProcessKeepAliveService, an empty KeepAliveService subclass that differs only by name.
 */
class PushCoreKeepAliveService : KeepAliveService() {
}
