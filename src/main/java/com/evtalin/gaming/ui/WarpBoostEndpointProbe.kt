/*
 * Suspending wrapper that calls WarpClient.probeEndpoints and returns its EndpointRtt list
 * unchanged.
 */
package com.evtalin.gaming.ui

import com.evtalin.gaming.data.WarpClient

class WarpBoostEndpointProbe { suspend fun run(): List<WarpClient.EndpointRtt> = WarpClient.probeEndpoints() }
