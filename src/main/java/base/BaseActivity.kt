/*
 * Gives callers the activity's back-press dispatcher through a plain getter.
 */
package base

import androidx.activity.OnBackPressedDispatcher
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {

    fun getBackDispatcher(): OnBackPressedDispatcher {
        return onBackPressedDispatcher
    }
}
