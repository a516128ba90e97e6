/*
 * Shows the instruction list for the CUEData held by the activity's shared CUEDataViewModel. On
 * attach it finds the RecyclerView child, gives it a vertical layout, and starts observing the
 * view model's cueData. On detach it stops observing. Each non-null emission is merged through
 * CueContentBuilder and shown through a new adapter. The context must be an AppCompatActivity,
 * since it is cast both for the view model and as the observer's owner.
 */
package com.selrodor.live.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUEInstruction
import com.selrodor.live.utils.LiveDataUtils
import com.selrodor.live.utils.content.CueContentBuilder
import com.selrodor.live.viewmodel.CUEDataViewModel

class CUEInstructionsView(context: Context, attrs: AttributeSet?): FrameLayout(context, attrs) {
    /**
     * This is set in onAttachedToWindow before observing starts, so renderInstructions never runs
     * before it exists.
     */
    private lateinit var instructionsList: RecyclerView
    /**
     * Null data is ignored, and the list keeps whatever adapter it already has.
     */
    private val dataObserver = Observer<CUEData?> { data ->
        data?.let {
            renderInstructions(it)
        }
    }
    /**
     * The getter resolves the view model again on each access. Because ViewModelProviders returns
     * the activity's single instance, attach and detach use the same LiveData.
     */
    private val liveData: LiveData<CUEData?>
        get() = ViewModelProviders.of(context as AppCompatActivity).get(CUEDataViewModel::class.java).cueData

    /**
     * Holds a fixed array that is never updated; new data replaces the whole adapter.
     */
    private class InstructionsAdapter(context: Context, private val items: Array<CUEInstruction>): RecyclerView.Adapter<InstructionsAdapter.InstructionViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        override fun getItemCount(): Int
        {
            return items.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): InstructionViewHolder
        {
            val view = inflater.inflate(R.layout.cue_li_instruction, viewGroup, false)
            return InstructionViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: InstructionViewHolder, position: Int)
        {
            val currentItem = items[position]
            viewHolder.titleView.text = currentItem.title
            viewHolder.subtitleView.text = currentItem.subtitle
            // The image field is used as a resource id, not as a URL.
            viewHolder.imageView.setImageResource(currentItem.image)
        }

        inner class InstructionViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
        {
            val titleView: TextView = itemView.findViewById(R.id.cue_li_instruction_title)
            val subtitleView: TextView = itemView.findViewById(R.id.cue_li_instruction_subtitle)
            val imageView: ImageView = itemView.findViewById(R.id.cue_li_instruction_image)
        }
    }

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()
        instructionsList = findViewById(R.id.cue_instructions_list)
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        instructionsList.layoutManager = layoutManager
        LiveDataUtils.reObserve(liveData, context as AppCompatActivity, dataObserver)
    }

    override fun onDetachedFromWindow()
    {
        // The observer is removed before super runs, so a detached view stops rendering new data.
        liveData.removeObserver(dataObserver)
        super.onDetachedFromWindow()
    }

    private fun renderInstructions(data: CUEData)
    {
        val base = data.instructions
        val merged = CueContentBuilder.mergeInstructions(context, base)
        // Each emission builds a fresh adapter, which resets the list instead of animating
        // changes.
        instructionsList.adapter = InstructionsAdapter(context, merged)
    }
}
