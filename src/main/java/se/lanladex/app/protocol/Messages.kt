package se.lanladex.app.protocol
