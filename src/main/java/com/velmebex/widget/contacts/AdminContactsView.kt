/*
 * Builds a compound contact row. The constructor inflates the layout returned by fetchLayoutRes
 * into this LinearLayout, binds the shared child views, reads two optional image attributes, then
 * calls initViews to show or hide the icons. Subclasses change the layout by overriding
 * fetchLayoutRes, and bind their own extra children by overriding initViews after calling super.
 * Callers fill in the text afterwards with updateViews, which hides each text view whose value is
 * empty.
 */
package com.velmebex.widget.contacts

import android.content.Context
import android.content.res.TypedArray
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.velmebex.common.widget.R

open class AdminContactsView : LinearLayout {

    private lateinit var mContactTypeIcon: ImageView

    lateinit var mContactName: TextView

    lateinit var mContactNum: TextView

    lateinit var mContactAddress: TextView

    private lateinit var mContactAddressCode: TextView

    lateinit var mDistrictView: TextView
    lateinit var mContactRight: ImageView

    // marks an image attribute that was not set
    private val noResId = -1

    /**
     * Both image ids hold noResId until init reads them from the styled attributes, and initViews
     * then uses them to decide which icons are visible.
     */
    private var typeIconRes: Int? = -1
    private var contactRightRes: Int? = noResId

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    open fun fetchLayoutRes(): Int {
        return R.layout.admin_contacts_view_layout
    }


    /**
     * Runs inside each constructor, so any overridden fetchLayoutRes and initViews execute before
     * the subclass constructor finishes. Subclass fields assigned in initViews must therefore have
     * no initializers, or those initializers would reset them afterwards.
     */
    fun init(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(fetchLayoutRes(), this, true)

        mContactTypeIcon = findViewById(R.id.contactsTypeIcon)
        mContactName = findViewById(R.id.contactsName)
        mContactNum = findViewById(R.id.contactsNum)
        mContactAddress = findViewById(R.id.contactsAddress)
        mContactAddressCode = findViewById(R.id.contactsAddressCode)
        mContactRight = findViewById(R.id.contactsRight)
        mDistrictView = findViewById(R.id.cityAddress)

        var array: TypedArray? = null

        try {
            array = context.obtainStyledAttributes(attrs, R.styleable.ContactsView)
            // getResourceId falls back to noResId when the attribute has no value.
            typeIconRes = array?.getResourceId(R.styleable.ContactsView_typeIcon, noResId)
            contactRightRes = array?.getResourceId(R.styleable.ContactsView_contactRightImage, noResId)
        } finally {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            array?.recycle()
        }

        initViews()
    }

    protected open fun initViews() {
        if (typeIconRes == null || typeIconRes != noResId) {
            mContactTypeIcon.visibility = View.VISIBLE

            mContactTypeIcon.setImageResource(typeIconRes!!)
        } else {
            mContactTypeIcon.visibility = View.GONE
            (mContactName.layoutParams as RelativeLayout.LayoutParams).leftMargin = 0
        }

        if (contactRightRes == null || contactRightRes != noResId) {
            mContactRight.visibility = View.VISIBLE

            mContactRight.setImageResource(contactRightRes!!)
        } else {
            mContactRight.visibility = View.GONE
        }
    }

    /**
     * Name and number share one text view, but its visibility depends on the name alone. For
     * example, name "" and number "123" give the text " 123", which stays hidden. addressCode may
     * be null, and TextUtils.isEmpty treats null as empty.
     */
    fun updateViews(name: String = "", number: String = "", address: String, district: String = "", addressCode: String? = "") {
        mContactName.text = "$name $number"
        mContactName.visibility = if (TextUtils.isEmpty(name)) View.GONE else View.VISIBLE

        mDistrictView.text = district
        mDistrictView.visibility = if (district.isEmpty()) View.GONE else View.VISIBLE

        mContactAddress.text = address

        mContactAddress.visibility = if (TextUtils.isEmpty(address)) View.GONE else View.VISIBLE

        mContactAddressCode.text = addressCode
        mContactAddressCode.visibility = if (TextUtils.isEmpty(addressCode)) View.GONE else View.VISIBLE

    }

}
