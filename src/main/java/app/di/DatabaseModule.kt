/*
 * Supplies storage objects to the graph: the BaseApplication serves as the Context, Room builds
 * AppDatabase under a @DatabaseInfo-qualified name, and LocalRepository is bound as
 * DataRepository. The database and the DataRepository binding are @Singleton, so one of each
 * exists per AppComponent.
 */
package app.di

import android.content.Context
import androidx.room.Room
import app.repository.DataRepository
import app.repository.LocalRepository
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.db.AppDatabase
import tech.quamerel.judourili.di.DatabaseInfo

@Module
class DatabaseModule {
    @Provides
    @Singleton
    fun provideContext(application: BaseApplication): Context {
        return application
    }

    @Provides
    @Singleton
    fun provideDatabase(@DatabaseInfo dbName: String, context: Context): AppDatabase {
        // If the stored schema version differs and no migration covers the step, Room drops and
        // recreates the tables and their data is lost, instead of throwing. Main-thread queries
        // are not allowed, so the blocking DAO methods throw IllegalStateException on the main
        // thread.
        return Room.databaseBuilder(context, AppDatabase::class.java, dbName).fallbackToDestructiveMigration().build()
    }

    @Provides
    @DatabaseInfo
    fun provideDbName(): String {
        return "judou.db"
    }

    @Provides
    @Singleton
    fun provideDbHelper(appDBHelper: LocalRepository): DataRepository {
        // Callers asking for DataRepository receive this LocalRepository, which Dagger must be
        // able to construct itself, for example through an @Inject constructor.
        return appDBHelper
    }
}
