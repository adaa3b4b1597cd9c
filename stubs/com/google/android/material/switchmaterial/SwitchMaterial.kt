// Stand-in for Material's SwitchMaterial (the material AAR does not resolve under Maven): a plain Switch.
package com.google.android.material.switchmaterial

import android.content.Context
import android.util.AttributeSet
import android.widget.Switch

class SwitchMaterial(context: Context, attrs: AttributeSet?) : Switch(context, attrs)
