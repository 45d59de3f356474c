/*
 * Decides whether on-screen alerts are shown by resolving a scope from two in-memory flags and
 * reading that scope's stored value. Callers push a state with setAlertState, which flips the
 * flags and, for the preference scope, writes through to PreferencesManager. revertAlertState only
 * clears flags, so a lower scope's earlier value becomes active again. All state lives in one
 * lazily created companion instance, and only the preference value is written through to
 * PreferencesManager.
 */
package com.ralrotor.firemarshal.hub

import android.content.Context
import android.support.v4.util.Pair

import com.ralrotor.firemarshal.PreferencesManager

import timber.log.Timber

/**
 * This class manages whether on screen notification alerts are enabled. The state is taken from
 * the active scope: an override wins over a session, and a session wins over the user preference
 * stored in [PreferencesManager].
 */
class AlertsManager private constructor(context: Context) {
    var fpm: PreferencesManager

    /**
     * These two flags alone choose the scope; the two stored values below keep their last setting
     * even while their flag is off.
     */
    private var isOverride: Boolean = false
    private var isSession: Boolean = false
    private var overrideAlertsEnabled: Boolean = false
    private var sessionAlertsEnabled: Boolean = false

    fun getAlertsInfo(): Pair<String, Boolean> {
        val alerts = areAlertsEnabled()
        return Pair(getAlertsScope(), alerts)
    }

    fun areAlertsEnabled(): Boolean {
        var alertEnabled = false
        val currentScope = getAlertsScope()

        when (currentScope) {
            // Read from PreferencesManager on every call rather than cached in this class.
            AlertsManager.PREFERENCE -> alertEnabled = fpm.areAlertsEnabled()
            AlertsManager.OVERRIDE -> alertEnabled = overrideAlertsEnabled
            AlertsManager.SESSION -> alertEnabled = sessionAlertsEnabled
        }

        Timber.d("ALERTS - current scope $currentScope with alerts $alertEnabled")
        return alertEnabled
    }

    @AlertScope
    private fun getAlertsScope(): String {
        @AlertsManager.AlertScope
        val alertScope: String
        if (isOverride) {
            alertScope = AlertsManager.OVERRIDE
        } else if (isSession) {
            alertScope = AlertsManager.SESSION
        } else {
            alertScope = AlertsManager.PREFERENCE
        }
        Timber.d("ALERTS - current scope $alertScope")
        return alertScope
    }

    /**
     * Setting OVERRIDE leaves isSession as it was, so a session set earlier becomes active again
     * once the override is reverted.
     */
    fun setAlertState(alertsEnabled: Boolean, @AlertsManager.AlertScope scope: String) {
        when (scope) {
            AlertsManager.PREFERENCE -> {
                this.isOverride = false
                this.isSession = false
                fpm.setAlertsEnabled(alertsEnabled)
            }

            AlertsManager.SESSION -> {
                this.isSession = true
                this.isOverride = false
                sessionAlertsEnabled = alertsEnabled
            }

            AlertsManager.OVERRIDE -> {
                this.isOverride = true
                overrideAlertsEnabled = alertsEnabled
            }
        }
        Timber.d("ALERTS - setting $scope state to $alertsEnabled")
    }

    /**
     * Example: setAlertState(false, SESSION), then setAlertState(true, OVERRIDE) makes
     * areAlertsEnabled return true; revertAlertState(SESSION) clears the override, and it returns
     * false again.
     */
    fun revertAlertState(@AlertsManager.AlertScope scope: String) {
        val currentScope = getAlertsScope()
        when (scope) {
            PREFERENCE -> {
                this.isOverride = false
                this.isSession = false
            }
            // If no session was ever set, isSession stays false and the preference value takes
            // over.
            SESSION -> this.isOverride = false
            else -> {
                // do nothing
            }
        }
        Timber.d("ALERTS - current scope is $currentScope. Reverting scope to $scope")
    }

    @Retention(AnnotationRetention.RUNTIME)
    annotation class AlertScope


    companion object {

        const val PREFERENCE = "preference"
        const val OVERRIDE = "override"
        const val SESSION = "session"

        private var alertsManager: AlertsManager? = null

        /**
         * The context is used only on the first call; later calls return the existing instance and
         * ignore their argument.
         */
        fun getInstance(context: Context): AlertsManager {
            if (alertsManager == null) {
                alertsManager = AlertsManager(context)
            }
            return alertsManager!!
        }
    }


    init {
        this.fpm = PreferencesManager.getInstance(context)
    }

}
