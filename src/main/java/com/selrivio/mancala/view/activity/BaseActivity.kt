package com.selrivio.mancala.view.activity

import androidx.appcompat.app.AppCompatActivity

/** Base of every screen: an AppCompatActivity (a LifecycleOwner for the LiveData the screens observe). */
open class BaseActivity : AppCompatActivity()
