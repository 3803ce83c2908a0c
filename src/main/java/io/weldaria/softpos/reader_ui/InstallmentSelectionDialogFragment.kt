/*
 * Shows installment options in a three-column grid inside a bottom sheet and reports the outcome
 * through UIStateManager.installmentSelection. newInstance puts the options into the arguments as
 * a Parcelable list. The inner adapter highlights the tapped card and passes its position back,
 * which enables the confirm button. Confirming emits Selected with that option's installment count
 * and dismisses. Cancelling or dismissing in any other way emits Cancelled, and a shared flag
 * keeps Cancelled from following a confirmed choice.
 */
package io.weldaria.softpos.reader_ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import io.weldaria.softpos.R

class InstallmentSelectionDialogFragment : BottomSheetDialogFragment() {

    /**
     * -1 means nothing is chosen yet, so the confirm listener ignores clicks until the adapter
     * callback stores a real position.
     */
    private var selectedPosition = -1
    /**
     * Set by every emit, so onCancel and onDismiss, which can both run for one cancellation, send
     * Cancelled only once and never after Selected.
     */
    private var hasEmittedSelectionEvent = false

    companion object {
        private const val ARG_OPTIONS = "installment_options"
        private const val SPAN_COUNT = 3

        fun newInstance(options: ArrayList<InstallmentOption>): InstallmentSelectionDialogFragment {
            return InstallmentSelectionDialogFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(ARG_OPTIONS, options)
                }
            }
        }
    }

    private var adapter: InstallmentAdapter? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Taps outside the sheet no longer cancel it.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_installment_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments the grid is empty, and selectedPosition stays -1, so confirm does
        // nothing.
        val options = arguments?.getParcelableArrayList<InstallmentOption>(ARG_OPTIONS) ?: emptyList()

        val recyclerView = view.findViewById<RecyclerView>(R.id.installments_recycler)
        val confirmButton = view.findViewById<MaterialButton>(R.id.confirm_button)

        // The callback records the position and turns confirm on with the blue tint; the adapter
        // keeps its own highlighted index separately.
        adapter = InstallmentAdapter(options) { position ->
            selectedPosition = position
            confirmButton.isEnabled = true
            confirmButton.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.reader_core_progress_blue)
        }

        recyclerView.layoutManager = GridLayoutManager(requireContext(), SPAN_COUNT)
        recyclerView.adapter = adapter

        confirmButton.setOnClickListener {
            if (selectedPosition >= 0) {
                // selectedPosition indexes the same list the adapter displays, so once set it lies
                // within options.
                val selectedOption = options[selectedPosition]
                // The result of tryEmit is ignored, and the flag below is set either way, so the
                // onDismiss that follows emits nothing.
                UIStateManager.installmentSelection.tryEmit(
                    UIStateManager.InstallmentSelectionEvent.Selected(selectedOption.installmentCount)
                )
                hasEmittedSelectionEvent = true
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onCancel(dialog: android.content.DialogInterface) {
        super.onCancel(dialog)
        emitCancelledIfNeeded()
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        emitCancelledIfNeeded()
    }

    private fun emitCancelledIfNeeded() {
        if (hasEmittedSelectionEvent) return
        hasEmittedSelectionEvent = true
        UIStateManager.installmentSelection.tryEmit(UIStateManager.InstallmentSelectionEvent.Cancelled)
    }

    private inner class InstallmentAdapter(
        private val items: List<InstallmentOption>,
        private val onItemClick: (Int) -> Unit
    ) : RecyclerView.Adapter<InstallmentAdapter.ViewHolder>() {

        /**
         * Row drawn with the selected style, or -1 for none; it is independent of the fragment's
         * selectedPosition.
         */
        private var selectedIndex = -1

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val countText: TextView = itemView.findViewById(R.id.installment_count_text)
            private val planText: TextView = itemView.findViewById(R.id.installment_plan_text)
            /**
             * The item layout's root must be a MaterialCardView, or this cast throws when the
             * holder is created.
             */
            private val cardView: MaterialCardView = itemView as MaterialCardView

            fun bind(item: InstallmentOption, isSelected: Boolean) {
                countText.text = "${item.installmentCount}x"
                planText.text = item.paymentPlan

                if (isSelected) {
                    cardView.strokeColor = ContextCompat.getColor(itemView.context, R.color.reader_core_progress_blue)
                    cardView.strokeWidth = 3
                    cardView.cardElevation = 4f
                } else {
                    cardView.strokeColor = ContextCompat.getColor(itemView.context, R.color.reader_core_progress_gray)
                    cardView.strokeWidth = 1
                    cardView.cardElevation = 0f
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_installment_option, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position], position == selectedIndex)
            holder.itemView.setOnClickListener {
                val previousSelected = selectedIndex
                // bindingAdapterPosition is read at click time because the holder may since have
                // been rebound to another row. For example, tapping row 4 after row 1 sets
                // selectedIndex to 4 and redraws both rows, so only row 4 keeps the thick blue
                // stroke.
                selectedIndex = holder.bindingAdapterPosition
                notifyItemChanged(previousSelected)
                notifyItemChanged(selectedIndex)
                onItemClick(selectedIndex)
            }
        }

        override fun getItemCount(): Int = items.size
    }
}
