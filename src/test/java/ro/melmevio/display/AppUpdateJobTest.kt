/*
 * Checks that the app starts the Play immediate-update flow whenever an update is available, both
 * at launch and again on resume, and never starts it when none is available. The fake manager is
 * put on the activity between buildActivity and setup, so the activity's creation already uses it.
 * Its flows counter records each startUpdateFlowForResult call the app makes.
 */
package ro.melmevio.display

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric

class AppUpdateJobTest : TvTest() {
    /** The store's testing fake, counting the update flows the app starts. */
    private val store = object : FakeAppUpdateManager(app) {
        // Incremented after the fake's own handling, so it counts every flow the app launched,
        // repeats included.
        var flows = 0
        override fun startUpdateFlowForResult(info: AppUpdateInfo, launcher: ActivityResultLauncher<IntentSenderRequest>, options: AppUpdateOptions) =
            super.startUpdateFlowForResult(info, launcher, options).also { flows++ }
    }

    /** Starts the app with the fake in place of the store's update manager. */
    private fun startWithStore() {
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN))
        // Must come before setup(), which drives the activity through create, start and resume.
        activity.appUpdateManager = store
        controller.setup()
    }

    @Test
    fun anAvailableUpdateStartsTheImmediateFlowAtStartAndResume() {
        // Makes the fake report an available update with version code 2.
        store.setUpdateAvailable(2)
        startWithStore()
        await("the immediate update flow") { store.isImmediateFlowVisible && store.typeForUpdateInProgress == AppUpdateType.IMMEDIATE }
        store.userAcceptsUpdate()
        store.downloadStarts()
        controller.pause().resume() // back in the app while the update is under way
        // The first flow came at start, so a count of 2 shows that resuming starts the flow again
        // while the download is under way.
        await("the flow started again") { store.flows == 2 }
    }

    @Test
    fun withNoUpdateNothingStarts() {
        startWithStore()
        // Waiting for pairing gives the started app time to run its start-up work before the
        // counts are read.
        pairingCode()
        controller.pause().resume()
        assertEquals(0, store.flows)
        assertFalse(store.isImmediateFlowVisible)
    }
}
