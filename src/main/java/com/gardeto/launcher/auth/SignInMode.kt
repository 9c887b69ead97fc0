package com.gardeto.launcher.auth

/** Which page of the account site the browser sign-in opens. */
enum class SignInMode(val path: String) {
    LOG_IN("login"),
    SIGN_UP("signup"),
}
