/*
 * Shows the trivia rules screen and counts down until the matched trivia game should start, then
 * replaces itself with the game fragment. When CUE data arrives, onCUEDataUpdate fills the labels,
 * picks the first trivia game that matches the current tone and works out how long the rules stay
 * up. startCountDown then drives a CountDownTimer whose ticks update the progress bar and text,
 * play an end sound once and start a camera strobe once near the end. The timer's onFinish passes
 * the same arguments bundle to CUETriviaGameFragment, while media volume is raised on resume, put
 * back on pause, and the timer and sounds are stopped on detach.
 */
package com.selrodor.live.fragments

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.Keep

import com.selrodor.live.R
import com.selrodor.live.analytics.Analytics
import com.selrodor.live.analytics.AnalyticsEvent
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUETone
import com.selrodor.live.model.trivia.TriviaGame
import com.selrodor.live.utils.SupportFragmentUtils
import com.selrodor.live.utils.content.SoundPlayer
import com.selrodor.live.utils.content.TriggerUtils
import com.selrodor.live.utils.content.VolumeUtils

import java.util.concurrent.TimeUnit

@Keep
class CUETriviaInstructionsFragment : BaseCameraFragment() {
    private lateinit var titleLabel: TextView
    private lateinit var bodyRightFirstLabel: TextView
    private lateinit var bodyRightSecondLabel: TextView
    private lateinit var bodyRightThirdLabel: TextView
    private lateinit var bodyLeftFirstLabel: TextView
    private lateinit var bodyLeftSecondLabel: TextView
    private lateinit var bodyLeftThirdLabel: TextView
    private lateinit var countDownProgressBar: ProgressBar
    private lateinit var countDownProgressText: TextView
    /**
     * Only one timer runs at a time, because startCountDown cancels any earlier one before it
     * creates a new one.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set once the strobe has started, so later ticks in the last three seconds do not start it
     * again.
     */
    private var isStrobing = false
    /**
     * Set once the end sound has played, since ticks arrive every few milliseconds and would
     * otherwise replay it on each tick under five seconds.
     */
    private var isEnding = false
    /**
     * Copied from disableTriviaFlash on each data update, and when it is true the strobe step is
     * skipped.
     */
    private var isTorchDisabled = false

    /**
     * Cancelling before nulling stops an old timer from firing onFinish and swapping fragments
     * after it has been replaced.
     */
    private fun resetCountDown() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    /**
     * duration is in milliseconds. Each call logs an analytics event, "trivia_demo" for demo tones
     * and "trivia" otherwise, with the tone's trigger, so repeated data updates log repeatedly.
     */
    private fun startCountDown(duration: Long) {
        val context = this.requireContext()
        val tone = this.tone
        val eventName = if (tone.isDemo) "trivia_demo" else "trivia"
        val analyticsEvent = AnalyticsEvent.AnalyticsEventBuilder(eventName)
        analyticsEvent.param("trigger", tone.trigger)
        Analytics.track(context, analyticsEvent.build())

        this.resetCountDown()

        // The bar's range is in milliseconds, so a 27500 ms countdown gives max 27500 and progress
        // grows toward it.
        countDownProgressBar.max = duration.toInt()
        countDownProgressBar.secondaryProgress = duration.toInt()

        countDownTimer = object : CountDownTimer(duration, COUNT_DOWN_INTERVAL.toLong()) {
            override fun onFinish() {
                // Fills the bar completely, because the last tick can land short of the end.
                countDownProgressBar.progress = countDownProgressBar.max
                // Each guard returns quietly if the fragment has lost its arguments, its view or
                // its attachment, so no fragment transaction is attempted in those cases.
                val args = this@CUETriviaInstructionsFragment.arguments ?: return
                val view = this@CUETriviaInstructionsFragment.view ?: return
                val parent = view.parent as ViewGroup
                if (!this@CUETriviaInstructionsFragment.isAdded) return
                val containerId = parent.id
                val fm = requireFragmentManager()
                val triviaFragment = CUETriviaGameFragment.newInstance(args)
                SupportFragmentUtils.replaceFragment(fm, containerId, triviaFragment, this@CUETriviaInstructionsFragment.tag, true)
            }

            override fun onTick(msUntilFinished: Long) {
                // Elapsed time: with duration 27500 and 20000 ms left, progress is 7500.
                val progress = (duration - msUntilFinished).toInt()
                countDownProgressBar.progress = progress
                // toSeconds truncates, so 4999 ms left shows as 4.
                val seconds = TimeUnit.MILLISECONDS.toSeconds(msUntilFinished)
                val text = getString(R.string.trivia_game_instruction_countdown, seconds)
                countDownProgressText.text = text

                // Triggers at or below 5000 ms left, and only once per fragment.
                if (msUntilFinished <= ENDING_TRIVIA_TIMEOUT && !isEnding) {
                    SoundPlayer.playSound(1, false)
                    this@CUETriviaInstructionsFragment.isEnding = true
                }
                // Triggers at or below 3000 ms left, and the strobe runs for those 3000 ms.
                if (msUntilFinished <= ENDING_STROBE_TIMEOUT && !isStrobing && !isTorchDisabled) {
                    cameraController.startStrobe(0, ENDING_STROBE_TIMEOUT, 50)
                    this@CUETriviaInstructionsFragment.isStrobing = true
                }
            }
        }.start()
    }

    override fun getCameraType(): Int = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.cue_fragment_trivia_instructions, container, false)
    }

    /**
     * Text fields that are null fall back to built-in string resources. If there are no services,
     * no trivia games or no game matching the tone, the labels are still filled but no countdown
     * starts.
     */
    override fun onCUEDataUpdate(cueData: CUEData) {
        this.isTorchDisabled = cueData.disableTriviaFlash
        val res = this.resources
        titleLabel.text = cueData.instructionalViewTitle
            ?: res.getString(R.string.trivia_game_instruction_title)
        bodyRightFirstLabel.text = cueData.instructionalViewBodyRight1
            ?: res.getString(R.string.trivia_game_instruction_01)
        bodyRightSecondLabel.text = cueData.instructionalViewBodyRight2
            ?: res.getString(R.string.trivia_game_instruction_02)
        bodyRightThirdLabel.text = cueData.instructionalViewBodyRight3
            ?: res.getString(R.string.trivia_game_instruction_03)
        bodyLeftFirstLabel.text = cueData.instructionalViewBodyLeft1
            ?: res.getString(R.string.InstructionalViewBodyLeft1)
        bodyLeftSecondLabel.text = cueData.instructionalViewBodyLeft2
            ?: res.getString(R.string.InstructionalViewBodyLeft2)
        bodyLeftThirdLabel.text = cueData.instructionalViewBodyLeft3
            ?: res.getString(R.string.InstructionalViewBodyLeft3)
        val services = cueData.services ?: return
        val games = services.triviaGames ?: return
        val tone = this.tone
        // The first matching game wins, and later games that also match are ignored.
        var triviaGame: TriviaGame? = null
        val iterator = games.iterator()
        while (iterator.hasNext()) {
            val game = iterator.next()
            if (TriggerUtils.matchesTone(game, tone)) {
                triviaGame = game
                break
            }
        }
        if (triviaGame == null) return
        val triggerOffset = TriggerUtils.getTriggerOffset(triviaGame, tone.trigger, tone.detectionLatency)
        // Time remaining until the rules display of the matched game ends
        val duration = tone.timestamp - System.currentTimeMillis() - triggerOffset + triviaGame.rulesDisplayDuration
        // For example, a tone stamped 2000 ms ago with a 500 ms trigger offset and a 30000 ms
        // rules duration gives 30000 - 2000 - 500 = 27500 ms.
        this.startCountDown(duration)
    }

    override fun isRunning(): Boolean = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleLabel = view.findViewById(R.id.instructionalview_title)
        bodyRightFirstLabel = view.findViewById(R.id.instructionalview_bodyright1)
        bodyRightSecondLabel = view.findViewById(R.id.instructionalview_bodyright2)
        bodyRightThirdLabel = view.findViewById(R.id.instructionalview_bodyright3)
        bodyLeftFirstLabel = view.findViewById(R.id.instructionalview_bodyleft1)
        bodyLeftSecondLabel = view.findViewById(R.id.instructionalview_bodyleft2)
        bodyLeftThirdLabel = view.findViewById(R.id.instructionalview_bodyleft3)
        countDownProgressBar = view.findViewById(R.id.instructionalview_progress)
        countDownProgressText = view.findViewById(R.id.instructionalview_progress_text)
        view.findViewById<View>(R.id.instructionalview_progress_container).visibility = View.VISIBLE
    }

    /**
     * Holds the value returned by VolumeUtils on resume so that onPause can pass it back. It
     * starts at -1 before the first resume.
     */
    private var previousVolume = -1


    override fun isToneRequired(): Boolean = true

    override fun onResume() {
        super.onResume()
        val context = this.requireContext()
        previousVolume = VolumeUtils.ensureMediumVolume(context)
    }

    override fun onPause() {
        val context = this.requireContext()
        // The value returned here replaces the stored one, so the next resume and pause pair
        // starts from it.
        previousVolume = VolumeUtils.setMusicVolume(context, previousVolume)
        super.onPause()
    }

    override fun onDetach() {
        // Cancelling here stops ticks from touching the progress views, and stops onFinish from
        // running, once the fragment is detached.
        this.resetCountDown()
        SoundPlayer.stopAll()
        super.onDetach()
    }

    companion object {
        /**
         * Creates a new instance.
         */
        @JvmStatic
        fun newInstance(tone: CUETone): CUETriviaInstructionsFragment {
            val fragment = CUETriviaInstructionsFragment()
            // The tone is stored under "cue:tone", and this same bundle is later handed to
            // CUETriviaGameFragment in onFinish.
            val bundle = Bundle(1)
            bundle.putParcelable("cue:tone", tone)
            fragment.arguments = bundle
            return fragment
        }

        private const val TAG = "CUETriviaInstructionsFr"
        private const val ENDING_STROBE_TIMEOUT = 3000L
        private const val ENDING_TRIVIA_TIMEOUT = 5000L
        /**
         * The tick interval is in milliseconds, so the bar and text update about every 5 ms.
         */
        private const val COUNT_DOWN_INTERVAL = 5
    }
}
