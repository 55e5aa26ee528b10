// Stand-in for the SearchableSpinner library (com.androidtrip.plugins.searchablespinner, not served from Maven
// Central): a spinner whose items come from the adapter the screen sets (setAdapter) and whose chosen item the screen
// reads (selectedItem). The library's search box over the list is left out: the items are picked from the plain list.
package com.androidtrip.plugins.searchablespinner

import android.content.Context
import android.util.AttributeSet
import android.widget.Spinner

class SearchableSpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Spinner(context, attrs, android.R.attr.spinnerStyle, MODE_DROPDOWN)
