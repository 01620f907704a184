/*
 * Creates ViewModels for ViewModelProvider by looking up a Dagger multibound map from class to
 * Provider, so each ViewModel arrives with its injected dependencies.
 */
package tech.quamerel.judourili.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

@Singleton
class ViewModelProviderFactory @Inject constructor(
    private val mCreators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        var creator: Provider<out ViewModel>? = mCreators[modelClass]
        // With no exact key, take the first registered subclass of modelClass, so map iteration
        // order decides among several matches.
        if (creator == null) {
            for ((key, value) in mCreators) {
                if (modelClass.isAssignableFrom(key)) {
                    creator = value
                    break
                }
            }
        }
        // Classes with no exact or subclass entry fail with IllegalArgumentException.
        require(creator != null) { "unknown model class $modelClass" }
        try {
            @Suppress("UNCHECKED_CAST")
            return creator.get() as T
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

    }
}
