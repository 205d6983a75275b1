package com.melrania.appkeepalive

import keepalive.KeepAliveService

/**
 * Adds nothing to KeepAliveService; all behaviour comes from the parent class.
 */
class MainProcessKeepAliveService : KeepAliveService() {
}
