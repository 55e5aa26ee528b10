/*
 * Holds one SLA result in which most values come with a display text field, such as speed_sla with
 * speed_sla_text. The actual-outcome, compensation and pno fields are typed Any, so callers must
 * check their runtime type before using them.
 */
package com.velmebex.express.task.data

/**
 * Only speed_level_text is optional; it defaults to null, so a constructor call may leave it out,
 * while every other field must be supplied.
 */
data class SlaResponseData(val actual_finished_at:Any,
                           val actual_finished_at_text:Any,
                           val actual_sla:Any,
                           val actual_sla_text:Any,
                           val compensation_amount:Any,
                           val compensation_rate:Any,
                           val overtime_enabled:Boolean,
                           val pno:Any,
                           val sla_evaluation_category:Int,
                           val sla_evaluation_category_text:String,
                           val speed_cut_time:Int,
                           val speed_cut_time_text:String,
                           val speed_sla:Int,
                           val speed_sla_text:String,
                           val theoretical_finished_at:Double,
                           val theoretical_finished_at_text:String,
                           val theoretical_sla:Int,
                           val theoretical_sla_text:String,
                           val speed_level_text:String? = null)
