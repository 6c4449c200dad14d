package polis.app.callrecorder.codec.aac;

/**
 * Declares no members and is visible only inside codec.aac.
 */
class AacPlaceholder {
}
