// Stands in for the Kotlin Android Extensions accessors of layout transversal_player_view
// (kotlinx.android.synthetic, not usable with this build): one View property per id the code uses.
package kotlinx.android.synthetic.main.transversal_player_view.view

import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageButton
import com.obvizo.ctfbearapp.R
import com.obvizo.recyclerindicator.GBRecyclerView
import com.obvizo.v2.core.common.views.GBImageView

val View.player_view_container: RelativeLayout get() = findViewById(R.id.player_view_container)
val View.iv_transversal_cover: GBImageView get() = findViewById(R.id.iv_transversal_cover)
val View.view_sound_title_recycler_view: GBRecyclerView get() = findViewById(R.id.view_sound_title_recycler_view)
val View.player_progress_container: FrameLayout get() = findViewById(R.id.player_progress_container)
val View.player_progress_bar: ProgressBar get() = findViewById(R.id.player_progress_bar)
val View.transversal_loading_bar: ProgressBar get() = findViewById(R.id.transversal_loading_bar)
val View.transversal_play_button_container: FrameLayout get() = findViewById(R.id.transversal_play_button_container)
val View.transversal_pause_button_container: FrameLayout get() = findViewById(R.id.transversal_pause_button_container)
val View.transversal_close_button_container: FrameLayout get() = findViewById(R.id.transversal_close_button_container)
val View.transversal_play_button: AppCompatImageButton get() = findViewById(R.id.transversal_play_button)
val View.transversal_pause_button: AppCompatImageButton get() = findViewById(R.id.transversal_pause_button)
val View.transversal_close_button: AppCompatImageButton get() = findViewById(R.id.transversal_close_button)
