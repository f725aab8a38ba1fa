package com.renladex.studio.obsws

/** Hardware GPU vendor. */
enum class GpuVendor { Nvidia, Amd, Intel, Unknown }
