package app.creator.luups.ui.screens

/** Submission-consent fallback literals. */
object SubmissionTerms {
    /** The rendered fallback's "Last updated" date label. */
    const val fallbackUpdatedLabel: String = "09.12.2024"

    /** Fallback submission terms text. */
    val fallbackText: String =
        ("\nYou are only permitted to submit content that you have created yourself, " +
            "or where the creator of the content has approved the submission. You " +
            "cannot submit photos or videos without the approval of the person(s) " +
            "featured in the photo or video. If the person(s) is under 13 years old, " +
            "you must have approval from their guardians. It is not allowed to submit " +
            "photos or videos that have been generated or manipulated using AI." +
            "\n\nBy submitting photos, videos, and other content, all user rights are " +
            "transferred to the company organizing the media collection ({customer_name})." +
            " These rights are unlimited and perpetual, allowing the content to be " +
            "freely used for public purposes as defined by the media collector, " +
            "including use in marketing." +
            "\n\nBrightframe Ltd uses AI in the administration of submitted content, " +
            "including categorization and verification of the content's legitimacy." +
            "\n\nI have read and agree to the terms above.\n").trim()
}
