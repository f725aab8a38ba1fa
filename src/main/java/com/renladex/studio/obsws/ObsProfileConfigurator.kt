package com.renladex.studio.obsws

/**
 * Returns the OBS encoder ID to use. Currently always the software
 * `obs_x264` encoder; [vendor] and [available] are ignored.
 */
fun pickEncoder(vendor: GpuVendor, available: Set<String>): String = "obs_x264"
