/*
 * Lists four tabs: dashboard, tools, pro and settings, in declaration order.
 */
package com.evtalin.gaming.ui

enum class Tab { DASHBOARD, TOOLS, PRO, SETTINGS }
