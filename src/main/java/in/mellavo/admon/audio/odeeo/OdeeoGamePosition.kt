/*
 * Computes where the Odeeo logo ad icon sits on screen and how large it is, then applies both to
 * an AdUnit. setLogoPosition recalculates the icon position, x and y offsets, and size from the
 * game id, UI variant, tablet flag, screen size and display cutout. Only after that does it pass
 * these values to the ad unit. On Android 10 and later, phone layouts read the cutout's safe inset
 * in pixels, convert it to dp, and use it to push the icon clear of a notch. On older devices, or
 * when reading the cutout fails, the inset stays 0.
 */
package `in`.mellavo.admon.audio.odeeo

import android.content.res.Resources
import android.os.Build
import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger
import io.odeeo.sdk.AdPosition.IconPosition
import io.odeeo.sdk.AdUnit

class OdeeoGamePosition {

    /**
     * Starts as null, but every branch of updateLogoPosition assigns it, so the force unwrap in
     * setLogoPosition holds after an update.
     */
    private var position: IconPosition? = null
    private var size = 0
    private var xOffset = 0
    private var yOffset = 0

    /**
     * The fields are not reset between calls; each branch overwrites position and both offsets
     * itself.
     */
    private fun updateLogoPosition(gameId: Int, uiVariant: Int) {
        val isTablet = AndroidDeviceUtil.isTablet()
        val height = AndroidDeviceUtil.getScreenHeight().toDouble()
        val width = AndroidDeviceUtil.getScreenWidth().toDouble()
        // Height divided by width. Only game 17 uses it.
        val ratio = height / width
        // display cutout inset in dp, stays 0 when unavailable
        var cutoutInsetDp = 0.0


        // The branch is chosen by game id first and then by UI variant. Any id not listed falls to
        // the top-left corner with zero offsets.
        when (gameId) {
            9 -> {
                position = IconPosition.CenterRight
                if (isTablet) {
                    xOffset = 0
                    // Tablets move the icon further up than phones, -60 against -20, with
                    // CenterRight as the anchor.
                    yOffset = -60
                } else {
                    xOffset = 0
                    yOffset = -20
                }
            }

            10 -> {
                xOffset = 0
                // Variants 0 and 7 anchor at the top center; every other variant anchors at the
                // bottom left.
                if (uiVariant == 0 || uiVariant == 7) {
                    position = IconPosition.TopCenter
                    xOffset = 13
                    if (isTablet) {
                        yOffset = 70
                    } else {
                        try {
                            // The cutout API exists only from Android 10. If the activity is null,
                            // the force unwrap throws inside this try, so the error is logged and
                            // the inset stays 0.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Android 10
                                val cutout = AdmonMediationSettings.instance.activity!!.windowManager.defaultDisplay
                                    .cutout
                                val metrics = Resources.getSystem().displayMetrics
                                if (cutout != null) {
                                    // safeInsetTop is in pixels, so it is divided by density to
                                    // get dp. For example, 96 px at density 3.0 gives 32 dp.
                                    cutoutInsetDp = Math.round(cutout.safeInsetTop / metrics.density)
                                        .toDouble()
                                }
                            }
                        } catch (e: Exception) {
                            Logger.e("Audio:", "Odeeo: exception while updating Odeeo logo ad position", e)
                        }
                        // Uses the larger of the inset and 85. A 32 dp inset gives 85, while a 100
                        // dp inset gives 100.
                        yOffset = Math.max(cutoutInsetDp.toInt(), 85)
                    }
                } else {
                    position = IconPosition.BottomLeft
                    if (AndroidDeviceUtil.isTablet()) {
                        yOffset = 10
                    } else {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Android 10
                                val cutout = AdmonMediationSettings.instance.activity!!.windowManager.defaultDisplay
                                    .cutout
                                val metrics = Resources.getSystem().displayMetrics
                                if (cutout != null) {
                                    // The bottom inset is used here because the icon is anchored
                                    // at the bottom.
                                    cutoutInsetDp = Math.round(cutout.safeInsetBottom / metrics.density)
                                        .toDouble()
                                }
                            }
                        } catch (e: Exception) {
                            Logger.e("Audio:", "Error in setting odeeo audio ads UI", e)
                        }
                        // Adds 10 to the inset with a floor of 15. An inset of 24 gives 34, and an
                        // inset of 0 gives 15.
                        yOffset = Math.max(cutoutInsetDp + 10, 15.0).toInt()
                    }
                }
            }

            14 -> {
                // Same anchor and offsets as game 9.
                position = IconPosition.CenterRight
                if (AndroidDeviceUtil.isTablet()) {
                    xOffset = 0
                    yOffset = -60
                } else {
                    xOffset = 0
                    yOffset = -20
                }
            }

            20 -> {
                val dm = Resources.getSystem().displayMetrics
                // width divided by densityDpi is the width in inches, which is then scaled by
                // 2.57. For example, 1080 px at 420 dpi is about 2.571, so the ratio is about 1.0
                // and xOffset becomes 6.
                val widthRatio = (width.toFloat() / dm.densityDpi) / 2.57f
                // For example, 2340 px at 420 dpi is about 5.571, so heightRatio is about 1.004
                // and the y offset below comes out at 65 plus the inset.
                val heightRatio = (height.toFloat() / dm.densityDpi) / 5.55f
                // Variant 11 stays flush with the top edge and skips the cutout check.
                if (uiVariant == 11) {
                    position = IconPosition.TopCenter
                    xOffset = (6 * widthRatio).toInt()
                    yOffset = 0
                    if (isTablet) {
                        xOffset = (4 * widthRatio).toInt()
                        size = 120
                    }
                } else {
                    position = IconPosition.TopCenter
                    xOffset = (6 * widthRatio).toInt()
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // Android 10
                            val cutout = AdmonMediationSettings.instance.activity!!.windowManager.defaultDisplay
                                .cutout
                            if (cutout != null) {
                                cutoutInsetDp = Math.round(cutout.safeInsetTop / dm.density)
                                    .toDouble()
                            }
                        }
                    } catch (e: Exception) {
                        Logger.e("Audio:", "Odeeo: exception while updating Odeeo logo ad position", e)
                    }
                    // Unlike the other branches, this one adds the inset on top of the scaled
                    // offset instead of taking a maximum. A 32 dp inset with heightRatio 1.0 gives
                    // 97.
                    yOffset = (65 * heightRatio).toInt() + cutoutInsetDp.toInt()
                    if (isTablet) {
                        xOffset = (4 * widthRatio).toInt()
                        // Tablets recompute both offsets with their own factors and keep the same
                        // inset.
                        yOffset = (69 * heightRatio).toInt() + cutoutInsetDp.toInt()
                        size = 120
                    }
                }
            }

            22 -> {
                // Variant 7 anchors at the top center, variant 10 at the bottom right, and any
                // other variant at the top right.
                if (uiVariant == 7) {
                    position = IconPosition.TopCenter
                    xOffset = 0
                    if (isTablet) {
                        yOffset = 70
                    } else {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Android 10
                                val cutout = AdmonMediationSettings.instance.activity!!.windowManager.defaultDisplay
                                    .cutout
                                val metrics = Resources.getSystem().displayMetrics
                                if (cutout != null) {
                                    cutoutInsetDp = Math.round(cutout.safeInsetTop / metrics.density)
                                        .toDouble()
                                }
                            }
                        } catch (e: Exception) {
                            Logger.e("Audio:", "Odeeo: exception while updating Odeeo logo ad position", e)
                        }
                        // Uses a floor of 25, so a 0 inset gives 25 and a 40 dp inset gives 40.
                        yOffset = Math.max(cutoutInsetDp.toInt(), 25)
                    }
                } else if (uiVariant == 10) {
                    position = IconPosition.BottomRight
                    xOffset = 0
                    if (isTablet) {
                        yOffset = 10
                    } else {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Android 10
                                val cutout = AdmonMediationSettings.instance.activity!!.windowManager.defaultDisplay
                                    .cutout
                                val metrics = Resources.getSystem().displayMetrics
                                if (cutout != null) {
                                    cutoutInsetDp = Math.round(cutout.safeInsetBottom / metrics.density)
                                        .toDouble()
                                }
                            }
                        } catch (e: Exception) {
                            Logger.e("Audio:", "Odeeo: exception while updating Odeeo logo ad position", e)
                        }
                        // An inset of 20 gives 30, and an inset of 0 gives 15.
                        yOffset = Math.max(cutoutInsetDp.toInt() + 10, 15)
                    }
                } else {
                    position = IconPosition.TopRight
                    xOffset = 0
                    if (isTablet) {
                        yOffset = 135
                    } else {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Android 10
                                val cutout = AdmonMediationSettings.instance.activity!!.windowManager.defaultDisplay
                                    .cutout
                                val metrics = Resources.getSystem().displayMetrics
                                if (cutout != null) {
                                    cutoutInsetDp = Math.round(cutout.safeInsetTop / metrics.density)
                                        .toDouble()
                                }
                            }
                        } catch (e: Exception) {
                            Logger.e("Audio:", "Odeeo: exception while updating Odeeo logo ad position", e)
                        }
                        // Adds 40 to the inset with a floor of 70. An inset of 0 gives 70, and an
                        // inset of 35 gives 75.
                        yOffset = Math.max(cutoutInsetDp.toInt() + 40, 70)
                    }
                }
            }

            17 -> if (uiVariant == 1) {
                position = IconPosition.CenterLeft
                if (isTablet) {
                    xOffset = 5
                    yOffset = 210
                } else {
                    xOffset = 2
                    yOffset = 140
                    // Shorter screens lower the phone offset. A 1600x1080 screen (ratio 1.48)
                    // gives 110, a 2000x1080 screen (ratio 1.85) gives 125, and a 2400x1080 screen
                    // (ratio 2.22) keeps 140.
                    if (ratio <= 1.7777777777777777) {
                        yOffset -= 30
                    } else if (ratio <= 1.8888888888888888) {
                        yOffset -= 15
                    }
                }
            } else {
                position = IconPosition.TopRight
                if (isTablet) {
                    xOffset = 5
                    yOffset = 5
                } else {
                    xOffset = 0
                    yOffset = 0
                }
            }

            // Games 11, 15 and 31 share one layout. Variant 2 anchors at the center left, variant
            // 10 at the bottom right, and any other variant at the center right.
            11, 15, 31 -> {
                xOffset = 0
                if (uiVariant == 2) {
                    position = IconPosition.CenterLeft
                    yOffset = if (AndroidDeviceUtil.isTablet()) -60 else -20
                } else if (uiVariant == 10) {
                    position = IconPosition.BottomRight
                    if (AndroidDeviceUtil.isTablet()) {
                        yOffset = 10
                    } else {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // Android 10
                                val cutout = AdmonMediationSettings.instance.activity!!.windowManager.defaultDisplay
                                    .cutout
                                val metrics = Resources.getSystem().displayMetrics
                                if (cutout != null) {
                                    cutoutInsetDp = Math.round(cutout.safeInsetBottom / metrics.density)
                                        .toDouble()
                                }
                            }
                        } catch (e: Exception) {
                            Logger.e("Audio:", "Error in setting odeeo audio ads UI", e)
                        }
                        // Same formula as the bottom-left branch of game 10, with a floor of 15.
                        yOffset = Math.max(cutoutInsetDp + 10, 15.0).toInt()
                    }
                } else {
                    position = IconPosition.CenterRight
                    yOffset = if (AndroidDeviceUtil.isTablet()) -60 else -20
                }
            }
            else -> {
                // Fallback for game ids that are not listed above.
                position = IconPosition.TopLeft
                xOffset = 0
                yOffset = 0
            }
        }
        // The size is set here after the branch, whichever branch ran: 70 on phones and 90 on
        // tablets.
        size = 70
        if (isTablet) size = 90
    }

    /**
     * Each call recalculates everything, so screen size and cutout are read fresh before the
     * position and size are applied to the ad unit.
     */
    fun setLogoPosition(adUnit: AdUnit, gameId: Int, uiVariant: Int) {
        updateLogoPosition(gameId, uiVariant)

        adUnit.setIconPosition(position!!, xOffset, yOffset)
        adUnit.setIconSize(size)
    }
}
