package se.lanladex.app.ui

/**
 * Det synliga tillståndet för en rad i utkorgen.
 */
enum class RowState {
    SENDING,

    WAITING,

    REFUSED,

    INCOMPLETE,
}
