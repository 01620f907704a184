/*
 * Float extension that converts a dp value to whole pixels by handing it to DensityBase.dpToPx,
 * callable from Java through the DensityKt class.
 */
@file:JvmName("DensityKt")

package density

fun Float.dpToPx(): Int = DensityBase.dpToPx(this)
