/*
 * Sets up the launch screen. onCreate initialises the shared sound player manager and the mini
 * player view, then ties the view's visibility to the manager's sound events. Only on first
 * creation does it place the detail fragment that createDetailPage picks from the intent extras.
 * onDestroy resets the mini player's data before the activity goes.
 */
package com.obvizo.v2

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.obvizo.ctfbearapp.R
import com.obvizo.v2.core.articles.detail.fragments.ArticleDetailBannerInfosFragment
import com.obvizo.v2.core.common.music.GBSoundPlayerManager
import com.obvizo.v2.core.common.music.SoundEventType
import com.obvizo.v2.core.common.music.ui.TransversalPlayerView
import com.obvizo.v2.core.data.content.DataManager
import com.obvizo.v2.core.data.models.content.GBArticle
import com.obvizo.v2.core.data.models.content.GBContentItem
import com.obvizo.v2.core.data.models.content.GBSound
import com.obvizo.v2.core.sounds.detail.fragments.SoundPodcastDetailToolbarUpBannerFragment
import com.obvizo.v2.data.Settings

/**
 * The launcher: the detail page of the item named by the extras "section_id" and "item_id" (the
 * first shipped item without them), above the mini player, which shows while a sound plays.
 */
class GBMainActivity : AppCompatActivity() {

    private lateinit var mPlayerView: TransversalPlayerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The manager is initialised before the observer below reads its LiveData.
        GBSoundPlayerManager.initManager()
        mPlayerView = findViewById(R.id.transversal_player)
        mPlayerView.initUI()
        // The mini player keeps its last look without a sound, so the activity hides it then.
        GBSoundPlayerManager.soundEventDispatcherLiveData.observe(this) {
            // Only NOTHING_PLAYING hides the view; every other event, including SOUND_PAUSED and
            // SOUND_FINISHED, shows it.
            mPlayerView.visibility = if (it.eventType == SoundEventType.NOTHING_PLAYING) View.GONE else View.VISIBLE
        }

        // On re-creation the fragment manager restores the earlier fragment itself, so building
        // the page again is skipped.
        if (savedInstanceState == null) {
            // A null page, from an unknown id, an empty section or an unsupported item type,
            // leaves the container empty.
            createDetailPage()?.let {
                supportFragmentManager.beginTransaction().replace(R.id.fragment_container, it).commit()
            }
        }
    }

    /**
     * With an item id the item comes from the details cache; otherwise it is the first item of the
     * section. The safe cast turns anything that is not a GBContentItem into null.
     */
    private fun createDetailPage(): Fragment? {
        val itemId = intent.getStringExtra("item_id")
        val item = (if (itemId != null) DataManager.instance().getItemFromCacheForDetails(itemId)
                    else DataManager.instance().getSectionItems(intent.getStringExtra("section_id")).firstOrNull())
                as? GBContentItem ?: return null
        // The item's own section is re-read, so an article gets its position and the total count
        // among those items.
        val sectionItems = DataManager.instance().getSectionItems(item.sectionId)

        // indexOf gives -1 when the article is not among the section's items; content types other
        // than articles and sounds get no page.
        return when (item) {
            is GBArticle -> ArticleDetailBannerInfosFragment.newInstance(item.sectionId, item,
                    sectionItems.indexOf(item), sectionItems.size)
            is GBSound -> SoundPodcastDetailToolbarUpBannerFragment.newInstance(item.sectionId, item,
                    Settings.getGbsettingsSectionsTextfont(item.sectionId).size, 0)
            else -> null
        }
    }

    override fun onDestroy() {
        // The view is reset before super.onDestroy tears the activity down.
        mPlayerView.resetData()
        super.onDestroy()
    }
}
