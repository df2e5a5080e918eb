package se.lanladex.app.ui

/** The take's number: the part of its id after the last '-'. */
fun takeNumber(takeId: String): String = takeId.substringAfterLast('-')
