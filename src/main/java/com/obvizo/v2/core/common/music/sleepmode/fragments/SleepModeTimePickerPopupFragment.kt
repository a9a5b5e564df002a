/*
 * Shows a full-screen dialog where the user picks a sleep-mode duration in hours and minutes, then
 * starts the sleep timer and makes sure the section's live playlist is playing. newInstance stores
 * the section and playlist ids in the fragment arguments, and onCreate reads them back into
 * fields. onViewCreated styles the popup from per-section settings and wires the buttons.
 * onCreateDialog and onStart make the window title-less, transparent and full-screen. Tapping
 * start converts the picked time to milliseconds, hands it to the sleep-mode dispatcher, starts
 * playback and closes the dialog.
 */
package com.obvizo.v2.core.common.music.sleepmode.fragments

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.obvizo.gbuikit.components.pickers.GBUITimePicker
import com.obvizo.gbuikit.components.pickers.GBUITimePicker.GBUITime
import com.obvizo.gbuikit.components.pickers.GBUITimePicker.GBUITime.Companion.newFromHours
import com.obvizo.gbuikit.components.pickers.GBUITimePicker.GBUITime.Companion.newFromMinutes
import com.obvizo.gbuikit.styles.GBUIColor
import com.obvizo.gbuikit.styles.GBUIFont
import com.obvizo.v2.R
import com.obvizo.v2.core.common.music.GBSoundPlayerManager
import com.obvizo.v2.core.common.music.sleepmode.store.SleepModeStoreDispatcher
import com.obvizo.v2.core.common.utils.ui.UiUtils
import com.obvizo.v2.core.common.views.GBTextView
import com.obvizo.v2.core.common.views.buttons.GBButtonGlobalStyleHelper
import com.obvizo.v2.core.common.views.buttons.GBButtonIcon
import com.obvizo.v2.core.data.languages.Languages
import com.obvizo.v2.data.Settings

class SleepModeTimePickerPopupFragment : DialogFragment() {

    /**
     * Both ids stay null when the fragment has no arguments, but playPlaylist force-unwraps
     * mSectionId, so starting the timer needs a section id.
     */
    private var mSectionId: String? = null
    private var mPlaylistId : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity != null && arguments != null) {
            mSectionId = requireArguments().getString(SECTION_ID)
            mPlaylistId = requireArguments().getString(PLAYLIST_ID)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated without a parent, so its root layout params are not applied; the
        // window size is set in onStart instead.
        return inflater.inflate(LAYOUT_ID, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tapping the layer around the popup closes it without starting a timer.
        view.findViewById<View>(R.id.dismiss_layer).setOnClickListener { dismiss() }
        var foregroundColor = Settings.getGbsettingsSectionsListbackgroundcolorWithdefaultcolor(mSectionId, Settings.getGbsettingsBackgroundcolor())
        // A stored colour of 0 (fully transparent) is replaced by white so the popup always has an
        // opaque background.
        foregroundColor = if (foregroundColor == 0) Color.WHITE else foregroundColor
        view.findViewById<LinearLayout>(R.id.time_picker_popup).setBackgroundColor(foregroundColor)
        view.findViewById<GBTextView>(R.id.tv_time_picker_info).setGBSettingsFont(Settings.getGbsettingsSectionsTextfont(mSectionId))
        view.findViewById<GBTextView>(R.id.tv_time_picker_info).text = Languages.getLivePlusSleepModeTurnOff()

        val startTimerButton = view.findViewById<GBButtonIcon?>(R.id.btn_start_timer)
        val startTimerButtonStyleHelper = GBButtonGlobalStyleHelper.startHelperButton(startTimerButton)
        startTimerButtonStyleHelper.styleButtonWithLevel(1, Settings.getGbsettingsSleepModeSaveButton())
        view.findViewById<GBButtonIcon>(R.id.btn_start_timer).text = Languages.getLivePlusSleepModeStartSleepMode()
        view.findViewById<GBButtonIcon>(R.id.btn_start_timer).setOnClickListener { handleSelectedTime() }

        view.findViewById<GBUITimePicker>(R.id.sleep_mode_time_picker).enableSeconds(false)//this will hide the seconds picker and separator
        // The default setting is read as minutes, so a stored 90 would show as 1 hour 30 minutes.
        view.findViewById<GBUITimePicker>(R.id.sleep_mode_time_picker).setCurrentTime(newFromMinutes(Settings.getGbsettingsSleepModeDefaultValue()))

        val pickerTextSize = resources.getDimensionPixelOffset(com.obvizo.ctfbearapp.R.dimen.live_player_sleep_mode_popup_picker_text_size).toFloat()

        view.findViewById<GBUITimePicker>(R.id.sleep_mode_time_picker).setPickersFont(GBUIFont(null, GBUIColor(Settings.getGbsettingsSectionsPlayertintcolor(mSectionId)), pickerTextSize))
        view.findViewById<GBUITimePicker>(R.id.sleep_mode_time_picker).setSeparatorsFont(GBUIFont(null, GBUIColor(Settings.getGbsettingsSectionsPlayertintcolor(mSectionId)), pickerTextSize))
        view.findViewById<GBUITimePicker>(R.id.sleep_mode_time_picker).setLabelsFont(GBUIFont(null, GBUIColor(Settings.getGbsettingsSectionsPlayertintcolor(mSectionId)), 15f))
        // The selection highlight uses the player tint colour at 18% opacity.
        view.findViewById<GBUITimePicker>(R.id.sleep_mode_time_picker).setHighlightColor(GBUIColor(UiUtils.addOpacity(Settings.getGbsettingsSectionsPlayertintcolor(mSectionId), 0.18f)))
        view.findViewById<GBUITimePicker>(R.id.sleep_mode_time_picker).setMaxTime(newFromHours(24))//this will limit the picker to a maximum of 24 hours elapsed
    }

    private fun handleSelectedTime() {
        // The double-bang throws if the view has been destroyed or the picker is missing.
        val time : GBUITime =view?.findViewById<GBUITimePicker?>(R.id.sleep_mode_time_picker)?.selectedTime!!
        // For example, 1 h 30 min 0 s gives (60 + 30) * 60 + 0 = 5400 s, so 5,400,000 ms; the
        // 24-hour maximum gives 86,400,000 ms, which still fits in an Int.
        val totalTime : Int = (time.hours *60 + time.minutes) *60 + time.seconds
        val totalTimeInMillis:Int = totalTime *1000

        // The timer starts before playback, and the dialog is dismissed last.
        SleepModeStoreDispatcher.startTimer(totalTimeInMillis)
        playPlaylist()
        dismiss()

    }

    private fun playPlaylist() {
        // When a player state exists and its playlist belongs to this section, playback only
        // restarts if the queue is empty. Otherwise the current audio is stopped and this
        // section's live playlist is started.
        if (GBSoundPlayerManager.playerStateLiveData.value != null && GBSoundPlayerManager.isSectionCurrentPlaylist(mSectionId)) {
            if (GBSoundPlayerManager.getPlaylistSoundIds().isEmpty()) {
                GBSoundPlayerManager.playLivePlaylist(mSectionId!!, mPlaylistId)
            }
        } else {
            GBSoundPlayerManager.stop()
            GBSoundPlayerManager.playLivePlaylist(mSectionId!!, mPlaylistId)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog: Dialog = super.onCreateDialog(savedInstanceState)
        // Window.requestFeature must run before content is set on the window, so it is done here
        // before the dialog is returned.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // The window exists by onStart, so it can be stretched to fill the screen; the transparent
        // background lets the dismiss layer cover the whole screen.
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    companion object {
        private const val SECTION_ID = "SECTION_ID"
        private const val PLAYLIST_ID = "PLAYLIST_ID"
        private val LAYOUT_ID = com.obvizo.ctfbearapp.R.layout.sleep_mode_timer_picker_popup_fragment

        val TAG: String = SleepModeTimePickerPopupFragment::class.java.simpleName

        /**
         * This factory is the way the ids reach onCreate, because it stores them in the arguments
         * under the keys read there.
         */
        fun newInstance(sectionId: String,playlistId:String): SleepModeTimePickerPopupFragment {
            val fragment = SleepModeTimePickerPopupFragment()
            val args = Bundle()
            args.putString(SECTION_ID, sectionId)
            args.putString(PLAYLIST_ID,playlistId)
            fragment.arguments = args
            return fragment
        }
    }
}
