/*
 * Pairs a stone's kind with the Android View that shows it.
 */
package com.selrivio.mancala.model

import android.view.View

class Stone(val type: StoneType,val view: View)
