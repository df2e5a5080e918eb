package se.lanladex.app.ui
