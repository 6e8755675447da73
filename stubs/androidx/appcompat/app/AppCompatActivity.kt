// Stand-in for androidx.appcompat's AppCompatActivity, which the registries here do not serve:
// it hands everything on to the framework's android.app.Activity.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
