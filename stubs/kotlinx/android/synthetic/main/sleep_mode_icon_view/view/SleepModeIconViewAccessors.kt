// Stands in for the Kotlin Android Extensions' generated accessors (kotlinx.android.synthetic) of
// the layout sleep_mode_icon_view: one property per id used, found with findViewById.
package kotlinx.android.synthetic.main.sleep_mode_icon_view.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.obvizo.ctfbearapp.R

val View.sleep_mode_icon_image: ImageView
    get() = findViewById(R.id.sleep_mode_icon_image)

val View.sleep_mode_icon_description: TextView
    get() = findViewById(R.id.sleep_mode_icon_description)
