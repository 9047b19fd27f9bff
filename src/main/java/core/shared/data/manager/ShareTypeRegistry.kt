package core.shared.data.manager

/**
 * The MIME types the app takes in through ACTION_SEND / ACTION_VIEW: plain text, imported as a
 * draft.
 */
object ShareTypeRegistry {
    private val supportedTypes = listOf("text/plain")

    fun getSupportedTypes(): Collection<String?> = supportedTypes
}
