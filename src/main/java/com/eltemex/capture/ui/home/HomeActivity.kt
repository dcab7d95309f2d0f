/*
 * Runs the home screen: a tabbed pager of recorded videos, a speed-dial button for adding videos
 * from the camera, the library or several library clips, and a toolbar whose navigation icon
 * handles login, logout and shows the user's avatar. Adding a video goes through
 * onAddOptionSelected, which checks free storage, then asks for permissions, gets file paths from
 * the camera or picker, and hands them to AddDetailsActivity as one comma-joined extra. Edit mode
 * is held in inEditMode and kept in step between the menu icon, the back button, page changes and
 * the pager adapter. onResume registers the language receiver and starts observing the video list,
 * which reloads labels and tab counts; onPause unregisters the receiver.
 */
package com.eltemex.capture.ui.home

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.leinardi.android.speeddial.SpeedDialActionItem
import com.tbruyelle.rxpermissions2.RxPermissions
import com.eltemex.capture.R
import com.eltemex.capture.db.copyFromRealm
import com.eltemex.capture.db.models.VideoSource
import com.eltemex.capture.db.usersDao
import com.eltemex.capture.db.videoDao
import com.eltemex.capture.language.LanguageController
import com.eltemex.capture.services.TranscodingUploadingService
import com.eltemex.capture.ui.LoginActivity
import com.eltemex.capture.ui.create.AddDetailsActivity
import com.eltemex.capture.util.AppPreferences
import com.eltemex.capture.util.CircleTransform
import com.eltemex.capture.util.Logs
import com.eltemex.capture.util.getActionBarSize
import com.eltemex.capture.util.getTranslatedString
import com.eltemex.capture.util.isTablet
import com.eltemex.capture.util.toFilePath
import gun0912.tedimagepicker.builder.TedRxImagePicker
import gun0912.tedimagepicker.builder.type.MediaType
import io.realm.Realm
import io.realm.RealmResults
import kotlinx.android.synthetic.main.activity_home.*
import java.text.DecimalFormat

class HomeActivity : AppCompatActivity() {
    val TAG = "HomeActivity"
    /**
     * Request code for the camera intent; onActivityResult handles only this code.
     */
    val REQUEST_VIDEO_CAPTURE = 1
    val REQUEST_CHOOSE_FILE = 2
    val REQUEST_CHOOSE_MULTIPLE = 3
    /**
     * Changed only through setEditing, so the menu icon and the adapter always see the same value.
     */
    var inEditMode: Boolean = false
    /**
     * Set in onCreateOptionsMenu and null before that, which is why setEditing reaches it through
     * safe calls.
     */
    var mainMenu: Menu? = null
    /**
     * Swapped for a new LiveData on each onResume; subscribe first removes this activity's
     * observers from the old one.
     */
    var videosLiveData: LiveData<RealmResults<VideoSource>>? = null


    /**
     * Registered in onResume and unregistered in onPause, so language broadcasts only reload the
     * text while the screen is in the foreground.
     */
    val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadTextForLanguages()
        }
    }


    /**
     * The three *_ID values are the speed-dial action ids that onAddOptionSelected switches on.
     */
    companion object {
        const val UNAUTHORIZED_INTENT = "com.eltemex.unauthorized_message"
        const val CAMERA_ID = 1
        const val LIBRARY_ID = 2
        const val LIBRARY_MULTIPLE_ID = 3
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        // Tablets follow the sensor and may rotate, while phones stay locked to portrait.
        requestedOrientation =
            if (this.isTablet())
                ActivityInfo.SCREEN_ORIENTATION_SENSOR
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Must run before AppPreferences.loggedIn is read a few lines below.
        AppPreferences.init(applicationContext)

        // Realm is set up before getDefaultInstance; failure flags on stored videos are cleared
        // each time the screen is created, and this instance is closed straight away.
        Realm.init(applicationContext)
        val realm = Realm.getDefaultInstance()
        realm.videoDao().resetFails()
        realm.close()

        setSupportActionBar(homeScreenToolbar)

        // Shows the account icon at first; loadUserImage later replaces it with the avatar once
        // the image loads.
        if (AppPreferences.loggedIn) {
            supportActionBar?.setDisplayShowHomeEnabled(true)
            homeScreenToolbar.navigationIcon = AppCompatResources.getDrawable(this, R.drawable.ic_button_account)
        }

        // This call also creates the pager adapter, so the pager has pages before
        // setupWithViewPager builds tabs from it.
        loadTextForLanguages()

        homeViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Saves the tab for getPageToShow, brings the add button back (dy -1 counts as
            // scrolling up) and leaves edit mode, so editing never spans tabs.
            override fun onPageSelected(position: Int) {
                AppPreferences.latestHomeTab = position
                scrollChange(0, -1)
                setEditing(false)
            }
        })
        homeScreenTabLayout.setupWithViewPager(homeViewPager)

        // Called again by loadTextForLanguages so the action labels use the current translated
        // strings.
        buildFabSpeedDial()
    }

    /**
     * Creates the adapter only once; later calls from loadTextForLanguages return at the guard.
     * The first lambda passes list scroll deltas to scrollChange. The second opens the speed dial,
     * except when a guest taps with addUserTap false, which goes to login and closes this screen.
     */
    private fun setPagerAdapter() {
        if (homeViewPager.adapter != null)
            return
        homeViewPager.adapter = HomeTabAdapter(this,
            { x, y ->
                scrollChange(x, y)
            }
        ) { addUserTap ->
            if (!AppPreferences.loggedIn && !addUserTap) {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            } else {
                homeScreenAddFab.open(true)
            }
        }
    }

    /**
     * Picks the start tab in priority order: a one-shot pageToLoad, which is consumed by resetting
     * it to -1; then the last tab the user chose; then tab 1 for guests; else tab 0. Example:
     * pageToLoad 1 returns 1, and the next call falls through to latestHomeTab.
     */
    fun getPageToShow(): Int {
        return when {
            AppPreferences.pageToLoad >= 0 -> {
                val page = AppPreferences.pageToLoad
                AppPreferences.pageToLoad = -1
                page
            }
            AppPreferences.latestHomeTab >= 0 -> AppPreferences.latestHomeTab
            !AppPreferences.loggedIn -> 1
            else -> 0
        }
    }

    /**
     * Runs from onCreate, from each onResume and on every language broadcast, refreshing the
     * title, speed-dial labels and tab titles.
     */
    private fun loadTextForLanguages() {
        supportActionBar?.title = getString(R.string.app_name)

        setPagerAdapter()

        buildFabSpeedDial()
        updateTabs()
    }


    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(receiver, IntentFilter(LanguageController.BROADCAST))
        loadTextForLanguages()
        subscribe()
        // Runs after subscribe. If the page changes, onPageSelected fires and writes latestHomeTab
        // again.
        homeViewPager.setCurrentItem(getPageToShow(), true)
        LanguageController.fetch(applicationContext)
    }

    /**
     * Counts videos with getAllVideos(false) for tab 0 and getAllVideos(true) for tab 1, each in
     * its own Realm instance that use closes. A tab's custom title view is inflated on the first
     * call and only its text is updated after that. A count of 3 adds " (3)" to the label; a count
     * of 0 leaves the label alone. A missing tab is skipped.
     */
    public fun updateTabs() {
        val myVideoCount = Realm.getDefaultInstance().use { it.videoDao().getAllVideos(false).size }
        val guestVideoCount = Realm.getDefaultInstance().use { it.videoDao().getAllVideos(true).size }


        homeScreenTabLayout.getTabAt(0)?.let {
            if (it.customView == null)  {
                val customView = LayoutInflater.from(this).inflate(R.layout.tab_title, null)
                val text = customView.findViewById<TextView>(R.id.text)
                text.text = getTranslatedString(R.string.captureApp_screens_home_myVideos) + (if (myVideoCount > 0) " (${myVideoCount})" else "")
                homeScreenTabLayout.getTabAt(0)?.customView = customView
            } else {
                it.customView?.let { v ->
                    v.findViewById<TextView>(R.id.text)?.let {
                        it.text = getTranslatedString(R.string.captureApp_screens_home_myVideos) + (if (myVideoCount > 0) " (${myVideoCount})" else "")
                    }
                }
            }
        }
        homeScreenTabLayout.getTabAt(1)?.let {
            if (it.customView == null)  {
                val customView = LayoutInflater.from(this).inflate(R.layout.tab_title, null)
                val text = customView.findViewById<TextView>(R.id.text)
                text.text = getTranslatedString(R.string.captureApp_screens_home_guestVideos) + (if (guestVideoCount > 0) " (${guestVideoCount})" else "")
                homeScreenTabLayout.getTabAt(1)?.customView = customView
            } else {
                it.customView?.let { v ->
                    v.findViewById<TextView>(R.id.text)?.let {
                        it.text = getTranslatedString(R.string.captureApp_screens_home_guestVideos) + (if (guestVideoCount > 0) " (${guestVideoCount})" else "")
                    }
                }
            }
        }
    }

    /**
     * Only the sign of dy matters and dx is ignored: scrolling down hides the add button, while
     * zero or upward scrolling shows it.
     */
    fun scrollChange(dx: Int, dy: Int) {
        if (dy > 0) {
            homeScreenAddFab.hide()
        } else {
            homeScreenAddFab.show()
        }
    }

    fun buildFabSpeedDial() {

        // Add a camera option with a custom icon
        homeScreenAddFab.addActionItem(
            SpeedDialActionItem.Builder(CAMERA_ID, R.drawable.ic_icon_newvideo)
                .setLabel(getTranslatedString(R.string.captureApp_screens_sourceTypeActionSheet_camera))
                .setFabImageTintColor(Color.WHITE)
                .setFabBackgroundColor(resources.getColor(R.color.colorAccent))
                .create()
        )

        // Add a library option with a custom icon
        homeScreenAddFab.addActionItem(
            SpeedDialActionItem.Builder(LIBRARY_ID, R.drawable.ic_icon_fromlibrary)
                .setLabel(getTranslatedString(R.string.captureApp_screens_sourceTypeActionSheet_library))
                .setFabImageTintColor(Color.WHITE)
                .setFabBackgroundColor(resources.getColor(R.color.colorAccent))
                .create()
        )

        // Add a multiple-clips library option with a custom icon
        homeScreenAddFab.addActionItem(
            SpeedDialActionItem.Builder(LIBRARY_MULTIPLE_ID, R.drawable.ic_icon_mulitpleclips)
                .setLabel(getTranslatedString(R.string.captureApp_screens_sourceTypeActionSheet_libraryMultiple))
                .setFabImageTintColor(Color.WHITE)
                .setFabBackgroundColor(resources.getColor(R.color.colorAccent))
                .create()
        )

        // Set listener for the action items
        homeScreenAddFab.setOnActionSelectedListener { actionItem ->
            onAddOptionSelected(actionItem.id, true)
            true
        }
    }

    /**
     * Works in two stages. With showDialog true it checks free space: under 2.5 GB (for example
     * 1.8) it shows the low-space dialog, whose Continue calls back here with false. Otherwise
     * (for example 3.0) it recurses with false at once. With false it dispatches on the action id;
     * unknown ids do nothing.
     */
    private fun onAddOptionSelected(option: Int, showDialog: Boolean) {
        return if (showDialog) {
            if (getStorageSpaceLeftInGb() < 2.5) {
                showNoSpaceDialog(option)
            } else
                onAddOptionSelected(option, false)
        } else when (option) {
            CAMERA_ID -> dispatchTakeVideoIntent()
            LIBRARY_ID -> dispatchChooseVideoIntent(false)
            LIBRARY_MULTIPLE_ID -> dispatchChooseVideoIntent(true)
            else -> {
            }
        }
    }


    /**
     * Only a successful camera capture is handled. Its Uri is turned into a file path, and a
     * missing Uri or a failed conversion shows the generic error toast instead of opening the
     * details screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == RESULT_OK) {
            var videoPaths = ArrayList<String>()
            intent?.data?.toFilePath(this)?.also { videoPaths.add(it) }
            if (videoPaths.isEmpty())
                Toast.makeText(this, this.getTranslatedString(R.string.captureApp_core_genericError), Toast.LENGTH_LONG)
                    .show()
            else
                launchDetailActivity(videoPaths)
        }
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * Closes the speed dial without animation. An empty list is logged and dropped. Paths go out
     * as one string, for example "/a.mp4" and "/b.mp4" become "/a.mp4,/b.mp4".
     */
    fun launchDetailActivity(videoUrls: List<String>) {
        homeScreenAddFab.close(false)
        if (videoUrls.isEmpty()) {
            Logs.e(TAG, "Can't add empty list!")
            return
        }
        val i = Intent(this, AddDetailsActivity::class.java)
        i.putExtra(AddDetailsActivity.URI_EXTRA, videoUrls.joinToString(","))
        startActivity(i)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        mainMenu = menu
        menuInflater.inflate(R.menu.menu_home, menu)
        loadUserImage()
        return true
    }


    /**
     * Sizes the avatar to 60% of the action bar size, for example 168 gives 100 (100.8 cut to an
     * int). Guests get the login icon. For a logged-in user, copyFromRealm is applied to the
     * current user inside use, before the instance closes. The image URL is api_url +
     * "api/users/{id}/images/{userImage}", fetched by Glide with a Bearer token header, cropped to
     * a circle and set as the navigation icon. With no current user the icon is left as it was.
     */
    fun loadUserImage()
    {
        var photoSize = (this.getActionBarSize() * 0.6f).toInt()

        if (!AppPreferences.loggedIn) {
            homeScreenToolbar.navigationIcon = AppCompatResources.getDrawable(this, R.drawable.ic_button_login)
        } else {
            val user = Realm.getDefaultInstance().use { it.usersDao().currentUser()?.copyFromRealm() }
            if (user != null) {
                var imgUrl = getTranslatedString(R.string.api_url) + "api/users/" +
                        user.id + "/images/" + user.userImage

                val auth = LazyHeaders.Builder().addHeader("Authorization", "Bearer ${AppPreferences.accessToken}")
                    .build()

                var picUrl = GlideUrl(
                    imgUrl,
                    auth
                )

                Glide.with(this).asBitmap().apply(RequestOptions().override(photoSize, photoSize)).load(picUrl)
                    .into(object : CustomTarget<Bitmap>() {
                        override fun onLoadCleared(placeholder: Drawable?) {
                        }

                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            homeScreenToolbar.navigationIcon =
                                BitmapDrawable(resources, CircleTransform.getCroppedBitmap(resource))
                        }
                    })
            }
        }
    }

    /**
     * Swaps the icon of the first menu item between done and edit, then tells the adapter, passing
     * a callback that lets it end edit mode. The cast needs the adapter from setPagerAdapter,
     * which onCreate creates before any page or menu event can arrive.
     */
    public fun setEditing(editing: Boolean) {
        inEditMode = editing
        if (inEditMode)
            mainMenu?.getItem(0)?.setIcon(R.drawable.ic_button_done)
        else
            mainMenu?.getItem(0)?.setIcon(R.drawable.ic_button_edit)

        (homeViewPager.adapter as HomeTabAdapter).notifyEditChange(inEditMode) { setEditing(false) }
    }

    /**
     * Back first leaves edit mode; only a second press leaves the screen.
     */
    override fun onBackPressed() {
        if (inEditMode)
            setEditing(false)
        else
            super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_home_edit -> {
                setEditing(!inEditMode)
                return true
            }
            // The navigation icon (avatar, account or login icon) maps to android.R.id.home and
            // leads to login or logout.
            android.R.id.home -> {
                logoutOption()
                return false
            }
            else -> return false
        }
    }

    /**
     * Guests go straight to login; logged-in users must confirm in the bottom dialog before
     * doLogout runs.
     */
    fun logoutOption() {
        if (!AppPreferences.loggedIn)
            doLogin()
        else {
            LogoutBottomDialog(this).show {
                doLogout()
            }
        }
    }

    fun doLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * Clears the session preferences, sends ACTION_END to the transcoding/upload service,
     * invalidates stored videos and resets their fail flags, then opens login and finishes so Back
     * cannot return here.
     */
    fun doLogout() {

        // log them out
        AppPreferences.loggedIn = false
        AppPreferences.accessToken = ""
        AppPreferences.skippedLogin = false
        AppPreferences.userLoggedIn = -1

        // stop the service if running
        TranscodingUploadingService.startService(this, TranscodingUploadingService.ACTION_END)

        // Clear the db
        Realm.getDefaultInstance().use { it.videoDao().invalidateAll() }
        Realm.getDefaultInstance().use { it.videoDao().resetFails() }

        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    @SuppressLint("CheckResult")
    private fun dispatchTakeVideoIntent() {
        // requestEachCombined emits one combined result, granted only when both storage and camera
        // are granted. If no app can handle the capture intent, nothing happens.
        RxPermissions(this).requestEachCombined(
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA
        ).subscribe { permissionGranted ->
            if (permissionGranted.granted) {
                val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                if (takeVideoIntent.resolveActivity(packageManager) != null) {
                    startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE)
                }
            } else {
                showNoPermissionsDialog(false)
            }
        }
    }

    /**
     * Keeps at most two decimals and drops trailing zeros: 1.5 gives "1.5", 2.0 gives "2".
     */
    fun floatForm(d: Double): String {
        return DecimalFormat("#.##").format(d)
    }

    /**
     * Uses 1024-based units. 500 gives "500 byte(s)", 1536 gives "1.5KB", and 3221225472 gives
     * "3GB". The unit follows the number with no space.
     */
    fun bytesToHuman(size: Long): String {
        val Kb = 1024L
        val Mb = Kb * 1024
        val Gb = Mb * 1024

        if (size < Kb) return floatForm(size.toDouble()) + " byte(s)"
        if (size >= Kb && size < Mb) return floatForm(size.toDouble() / Kb) + "KB"
        if (size >= Mb && size < Gb) return floatForm(size.toDouble() / Mb) + "MB"
        if (size >= Gb) return floatForm(size.toDouble() / Gb) + "GB"
        return "???"
    }

    /**
     * Divides by 1024³, so 2684354560 bytes gives 2.5, the low-space threshold in
     * onAddOptionSelected.
     */
    fun bytesToGb(size: Long): Double {
        val Kb = 1024L
        val Mb = Kb * 1024
        val Gb = Mb * 1024
        return size.toDouble() / Gb
    }

    /**
     * Reads free bytes on the volume holding the app's Movies folder, formatted for the low-space
     * dialog message.
     */
    fun getFormattedSpaceLeft(): String {
        return bytesToHuman(StatFs(getExternalFilesDir(Environment.DIRECTORY_MOVIES)?.absolutePath).availableBytes)
    }

    fun getStorageSpaceLeftInGb(): Double {
        return bytesToGb(StatFs(getExternalFilesDir(Environment.DIRECTORY_MOVIES)?.absolutePath).availableBytes)
    }

    /**
     * Asks for the same permissions as the camera path. The picker shows videos only and has no
     * camera tile. In multi mode, Uris that fail conversion are dropped; if all fail,
     * launchDetailActivity gets an empty list and only logs it. In single mode a failed conversion
     * does nothing. Picker errors are only logged.
     */
    @SuppressLint("CheckResult")
    private fun dispatchChooseVideoIntent(isMultiple: Boolean) {
        RxPermissions(this).requestEachCombined(
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA
        ).subscribe { permissionGranted ->
            if (permissionGranted.granted) {
                val builder = TedRxImagePicker.with(this)
                    .mediaType(MediaType.VIDEO)
                    .toolbarBackgroundColor(R.color.colorPrimary)
                    .toolbarTitleColor(R.color.colorDefWhite)
                    .backButtonColor(R.color.colorDefWhite)
                    .buttonText(R.string.captureApp_core_next)
                    .buttonBackground(android.R.color.transparent)
                    .mediaCounterTextColor(R.color.colorAccent)
                    .selectedBackgroundColor(R.color.colorAccent)
                    .selectedTextColor(R.color.white)
                    .typeface(R.font.prompt_light)
                    .scrollIndicatorDateFormat("dd/MM/yyyy")
                    .showCameraTile(false)

                if (isMultiple) {
                    builder
                        .title(R.string.captureApp_screens_videoLibrary_multiTitle)
                        .startMultiImage()
                        .subscribe({ files ->
                            val videoUris = ArrayList<String>()
                            files.forEach { videoUri ->
                                videoUri.toFilePath(this)?.also { videoUris.add(it) }
                            }
                            launchDetailActivity(videoUris)
                        }, { t ->
                            Logs.e("VIDEO_PICKER", "Multi-Image Selection Error", t)
                        })
                } else {
                    builder
                        .title(R.string.captureApp_screens_videoLibrary_singleTitle)
                        .start()
                        .subscribe({ videoUri ->
                            videoUri.toFilePath(this)?.also { launchDetailActivity(listOf(it)) }
                        }, { t ->
                            Logs.e("VIDEO_PICKER", "Single-Image Selection Error", t)
                        })
                }
            } else {
                showNoPermissionsDialog(true)
            }
        }
    }

    /**
     * isLibrary picks the library or camera title and message. Settings opens this app's details
     * page through a "package" Uri, and Cancel just closes the dialog.
     */
    private fun showNoPermissionsDialog(isLibrary: Boolean) {
        AlertDialog.Builder(this)
            .setTitle(getString(if (isLibrary) R.string.captureApp_prompt_libraryPermissionDenied_title else R.string.captureApp_prompt_cameraPermissionDenied_title))
            .setMessage(getString(if (isLibrary) R.string.captureApp_prompt_libraryPermissionDenied_message else R.string.captureApp_prompt_cameraPermissionDenied_message))
            .setPositiveButton(getTranslatedString(R.string.captureApp_prompt_permissionDenied_settingsButton), DialogInterface.OnClickListener { _, _ ->
                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts("package", packageName, null)
                }
                startActivity(intent)
            })
            .setNegativeButton(getTranslatedString(R.string.captureApp_core_cancel), null)
            .show()
    }

    /**
     * Shows the free space in readable units. Continue repeats the chosen action with the space
     * check skipped; Cancel drops it.
     */
    private fun showNoSpaceDialog(option: Int) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.captureApp_prompt_lowStorage_title))
            .setMessage(String.format(getString(R.string.captureApp_prompt_lowStorage_message), getFormattedSpaceLeft()))
            .setPositiveButton(getTranslatedString(R.string.captureApp_core_continue), DialogInterface.OnClickListener { _, _ ->
                onAddOptionSelected(option, false)
            })
            .setNegativeButton(getTranslatedString(R.string.captureApp_core_cancel), null)
            .show()
    }

    fun subscribe() {
        // The observer is bound to this activity's lifecycle and refreshes the tab counts whenever
        // the video list changes. The one from an earlier resume is removed first.
        videosLiveData?.removeObservers(this)
        videosLiveData = Realm.getDefaultInstance().videoDao().getLiveDataVideos()
        // Each change to the video list calls updateTabs, so the counts in the tab titles follow
        // inserts and deletions.
        videosLiveData!!.observe(this,
            Observer<RealmResults<VideoSource>> {
                updateTabs()
            })
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(receiver)
    }
}
