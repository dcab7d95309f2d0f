package com.eltemex.capture.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.eltemex.capture.R
import com.eltemex.capture.db.videoDao
import com.eltemex.capture.db.models.VideoSource
import com.eltemex.capture.util.AppPreferences
import com.eltemex.capture.util.Logs
import com.eltemex.capture.util.getDp
import com.eltemex.capture.util.getSize
import com.eltemex.capture.util.getTranslatedString
import com.eltemex.capture.util.isTablet
import com.eltemex.capture.util.makeGone
import com.eltemex.capture.views.RecyclerViewEmptySupport
import com.eltemex.capture.views.RoundedButton
import io.realm.Realm
import io.realm.RealmResults
import kotlin.math.floor

/**
 * Fragment for home screen page
 */
class HomeTabFragment : Fragment() {

    /**
     * Log tag used for every message this fragment writes.
     */
    val TAG = "HomeTabFragment"

    /**
     * Read from the arguments in onCreate; it picks which video set is queried and which empty
     * text is shown.
     */
    var guestPage = false
    var onAddClicked : ((Boolean)->Unit)? = null
    var onScrollCallback : ((Int, Int)->Unit)? = null
    lateinit var mainView : View
    var videosLiveData: LiveData<RealmResults<VideoSource>>? = null

    companion object {
        const val GUEST_PARAMETER = "GUEST_FIELD"
    }

    //This fragment is reused for both the logged in and guest user pages
    //ensure we pass which page this is through the arguments bundle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or key falls back to the logged in user page.
        guestPage = arguments?.getBoolean(GUEST_PARAMETER, false) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.item_video_list_page, container, false)
    }

    //Pass references to callbacks
    fun deliverReference(addButtonClicked : (Boolean)->Unit, onScrollCallback : (Int, Int)->Unit){
        this.onAddClicked = addButtonClicked
        this.onScrollCallback = onScrollCallback
    }

    /**
     * Only valid once the view exists, since requireView throws before onCreateView and after the
     * view is destroyed.
     */
    fun notifyEditChange(editing : Boolean, ifNoMore : (()->Unit)? = null){
        (requireView().findViewById<RecyclerViewEmptySupport>(R.id.homeScreenRecyclerView).adapter as VideoListAdapter).setEditing(editing, ifNoMore)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mainView = view
        mainView.findViewById<RecyclerViewEmptySupport>(R.id.homeScreenRecyclerView).setEmptyView(mainView.findViewById(R.id.homeScreenEmptyListView))
        mainView.findViewById<RecyclerViewEmptySupport>(R.id.homeScreenRecyclerView).addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The callback may be unset, so scroll events are dropped until deliverReference
                // is called.
                onScrollCallback?.invoke(dx, dy)
            }
        })
        //Adapt UI elements for page context
        //Logged out text only shown for logged in user page
        if(!AppPreferences.loggedIn && !guestPage) {
            // Both empty state branches edit the same views, and at most one of them applies to
            // any login and page pair.
            mainView.findViewById<ConstraintLayout>(R.id.homeScreenEmptyListView).findViewById<TextView>(R.id.homeScreenEmptyText).text = getTranslatedString(mainView.context, R.string.captureApp_screens_home_notLoggedInMessage)
            mainView.findViewById<ConstraintLayout>(R.id.homeScreenEmptyListView).findViewById<RoundedButton>(R.id.homeScreenEmptyButton).text = getTranslatedString(mainView.context, R.string.captureApp_screens_home_notLoggedInButton)
        }

        //Logged in no videos text only shown for guest user page
        if(AppPreferences.loggedIn && guestPage){
            mainView.findViewById<ConstraintLayout>(R.id.homeScreenEmptyListView).findViewById<TextView>(R.id.homeScreenEmptyText).text = getTranslatedString(mainView.context, R.string.captureApp_screens_home_loggedInNoGuestVideosMessage)
            mainView.findViewById<ConstraintLayout>(R.id.homeScreenEmptyListView).findViewById<RoundedButton>(R.id.homeScreenEmptyButton).makeGone()
        }

        //Determine if we are showing a list or grid view for the videos
        if(requireActivity().isTablet()){
            // Columns are the screen width divided by 250dp, rounded down; a 1280px width at 2x
            // density gives floor(1280/500) = 2. A screen narrower than 250dp would give zero
            // columns.
            val columns = floor(requireActivity().getSize().x/(250.getDp()).toFloat()).toInt()
            mainView.findViewById<RecyclerViewEmptySupport>(R.id.homeScreenRecyclerView).layoutManager = GridLayoutManager(requireContext(), columns)
        }else{
            mainView.findViewById<RecyclerViewEmptySupport>(R.id.homeScreenRecyclerView).layoutManager = LinearLayoutManager(requireContext(),  LinearLayoutManager.VERTICAL, false)
        }
        // An empty adapter is set here so notifyEditChange has an adapter to cast before onResume
        // replaces it.
        mainView.findViewById<RecyclerViewEmptySupport>(R.id.homeScreenRecyclerView).adapter = VideoListAdapter(requireActivity(), ArrayList(), requireActivity().isTablet())

        mainView.findViewById<RoundedButton>(R.id.homeScreenEmptyButton).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                //Pass the add button click on to the registered callback
                Logs.i(TAG, "Action button clicked")
                // The page type is passed on so one callback can serve both pages.
                onAddClicked?.invoke(guestPage)
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Subscribing on every resume replaces the adapter and the observer.
        subscribe()
    }

    private fun subscribe(){
        //Grab the current videos for the user and set this as our current set of videos in the recycler view
        requireView().findViewById<RecyclerViewEmptySupport>(R.id.homeScreenRecyclerView).adapter = VideoListAdapter(requireActivity(), ArrayList(Realm.getDefaultInstance().use { it.videoDao().getAllVideos(guestPage) }.reversed()), requireActivity().isTablet())
        // The observer is tied to this fragment's lifecycle, so updates stop after it is
        // destroyed. The one from an earlier resume is removed first.
        videosLiveData?.removeObservers(this)
        videosLiveData = Realm.getDefaultInstance().videoDao().getLiveDataVideos(guestPage)
        videosLiveData!!.observe(this, object : Observer<RealmResults<VideoSource>>{
            // Results are force unwrapped, so a null delivery throws.
            override fun onChanged(results: RealmResults<VideoSource>?) {
                Logs.i(TAG, "Update for videos received")
                (mainView.findViewById<RecyclerViewEmptySupport>(R.id.homeScreenRecyclerView).adapter as VideoListAdapter).update(ArrayList(results!!.reversed()))
            }
        })
    }
}
