package dev.specto.example

import android.app.Activity

/**
 * An activity of the example app, traced automatically.
 */
class ExampleActivity : Activity()
