package com.example

/** The screens that the app's content switches between. */
enum class Screen { Splash, Portal }
