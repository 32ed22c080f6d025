/*
 * Contract the step fragments cast their host activity to. Each method reports one finished step
 * or a picked question, or asks for the skip dialog.
 */
package pairing

import com.bravora.android.sdk.api.models.response.QuestionResponse

/** What the step screens of the extra-factor pairing flow tell their host (PairExtraTwoFactorActivity). */
interface PairFlowCallbacks {
    fun onFactorStepCompleted()
    fun onKbaQuestionPicked(question: QuestionResponse)
    fun onKbaDone()
    fun onConfirmPhone()
    fun onMobileDone()
    fun onPasscodeDone()
    fun showSkipStepDialog()
    fun showSkipStepDialogFromMenu()
}
