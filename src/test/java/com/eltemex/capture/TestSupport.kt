package com.eltemex.capture

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.eltemex.capture.api.API
import com.eltemex.capture.api.LoginHelper
import com.eltemex.capture.db.models.VeoUser
import com.eltemex.capture.db.models.VideoSource
import com.eltemex.capture.db.videoDao
import com.eltemex.capture.db.usersDao
import com.eltemex.capture.services.TranscodingUploadingService
import com.eltemex.capture.ui.home.HomeActivity
import com.eltemex.capture.ui.home.HomeTabFragment
import com.eltemex.capture.util.AppPreferences
import io.realm.Realm
import okhttp3.OkHttpClient
import io.realm.RealmConfiguration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import stubserver.StubServer
import java.io.File
import java.time.Duration
import java.util.UUID

const val ADA = "ada@nisl.example"
const val ADA_PASSWORD = "engine-1843"

val uploads = File("target/stub-uploads")
private var server: StubServer? = null
private var serverStarted = false

/** Starts the stand-in server once for the whole run; the app's strings name its port. */
fun startServer() {
    if (!serverStarted) {
        server = StubServer.start(File("."), uploads)
        serverStarted = true
    }
}

/** Runs the block with the stand-in server stopped. */
fun withServerDown(block: () -> Unit) {
    server?.stop()
    try {
        block()
    } finally {
        server = StubServer.start(File("."), uploads)
    }
}

/** Each test gets the stand-in server, fresh preferences, the API and an empty database of its own. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUpApp() {
        startServer()
        AppPreferences.init(app)
        Realm.init(app)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().name("test-${UUID.randomUUID()}").build())
        API(app)
        TranscodingUploadingService.IS_ALIVE = false
    }

    /** Lets the requests and database writes that the test began end here, not in the next test. */
    @After
    fun settle() {
        val clients = listOf(API.authApi, API.apiApi, API.nislApi).map { it.callFactory() as OkHttpClient }
        var written = false
        Realm.getDefaultInstance().executeTransactionAsync({}, { written = true })
        idleUntil { written && clients.all { it.dispatcher().runningCallsCount() == 0 } }
        idleFor(100)
    }

    /** Logs in through NISL and VEO as LoginActivity does, and stores the user. */
    fun logIn(email: String = ADA, password: String = ADA_PASSWORD): VeoUser {
        var user: VeoUser? = null
        LoginHelper.getLoginObservable(email, password)!!.subscribe { user = it }
        idleUntil { user != null }
        Realm.getDefaultInstance().usersDao().addUser(user!!)
        AppPreferences.userLoggedIn = user!!.id
        AppPreferences.loggedIn = true
        idleUntil { Realm.getDefaultInstance().usersDao().currentUser() != null }
        return user!!
    }

    /**
     * A clip on the device: a file, and the tracks and length that the device's extractor and
     * metadata retriever report for it.
     */
    fun clip(name: String, width: Int = 1280, height: Int = 720, seconds: Int = 10, audio: Boolean = true): String {
        val file = File(app.cacheDir, name).apply { writeBytes(ByteArray(16)) }
        val source = DataSource.toDataSource(file.absolutePath)
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", width, height).apply {
            setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L)
        }, ByteArray(2048) { (it * 7).toByte() })
        if (audio) {
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2),
                    ByteArray(700) { (it * 3).toByte() })
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(file)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, (seconds * 1000).toString())
        return file.absolutePath
    }

    /** Runs the service intents the app started, as Android would, until the condition holds. */
    fun runServices(condition: () -> Boolean) {
        idleUntil {
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val controller = service ?: Robolectric.buildService(TranscodingUploadingService::class.java, intent)
                        .create().also { service = it }
                controller.withIntent(intent).startCommand(0, ++startId)
            }
            service?.let {
                if (shadowOf(it.get()).isStoppedBySelf) {
                    it.destroy()
                    service = null
                }
            }
            condition()
        }
    }

    var service: ServiceController<TranscodingUploadingService>? = null
    private var startId = 0
}

/** Stores a video as the app does, and waits for the commit. */
fun addVideo(video: VideoSource) {
    var done = false
    Realm.getDefaultInstance().videoDao().addVideo(video) { done = true }
    idleUntil { done }
}

fun videos(guest: Boolean = false) = Realm.getDefaultInstance().videoDao().getAllVideos(guest)

/** The page of Home's current tab. */
fun currentPage(home: Activity): View {
    val guest = home.findViewById<ViewPager>(R.id.homeViewPager).currentItem == 1
    return (home as HomeActivity).supportFragmentManager.fragments.filterIsInstance<HomeTabFragment>()
            .first { it.guestPage == guest }.requireView()
}

/** The row at that position of the list on Home's current page. */
fun row(home: Activity, position: Int = 0): View? = currentPage(home).findViewById<RecyclerView>(R.id.homeScreenRecyclerView)
        .findViewHolderForAdapterPosition(position)?.itemView

fun rowStatus(home: Activity, position: Int = 0): String? =
        row(home, position)?.findViewById<TextView>(R.id.videoListItemStatus)?.text?.toString()

/** The texts of the dialog shown last. */
fun dialogTexts(): List<String> = texts(ShadowDialog.getLatestDialog().window!!.decorView)

/** Runs the main Looper and its clock, while background work goes on, until the condition holds. */
fun idleUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting")
        Thread.sleep(20)
    }
}

/** Runs the main Looper for a while, so that background work can answer. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** Builds the activity that the given activity started last, as Android would. */
fun nextActivity(from: Activity): Activity {
    val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("Nothing was started")
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The texts of the visible views of a screen, in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString(), view.hint?.toString() ?: "").filter { it.isNotEmpty() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The device's media store: videos with an id, a name, the second they were added and a path. */
class MediaStoreProvider : ContentProvider() {
    companion object {
        val videos = mutableListOf<Array<Any>>()
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = listOf("_id", "_display_name", "date_added", "_data")
        val id = uri.lastPathSegment?.toLongOrNull()
        val rows = videos.filter { id == null || it[0] == id }.sortedByDescending { it[2] as Long }
        return MatrixCursor(projection).apply {
            rows.forEach { row -> addRow(projection!!.map { row[columns.indexOf(it)] }) }
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
