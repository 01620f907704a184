/*
 * Captures the generic type Response<RecommendDateBean> at runtime so Gson can rebuild cached
 * featured-issue pages.
 */
package tech.quamerel.judourili.viewmodel

import com.google.gson.reflect.TypeToken
import tech.quamerel.judourili.model.RecommendDateBean
import tech.quamerel.judourili.model.Response

internal class RecommendDateTypeToken : TypeToken<Response<RecommendDateBean>>()
