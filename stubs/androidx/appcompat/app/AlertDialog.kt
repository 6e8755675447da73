// Stand-in for androidx.appcompat's AlertDialog, which the registries here do not serve: its Builder
// hands on to the framework's android.app.AlertDialog.Builder, with only the members the app calls.
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface
import android.view.View

class AlertDialog private constructor() {

    class Builder(context: Context) {
        private val builder = android.app.AlertDialog.Builder(context)

        fun setTitle(title: CharSequence?) = apply { builder.setTitle(title) }

        fun setMessage(message: CharSequence?) = apply { builder.setMessage(message) }

        fun setView(view: View?) = apply { builder.setView(view) }

        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
            apply { builder.setPositiveButton(text, listener) }

        fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
            apply { builder.setNegativeButton(text, listener) }

        fun show(): android.app.AlertDialog = builder.show()
    }
}
