// Stand-in for Material's MaterialButton (the material AAR does not resolve under Maven): a plain Button.
package com.google.android.material.button

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class MaterialButton(context: Context, attrs: AttributeSet?) : Button(context, attrs)
