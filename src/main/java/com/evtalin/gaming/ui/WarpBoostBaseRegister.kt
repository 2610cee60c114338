/*
 * Suspending wrapper that calls WarpClient.register and returns its WarpProfile unchanged.
 */
package com.evtalin.gaming.ui

import com.evtalin.gaming.data.WarpClient

class WarpBoostBaseRegister { suspend fun run(): WarpClient.WarpProfile = WarpClient.register() }
