/*
 * Room database holding encrypted records and the sync outbox at schema version 2; create opens
 * the named file and upgrades version 1 stores through MIGRATION_1_2, which moves outbox storage
 * into its own table.
 */
package id.dorlevex.app.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [EncryptedRecord::class, OutboxRecord::class],
    version = 2,
    exportSchema = true,
)
abstract class VaultDatabase : RoomDatabase() {
    abstract fun vaultDao(): VaultDao

    companion object {
        /** Adds the sync_outbox table. */
        val MIGRATION_1_2 =
            object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Column names, types and nullability must match the OutboxRecord entity, or
                    // Room's schema check after migrating fails when the database opens.
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS sync_outbox (" +
                            "id TEXT NOT NULL PRIMARY KEY, " +
                            "ownerId TEXT NOT NULL, sequence INTEGER NOT NULL, " +
                            "createdAt TEXT NOT NULL, attempts INTEGER NOT NULL, " +
                            "state TEXT NOT NULL, lastError TEXT, " +
                            "ciphertext TEXT NOT NULL, nonce TEXT NOT NULL, " +
                            "keyVersion INTEGER NOT NULL)",
                    )
                    // Drops the old outbox rows from encrypted_records; other
                    // records stay.
                    db.execSQL(
                        "DELETE FROM encrypted_records WHERE recordType = 'outbox'",
                    )
                }
            }

        /**
         * Only the 1-to-2 step is registered and no destructive fallback is set, so opening a
         * store at any other older version throws.
         */
        fun create(context: Context): VaultDatabase =
            Room.databaseBuilder(context, VaultDatabase::class.java, "dorlevex-vault.db")
                .addMigrations(MIGRATION_1_2)
                .build()
    }
}
