/*
 * Lists the slide and fade directions a transition can be given.
 */
package transition

enum class SlideDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    BOTTOM_TO_TOP,
    TOP_TO_BOTTOM,
    FADE_IN_OUT,
}
