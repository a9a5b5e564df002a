/*
 * Supplies the system side that Robolectric lacks, so the app's music stack can run in tests.
 * startMusic must run before any activity starts. It destroys the previous MusicService, clears
 * GBSoundPlayerManager's static state, replaces the MediaSessionManager binder with a proxy that
 * creates fake sessions, and registers a fresh service for bindService. Each fake session forwards
 * transport calls from its controller to the session callback, and its setMetadata pushes metadata
 * into the manager's own controller. Every proxy falls back to a Robolectric deep proxy, so calls
 * the handlers ignore still get a default answer.
 */
package com.obvizo.v2

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionManager
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Looper
import android.os.Process
import android.support.v4.media.session.MediaControllerCompat
import androidx.media.MediaBrowserServiceCompat
import com.obvizo.v2.core.common.music.GBSoundPlayerManager
import com.obvizo.v2.core.common.music.MusicService
import com.obvizo.v2.core.common.music.PlayerState
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * The host's part that Robolectric lacks: a media session service that hands transport controls
 * to the sessions and their metadata to the player manager's controller, MusicService bound as
 * Android binds it, and media for Robolectric's MediaPlayer.
 */
object TestHost {

    /**
     * Keys are ISessionController method names and values are the ISessionCallback methods they
     * reach. session() takes the first callback method that has the value's name.
     */
    private val FORWARDED = mapOf("play" to "onPlay", "pause" to "onPause", "stop" to "onStop", "seekTo" to "onSeekTo",
            "playFromMediaId" to "onPlayFromMediaId", "sendCustomAction" to "onCustomAction")

    /** Held here: the bound binder keeps only a weak reference to its service. */
    private var service: MusicService? = null

    /** Starts the player manager afresh with MusicService behind it; call before the activity. */
    fun startMusic(app: Application) {
        // Destroys the previous test's service first, so its session does not outlive that test;
        // on the first run this is null and nothing happens.
        service?.onDestroy()
        // Resets the manager's static flags and system objects so that initManager builds them
        // again against this test's session manager and service; the names must match the
        // manager's private static fields exactly, because they are written reflectively.
        for (field in listOf("isInitialized", "tempPlaySoundAfterInit")) setField(field, false)
        for (field in listOf("sysMediaController", "sysMediaSession", "sysMediaBrowser", "metadataBroadcastReceiver")) setField(field, null)
        // A fresh PlayerState, so no status or playlist carries over from an earlier test.
        GBSoundPlayerManager.playerStateData.value = PlayerState()

        val manager = app.getSystemService(MediaSessionManager::class.java)
        // Swaps the system binder: createSession returns a fake session built from its first two
        // arguments, the package and the callback, and every other call falls through to the deep
        // proxy.
        ReflectionHelpers.setField(manager, "mService", proxy(ISessionManager::class.java) { method, args ->
            if (method.name == "createSession") session(args[0] as String, args[1] as ISessionCallback) else null
        })
        // The service is created and bound here, and its binder is handed to Robolectric, so the
        // app's bindService to MusicService connects to it; also keeps the strong reference in
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MusicService::class.java),
                Robolectric.setupService(MusicService::class.java).also { service = it }.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
    }

    /** Lets Robolectric's MediaPlayer play the url: prepared after 100 ms, ended after the duration. */
    fun addMedia(url: String, durationMs: Int) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(durationMs, 100))
    }

    /**
     * Advances the main looper clock by millis and runs whatever falls due; the default of 0 runs
     * only work that is already due.
     */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
    }

    /**
     * Writes a private static field of GBSoundPlayerManager by name.
     */
    private fun setField(name: String, value: Any?) {
        ReflectionHelpers.setStaticField(GBSoundPlayerManager::class.java, name, value)
    }

    /**
     * The controller forwards each mapped call to the callback with the package, this process's
     * pid and uid put in front, and drops the call's own first argument. For example, a seekTo
     * whose second argument is 5000 arrives as onSeekTo(pkg, pid, uid, 5000).
     */
    private fun session(pkg: String, callback: ISessionCallback): ISession {
        val controller = proxy(ISessionController::class.java) { method, args ->
            if (method.name in FORWARDED) {
                val target = ISessionCallback::class.java.methods.first { it.name == FORWARDED[method.name] }
                target.invoke(callback, pkg, Process.myPid(), Process.myUid(), *args.drop(1).toTypedArray())
            }
            // Always null, so the deep proxy supplies every controller call's return value,
            // forwarded or not.
            null
        }
        return proxy(ISession::class.java) { method, args ->
            when (method.name) {
                "getController" -> controller
                "setMetadata" -> {
                    // Read at call time, because startMusic clears this field and initManager sets
                    // it later; while it is still null, the metadata is dropped.
                    val managerController = ReflectionHelpers.getStaticField<MediaControllerCompat?>(GBSoundPlayerManager::class.java, "sysMediaController")
                    (managerController?.mediaController as MediaController?)?.let { shadowOf(it).executeOnMetadataChanged(args[0] as MediaMetadata?) }
                    null
                }
                else -> null
            }
        }
    }

    /** A proxy of the interface: the handler's answer, or a deep proxy's when it gives null. */
    private fun <T> proxy(type: Class<T>, handler: (Method, Array<Any?>) -> Any?): T {
        // Answers every call the handler leaves as null, including calls that return interfaces,
        // which get further deep proxies.
        val fallback = ReflectionHelpers.createDeepProxy(type)
        return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            val arguments = args ?: arrayOf()
            // A null from the handler cannot mean a real null answer: the elvis operator always
            // hands such a call to the fallback.
            handler(method, arguments) ?: method.invoke(fallback, *arguments)
        })
    }
}
