package mx.com.belvera.app

import com.google.firebase.FirebaseApp

/**
 * Robolectric starts this in place of CotoApplication (its "Test" + name convention). Every test gets a new
 * application in the same process, so the previous test's default Firebase app is cleared first.
 */
class TestCotoApplication : CotoApplication() {
    override fun onCreate() {
        FirebaseApp.clearInstancesForTest()
        // IdiomaCoto installs its screen translation once per process: each test's application gets its own.
        IdiomaCoto::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
        super.onCreate()
    }
}
