/*
 * Stand-in for Kotlin Android Extensions, which the build does not run: the view properties that it
 * generates for layout fragment_transferring, each the fragment's view of that id.
 */
package kotlinx.android.synthetic.main.fragment_transferring

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.norvemex.mb.datamigration.R

/**
 * Each property here looks its view up again on every read and throws a NullPointerException when
 * the fragment has no view. The properties that Kotlin Android Extensions generates keep a cache
 * of views by id and give null when the fragment has no view.
 */
val Fragment.text_title: TextView get() = view!!.findViewById(R.id.text_title)
val Fragment.progress_bar: ProgressBar get() = view!!.findViewById(R.id.progress_bar)
val Fragment.image_contact: ImageView get() = view!!.findViewById(R.id.image_contact)
val Fragment.contact_group: LinearLayout get() = view!!.findViewById(R.id.contact_group)
val Fragment.image_mail: ImageView get() = view!!.findViewById(R.id.image_mail)
val Fragment.mail_group: LinearLayout get() = view!!.findViewById(R.id.mail_group)
val Fragment.image_call_log: ImageView get() = view!!.findViewById(R.id.image_call_log)
val Fragment.call_log_group: LinearLayout get() = view!!.findViewById(R.id.call_log_group)
val Fragment.image_calendar: ImageView get() = view!!.findViewById(R.id.image_calendar)
val Fragment.calendar_group: LinearLayout get() = view!!.findViewById(R.id.calendar_group)
val Fragment.image_image: ImageView get() = view!!.findViewById(R.id.image_image)
val Fragment.image_group: LinearLayout get() = view!!.findViewById(R.id.image_group)
val Fragment.image_video: ImageView get() = view!!.findViewById(R.id.image_video)
val Fragment.video_group: LinearLayout get() = view!!.findViewById(R.id.video_group)
val Fragment.image_audio: ImageView get() = view!!.findViewById(R.id.image_audio)
val Fragment.audio_group: LinearLayout get() = view!!.findViewById(R.id.audio_group)
val Fragment.image_sd_image: ImageView get() = view!!.findViewById(R.id.image_sd_image)
val Fragment.sd_image_group: LinearLayout get() = view!!.findViewById(R.id.sd_image_group)
val Fragment.image_sd_video: ImageView get() = view!!.findViewById(R.id.image_sd_video)
val Fragment.sd_video_group: LinearLayout get() = view!!.findViewById(R.id.sd_video_group)
val Fragment.image_sd_audio: ImageView get() = view!!.findViewById(R.id.image_sd_audio)
val Fragment.sd_audio_group: LinearLayout get() = view!!.findViewById(R.id.sd_audio_group)
val Fragment.no_item_text: TextView get() = view!!.findViewById(R.id.no_item_text)
val Fragment.no_sd_item_text: TextView get() = view!!.findViewById(R.id.no_sd_item_text)
val Fragment.internal_item_layout: LinearLayout get() = view!!.findViewById(R.id.internal_item_layout)
val Fragment.sd_item_layout: LinearLayout get() = view!!.findViewById(R.id.sd_item_layout)
val Fragment.empty_item_layout: LinearLayout get() = view!!.findViewById(R.id.empty_item_layout)
val Fragment.item_dummy1: TextView get() = view!!.findViewById(R.id.item_dummy1)
val Fragment.item_dummy2: TextView get() = view!!.findViewById(R.id.item_dummy2)
val Fragment.item_dummy3: TextView get() = view!!.findViewById(R.id.item_dummy3)
val Fragment.item_dummy4: TextView get() = view!!.findViewById(R.id.item_dummy4)
val Fragment.item_dummy5: TextView get() = view!!.findViewById(R.id.item_dummy5)
val Fragment.item_dummy6: TextView get() = view!!.findViewById(R.id.item_dummy6)
val Fragment.item_sd_dummy1: TextView get() = view!!.findViewById(R.id.item_sd_dummy1)
val Fragment.item_sd_dummy2: TextView get() = view!!.findViewById(R.id.item_sd_dummy2)
val Fragment.item_sd_dummy3: TextView get() = view!!.findViewById(R.id.item_sd_dummy3)
val Fragment.item_sd_dummy4: TextView get() = view!!.findViewById(R.id.item_sd_dummy4)
val Fragment.item_sd_dummy5: TextView get() = view!!.findViewById(R.id.item_sd_dummy5)
val Fragment.item_sd_dummy6: TextView get() = view!!.findViewById(R.id.item_sd_dummy6)
