/*
 * Captures the generic type Response<ColorBean> at runtime so Gson can deserialize cached colours.
 */
package tech.quamerel.judourili.viewmodel

import com.google.gson.reflect.TypeToken
import tech.quamerel.judourili.model.ColorBean
import tech.quamerel.judourili.model.Response

internal class ColorTypeToken : TypeToken<Response<ColorBean>>()
