/*
 * Builds the profile screen: a three-page pager with a tab strip, next to a text view that shows
 * the Facebook user's name and a round picture. onCreate builds the adapter from the repository
 * uid, and onViewCreated attaches it along with a listener that reports page selections. The
 * fragment is its own RxJava observer. onResume subscribes to the user fetch, onSubscribe stores
 * the disposable, and onSuccess fills in the name and starts a Picasso load into
 * profileImageTarget. onPause disposes the subscription and cancels the load.
 */
package com.dralero.wila.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v4.view.PagerTabStrip
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import timber.log.Timber
import com.dralero.wila.MeanderApplication
import com.dralero.wila.R
import com.dralero.wila.analytics.Tracker
import com.dralero.wila.analytics.CrashlyticsTracker
import com.dralero.wila.data.Repository
import com.dralero.wila.data.FirebaseRepository
import com.dralero.wila.data.facebook.FacebookUserRepository
import com.dralero.wila.data.facebook.FacebookUser
import com.dralero.wila.util.image.PicassoHolder
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

class ProfileFragment : Fragment(), SingleObserver<FacebookUser> {

    private lateinit var fragmentAdapter: ProfilePagerAdapter
    private val analyticsManager: Tracker by lazy { CrashlyticsTracker() }
    /**
     * Each lazy value is built on first use, which is the getUid call in onCreate, so context is
     * already attached when FacebookUserRepository receives it.
     */
    private val facebookUserRepository: FacebookUserRepository by lazy{ FacebookUserRepository(context)}
    private val repository: Repository by lazy { FirebaseRepository(facebookUserRepository) }

    /**
     * Set true on the first page selection and never reset in this class, so setUserVisibleHint
     * reports my lists only until the user has changed pages.
     */
    private var pageChanged = false
    /**
     * Holds the live subscription from onSubscribe until onPause. It is null otherwise.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The uid is read only once, here. A null uid reaches page 0 as an empty string, as
        // getItem shows.
        fragmentAdapter = ProfilePagerAdapter(context!!, repository.getUid(), childFragmentManager)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pages come from childFragmentManager, so they belong to this fragment and not to its
        // activity.
        requireView().findViewById<ViewPager>(R.id.view_pager).adapter = fragmentAdapter
        requireView().findViewById<ViewPager>(R.id.view_pager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    pageChanged = true
                    // The positions follow the adapter order: 0 is my lists, 1 is friends, 2 is
                    // favorites.
                    when (position) {
                        0 -> analyticsManager.showMyLists()
                        1 -> analyticsManager.showFriends()
                        2 -> analyticsManager.showFavorites()
                    }
                }

            })
        requireView().findViewById<PagerTabStrip>(R.id.pager_tab_strip).setDrawFullUnderline(
            false
        )
        requireView().findViewById<PagerTabStrip>(R.id.pager_tab_strip).setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            16F
        )
        requireView().findViewById<PagerTabStrip>(
            R.id.pager_tab_strip
        ).setTabIndicatorColorResource(R.color.colorAccent)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // This reports only when the fragment becomes hidden, and only if no page was ever
        // selected.
        if (!isVisibleToUser && !pageChanged) {
            analyticsManager.showMyLists()
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume starts a new fetch. Its result arrives in onSubscribe, then onSuccess or
        // onError.
        facebookUserRepository.fetchUser(facebookUserRepository.facebookId).subscribe(this)
    }

    override fun onPause() {
        super.onPause()
        // Disposing in onPause and cancelling the picture stop onSuccess and the picture target
        // from touching the view after it may be gone; onResume fetches both again.
        disposable?.dispose()
        disposable = null
        PicassoHolder.getPicasso().cancelRequest(profileImageTarget)
    }

    override fun onSubscribe(d: Disposable) {
        disposable = d
    }

    override fun onError(e: Throwable) {
        // Errors are only logged, so the name and picture from an earlier success stay on screen.
        Timber.e(e)
        MeanderApplication.logException(e)
    }

    override fun onSuccess(facebookUser: FacebookUser) {
        requireView().findViewById<TextView>(R.id.profile_text).setText(facebookUser.name)
        // A null or empty URL skips the load and leaves any picture already set.
        if (!TextUtils.isEmpty(facebookUser.pictureUrl)) {
            PicassoHolder.getPicasso()
                .load(facebookUser.pictureUrl)
                .into(profileImageTarget)
        }

    }

    /**
     * The target is kept in a field because Picasso holds targets only weakly. cancelRequest in
     * onPause also needs this same instance.
     */
    private val profileImageTarget = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            val bitmapDrawable =
                RoundedBitmapDrawableFactory.create(resources, bitmap)
            // The bitmap becomes a circular start drawable on the name text, so in right-to-left
            // layouts it sits on the right.
            bitmapDrawable.isCircular = true
            requireView().findViewById<TextView>(R.id.profile_text).setCompoundDrawablesRelativeWithIntrinsicBounds(
                bitmapDrawable, null, null, null)
        }

        override fun onBitmapFailed(errorDrawable: Drawable?) {
            // Clearing the drawables keeps a failed load from leaving an older picture beside the
            // new name.
            requireView().findViewById<TextView>(R.id.profile_text).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, null, null, null)
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

        }
    }

    fun scrollToFirstTab() {
        // Moves to page 0 with a smooth scroll, which also triggers onPageSelected and sets
        // pageChanged.
        requireView().findViewById<ViewPager>(R.id.view_pager).setCurrentItem(0, true)
    }

    // Support fragment 28.0.0 has no requireView().
    private fun requireView(): View = view!!

    class ProfilePagerAdapter constructor(
        private val context: Context,
        private val uid: String?,
        fragmentManager: FragmentManager
    ) : FragmentPagerAdapter(fragmentManager) {

        /**
         * FragmentPagerAdapter calls this only for pages not already in the fragment manager, so
         * each page is created once and reused afterward.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> UserProfileFragment.newInstance(null, uid ?: "")
                1 -> FriendsFragment()
                2 -> FavoritesFragment()
                else -> {
                    // With a count of 3, positions above 2 are never requested. This branch only
                    // keeps the when exhaustive.
                    FavoritesFragment()
                }
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                0 -> context.getString(R.string.tab_my_lists)
                1 -> context.getString(R.string.tab_friends)
                else -> context.getString(R.string.tab_favorites)
            }
        }

        override fun getCount(): Int {
            return 3
        }
    }
}
