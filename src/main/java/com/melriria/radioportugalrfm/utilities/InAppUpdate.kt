/*
 * Asks Google Play for update info when constructed. Based on the update's priority and how many
 * days the installed version has been stale, it starts an immediate or flexible update flow from
 * the given activity. The instance also listens to install state, so once a flexible download
 * finishes it shows a snackbar whose action completes the install. updateType, set by
 * startUpdateFlow, is shared with resumeInterruptedUpdate, which reshows the snackbar or restarts
 * a developer-triggered immediate flow. Because registration happens in init, the owner must
 * forward onActivityResult and call unregisterListener when done.
 */
package com.melriria.radioportugalrfm.utilities

import android.app.Activity
import android.content.Intent
import android.graphics.Color

import com.melriria.radioportugalrfm.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import java.util.Locale

class InAppUpdate(activity: Activity) : InstallStateUpdatedListener {
    /**
     * Request code passed to the update flow and matched in onActivityResult to pick out its
     * result.
     */
    private val requestCode = 500
    private var appUpdateManager: AppUpdateManager
    private var parentActivity: Activity
    // Null until this instance starts a flow, for example in an activity recreated during an update.
    private var updateType: Int? = null
    fun startUpdateFlow(info: AppUpdateInfo, updateType: Int) {
        appUpdateManager.startUpdateFlowForResult(
            info,
            updateType,
            parentActivity,
            requestCode
        )
        // Recorded only after the flow was started, so resumeInterruptedUpdate sees which kind of
        // flow this instance began.
        this.updateType = updateType
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == this.requestCode) {
            if (resultCode != Activity.RESULT_OK) {
                // The message is built but not reported anywhere
                val failureMessage = "Update flow failed! Result code: $resultCode"
            }
        }
    }

    override fun onStateUpdate(state: InstallState) {
        // Only a finished download matters here; other statuses such as downloading or installed
        // are ignored.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar()
        }
    }

    fun showUpdateSnackbar() {
        // LENGTH_INDEFINITE keeps the prompt shown until the action is tapped or the snackbar is
        // dismissed.
        val sb = Snackbar.make(
            parentActivity.findViewById(android.R.id.content),
            parentActivity.resources.getString(R.string.inapp_update_mssgg),
            Snackbar.LENGTH_INDEFINITE
        )
        sb.setAction(
            parentActivity.resources.getString(R.string.inapp_update_action)
                .uppercase(Locale.getDefault())
        ) { appUpdateManager.completeUpdate() }
        sb.setActionTextColor(Color.WHITE)
        sb.show()
    }

    fun unregisterListener() {
        appUpdateManager.unregisterListener(this)
    }

    fun resumeInterruptedUpdate() {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        // With updateType null, as in a fresh instance, both branches can apply: a downloaded
        // update brings back the snackbar, and otherwise a developer-triggered update in progress
        // is resumed as immediate. A FLEXIBLE instance can only reshow the snackbar, and an
        // IMMEDIATE one can only resume the flow.
        appUpdateInfoTask.addOnSuccessListener { info: AppUpdateInfo ->
            if (updateType != AppUpdateType.IMMEDIATE && info.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateSnackbar()
            } else if (updateType != AppUpdateType.FLEXIBLE) {
                if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    startUpdateFlow(info, AppUpdateType.IMMEDIATE)
                }
            }
        }
    }

    init {
        parentActivity = activity
        appUpdateManager = AppUpdateManagerFactory.create(parentActivity)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { info: AppUpdateInfo ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                // Priority 5 asks for an immediate update whenever Play allows it; otherwise
                // nothing is started.
                if (info.updatePriority() == 5) {
                    if (info.isUpdateTypeAllowed(
                            AppUpdateType.IMMEDIATE
                        )
                    ) {
                        startUpdateFlow(
                            info,
                            AppUpdateType.IMMEDIATE
                        )
                    }
                } else if (info.updatePriority() == 4) {
                    val stalenessDays = info.clientVersionStalenessDays()
                    // A null staleness starts no flow. Example with priority 4: 6 stale days gives
                    // immediate, 4 gives flexible and 2 gives none, each only if that type is
                    // allowed.
                    if (stalenessDays != null && stalenessDays >= 5
                        && info.isUpdateTypeAllowed(
                            AppUpdateType.IMMEDIATE
                        )
                    ) {
                        startUpdateFlow(
                            info,
                            AppUpdateType.IMMEDIATE
                        )
                    } else if (stalenessDays != null
                        && stalenessDays >= 3 && info.isUpdateTypeAllowed(
                            AppUpdateType.FLEXIBLE
                        )
                    ) {
                        startUpdateFlow(
                            info,
                            AppUpdateType.FLEXIBLE
                        )
                    }
                } else if (info.updatePriority() == 3) {
                    val stalenessDays = info.clientVersionStalenessDays()
                    // Priority 3 follows the same pattern with 30 days for immediate and 15 for
                    // flexible.
                    if (stalenessDays != null && stalenessDays >= 30
                        && info.isUpdateTypeAllowed(
                            AppUpdateType.IMMEDIATE
                        )
                    ) {
                        startUpdateFlow(
                            info,
                            AppUpdateType.IMMEDIATE
                        )
                    } else if (stalenessDays != null
                        && stalenessDays >= 15 && info.isUpdateTypeAllowed(
                            AppUpdateType.FLEXIBLE
                        )
                    ) {
                        startUpdateFlow(
                            info,
                            AppUpdateType.FLEXIBLE
                        )
                    }
                } else if (info.updatePriority() == 2) {
                    val stalenessDays = info.clientVersionStalenessDays()
                    // Priority 2 needs 90 days for immediate and 30 for flexible.
                    if (stalenessDays != null && stalenessDays >= 90
                        && info.isUpdateTypeAllowed(
                            AppUpdateType.IMMEDIATE
                        )
                    ) {
                        startUpdateFlow(
                            info,
                            AppUpdateType.IMMEDIATE
                        )
                    } else if (stalenessDays != null
                        && stalenessDays >= 30 && info.isUpdateTypeAllowed(
                            AppUpdateType.FLEXIBLE
                        )
                    ) {
                        startUpdateFlow(
                            info,
                            AppUpdateType.FLEXIBLE
                        )
                    }
                } else if (info.updatePriority() == 1) {
                    // Priority 1 starts a flexible flow at once, without checking staleness or
                    // whether flexible is allowed; priority 0 and any other value start nothing.
                    startUpdateFlow(
                        info,
                        AppUpdateType.FLEXIBLE
                    )
                }
            }
        }
        // Install state callbacks arrive from here on and keep this instance, with its activity,
        // referenced until unregisterListener runs.
        appUpdateManager.registerListener(this)
    }
}
