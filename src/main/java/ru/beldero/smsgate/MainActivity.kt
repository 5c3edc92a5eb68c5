package ru.beldero.smsgate

import android.app.Activity

class MainActivity : Activity()
