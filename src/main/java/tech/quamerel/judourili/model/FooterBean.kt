/*
 * Empty class marked @Keep, declaring no fields or methods at all.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

@Keep
class FooterBean
