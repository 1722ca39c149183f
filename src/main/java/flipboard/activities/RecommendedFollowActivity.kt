/*
 * Shows one proposed topic to follow, built from cached branch properties that the view model
 * loads, and ends onboarding whether the user follows or skips. onCreate binds the views, then
 * fetches the properties. If none come back, it finishes with a cancelled result carrying a
 * failure flag. Otherwise it fills in the name, proposition text and avatar and wires the two
 * buttons. Each button rewrites the stored topic list through UserStateHolder, saves it, logs an
 * exit event through the view model and then finishes onboarding.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import model.BranchProperties as PageController
import flipboard.gui.ViewBindings
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.TopicInfo
import app.res3.DrawableIds
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import userstate.UserStateHolder
import app.ads2.CrashReporter
import app.ads2.ImageManager

class RecommendedFollowActivity : HiltRecommendedFollowActivity() {
    lateinit var loadingView: View
    lateinit var userTitleView: TextView
    lateinit var followPropositionView: TextView
    lateinit var skipButton: View
    lateinit var followButton: View
    lateinit var avatarView: ImageView
    /**
     * Assigned only in showProposition, so it stays uninitialized when onCreate takes the error
     * path.
     */
    lateinit var branchProperties: PageController

	private val viewModel: RecommendedFollowViewModel by viewModels()
	/**
	 * Used only as the colour of the placeholder avatar when the properties carry no image URL.
	 */
	private val accentColor: Int by ViewBindings.bindColor(this, DrawableIds.accent_color)

    private fun showProposition(properties: PageController) {
        this.branchProperties = properties

        loadingView.visibility = View.GONE
        followButton.visibility = View.VISIBLE
        skipButton.visibility = View.VISIBLE

        // Takes the first space-separated word, so "Ana Lopez" gives "Ana"; a name without spaces
        // is used whole.
        val firstNameMaybe = properties.userName.split(" ").first()

        userTitleView.text = properties.userName
        // The string resource is formatted with the first name, then the topic title, in that
        // order.
        followPropositionView.text =
            getString(StringRes.recommended_follow_proposition).format(firstNameMaybe, properties.topicTitle)
        // With no URL, a placeholder is drawn from the first name and accent colour; otherwise the
        // image is loaded and cropped to a circle.
        if (properties.imageUrl == null) {
            val drawable = SectionCoverUtil.createPlaceholderDrawable(
                this,
                firstNameMaybe,
                accentColor
            )
            avatarView.setImageDrawable(drawable)
        } else {
            ImageManager.with(this).load(properties.imageUrl).circleCrop().into(avatarView)
        }
    }

    private fun onFollowClick(properties: PageController, view: View) {
        // user has tapped the follow button

        setResult(2)

        // The stored list is copied, changed, handed back with setTopics and only then persisted
        // by save, so the change survives only if both calls run.
        val topics = UserStateHolder.getTopics()
        val topicsMutable = topics.toMutableList()
        val newTopic = TopicInfo(properties.topicId, null, true)
        topicsMutable.add(newTopic)
        UserStateHolder.setTopics(topicsMutable)
        UserStateHolder.save(this)

        viewModel.trackExit(followed = true)
        UserStateHolder.finishOnboarding(this)
    }

    private fun onSkipClick(properties: PageController, view: View) {
        val skippedTopic = properties

        val topics = UserStateHolder.getTopics()
        val topicsMutable = topics.toMutableList()
        // removeIf drops every entry whose remoteid equals the proposed topicId. If nothing
        // matches, the list is unchanged but is still saved.
        topicsMutable.removeIf { t -> matchesTopic(skippedTopic, t) }
        UserStateHolder.setTopics(topicsMutable)
        UserStateHolder.save(this)

        viewModel.trackExit(followed = false)
        UserStateHolder.finishOnboarding(this)
    }

    private fun matchesTopic(corresponding: PageController, topic: TopicInfo): Boolean {
        return topic.remoteid == corresponding.topicId
    }

    /**
     * The exception is reported before the activity closes with RESULT_CANCELED plus a
     * "branch_failure" extra, which separates this case from a cancel without that extra.
     */
    private fun onBranchError(exception: Throwable) {
        CrashReporter.recordException(exception)
        exception.printStackTrace()

        val intent = Intent()
        intent.putExtra("branch_failure", true)
        setResult(Activity.RESULT_CANCELED, intent)

        finish()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(StringIds.recommended_follow_activity)
        loadingView = findViewById(IdRes.recommended_follow_activity_is_loading_view)
        userTitleView = findViewById(IdRes.recommended_follow_activity_name_view)
        avatarView = findViewById(IdRes.recommended_follow_activity_avatar_view)
        followPropositionView = findViewById(IdRes.recommended_follow_activity_proposition_view)
        skipButton = findViewById(IdRes.recommended_follow_activity_skip_view)
        followButton = findViewById(IdRes.recommended_follow_activity_follow_button)

        // A null result takes the error path, and the early return leaves the views empty, the
        // buttons without listeners and no enter event logged.
        val propertiesMaybe = viewModel.fetchBranchProperties(this)
        if (propertiesMaybe == null) {
            onBranchError(IllegalStateException("No branch properties given to open recommended follow activity"))
            return
        }
        showProposition(propertiesMaybe)

        // Follow the proposed topic
        followButton.setOnClickListener {
            // Both listeners capture the non-null propertiesMaybe directly rather than reading the
            // lateinit branchProperties field.
            onFollowClick(propertiesMaybe, it)
        }

        // Skip: remove the proposed topic from the followed topics
        skipButton.setOnClickListener {
            onSkipClick(propertiesMaybe, it)
        }

        viewModel.trackEnter()
    }


    companion object {
        /**
         * Starts the screen with an explicit intent that has no extras, since the activity gets
         * its data from the view model.
         */
        fun launch(activity: FlipboardActivity) {
            val intent = Intent(activity, RecommendedFollowActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun usageActivityName(): String = "recommended_follow_on_first_launch_activity"
}
