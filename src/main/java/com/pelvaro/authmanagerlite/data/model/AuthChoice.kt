package com.pelvaro.authmanagerlite.data.model

/** The sign-in choice taken from a request token choices document: its protocol and where it starts. */
class AuthChoice {
    var protocol: String = ""
    var location: String = ""
    var authType: String = ""
}
