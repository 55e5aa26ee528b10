/*
 * Shows picked images in a RecyclerView grid and, while fewer than the maximum are present, ends
 * the grid with an empty add slot. setImages copies the caller's list and decides whether to
 * append the slot, and getImages returns the list without it. setIsDisplay only takes effect if it
 * is called before setImages. Each ViewHolder binds either the slot or a real image loaded through
 * ImagePicker's loader, then reports item taps to the listener and delete taps to the delete
 * block, both by position.
 */
package com.velmebex.express.issue.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem

class ImageGridAdapter(maxImgCount: Int = 3) : RecyclerView.Adapter<ImageGridAdapter.ViewHolder>() {

	private val imgMaxSize: Int = maxImgCount
	/**
	 * When true, setImages never appends the add slot.
	 */
	private var isDisplay = false
	/**
	 * True while the list's last element is the add slot rather than a real image.
	 */
	private var added = false
	/**
	 * Gates item taps only; delete taps still reach the delete block.
	 */
	private var isEditable = true
	private var list: MutableList<ImageItem>? = null
	private var listener: OnItemClickListener? = null
	private var deleteBlock: ((position: Int) -> Unit)? = null
	private var itemIsVideoBlock: ((position:Int) -> Boolean)?=null
	@DrawableRes
	var unSelectImgRes: Int = 0

	/** The callers read and set the images as a property. */
	var images: List<ImageItem>?
		@JvmName("images") get() = getImages()
		@JvmName("images") set(value) = setImages(value)

	fun getImages(): List<ImageItem>? {
		// Returns a new list without the trailing slot; when there is no slot, the internal list
		// itself is returned.
		return if (this.added) ArrayList(this.list!!.subList(0, this.list!!.size - 1)) else this.list
	}

	fun setImages(list: List<ImageItem>?) {
		this.list = ArrayList(list ?: listOf())
		// a trailing empty item acts as the "add" slot while there is room left
		this.added = this.itemCount < this.imgMaxSize && !this.isDisplay && this.list!!.add(ImageItem())
		notifyDataSetChanged()
	}

	fun setIsDisplay(display: Boolean) {
		this.isDisplay = display
	}

	fun setIsEditable(editable: Boolean) {
		this.isEditable = editable
	}

	fun setOnItemClickListener(listener: OnItemClickListener) {
		this.listener = listener
	}

	fun setOnItemDeleteBlock(block: (position: Int) -> Unit) {
		this.deleteBlock = block
	}

	fun setOnItemIsVideoBlock( block: (position:Int) -> Boolean) {
		this.itemIsVideoBlock = block
	}

	override fun getItemCount(): Int {
		return if (this.list != null) this.list!!.size else 0
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		holder.bind(position)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_image_video, parent, false))
	}

	interface OnItemClickListener {
		fun onItemClick(view: View, position: Int)
	}

	inner class ViewHolder : RecyclerView.ViewHolder, View.OnClickListener {
		private var position: Int = 0

		constructor(itemView: View) : super(itemView)

		fun bind(position: Int) {
			this.itemView.setOnClickListener(this)
			val item = this@ImageGridAdapter.list!![position]
			// The slot is drawn blank with no delete or play icon, and -1 is stored, so a tap on
			// it reports position -1.
			if (this@ImageGridAdapter.added && position == this@ImageGridAdapter.itemCount - 1) {
				this.itemView.findViewById<ImageView>(R.id.iv_img).setImageResource(android.R.color.transparent)
				this.itemView.findViewById<ImageView>(R.id.item_image_video_delete).visibility = View.GONE
				this.itemView.findViewById<ImageView>(R.id.item_image_video_play).visibility = View.GONE
				this.position = -1
			} else {
				// Each side falls back to the logo_width dimension while the view is still
				// unmeasured (size 0).
				ImagePicker.getInstance().imageLoader.displayImage(ExpressApplication.instance().mTopActivity, item.path,
						this.itemView.findViewById<ImageView>(R.id.iv_img),
						if (this.itemView.findViewById<ImageView>(R.id.iv_img).width == 0) this.itemView.resources.getDimension(R.dimen.logo_width).toInt() else this.itemView.findViewById<ImageView>(R.id.iv_img).width,
						if (this.itemView.findViewById<ImageView>(R.id.iv_img).height == 0) this.itemView.resources.getDimension(R.dimen.logo_width).toInt() else this.itemView.findViewById<ImageView>(R.id.iv_img).height)
				this.itemView.findViewById<ImageView>(R.id.item_image_video_delete).visibility = View.VISIBLE
				this.position = position
				// Play icon visibility changes only when a video check has been set.
				itemIsVideoBlock?.let {
					if(it.invoke(position)){
						this.itemView.findViewById<ImageView>(R.id.item_image_video_play).visibility = View.VISIBLE
					}else{
						this.itemView.findViewById<ImageView>(R.id.item_image_video_play).visibility = View.GONE
					}
				}

			}
			this.itemView.setBackgroundResource(this@ImageGridAdapter.unSelectImgRes)
			this.itemView.findViewById<ImageView>(R.id.item_image_video_delete).setOnClickListener(object:View.OnClickListener{
				override fun onClick(v: View?) {
					if(this@ImageGridAdapter.deleteBlock != null){
						// Passes the position given to bind.
						this@ImageGridAdapter.deleteBlock!!(position)
					}
				}
			})
		}
		override fun onClick(v: View) {
			if (this@ImageGridAdapter.listener != null) {
				// Item taps are dropped while the grid is not editable.
				if (this@ImageGridAdapter.isEditable) this@ImageGridAdapter.listener!!.onItemClick(v, this.position)
			}
		}
		
	}
	
}
