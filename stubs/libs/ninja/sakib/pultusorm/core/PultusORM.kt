// Stand-in for PultusORM (ninja.sakib.pultusorm.core): keeps entity rows in an Android SQLite database file, one table per class.
package ninja.sakib.pultusorm.core

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Stores rows in the database file [name] under [path]. Each entity class gets a table named
 * after it, with one text column per declared field; the entities the app stores hold only
 * strings. Every call opens the file and closes it again, so instances the app never closes
 * leave nothing open.
 */
class PultusORM(name: String, path: String) {
    private val file = File(path, name)

    fun save(entity: Any): Boolean {
        val values = ContentValues()
        for (field in fields(entity)) {
            values.put(field.name, field.get(entity)?.toString())
        }
        return open(entity).use { it.insert(table(entity), null, values) != -1L }
    }

    fun find(entity: Any): List<Any> {
        val rows = ArrayList<Any>()
        open(entity).use { db ->
            db.query(table(entity), null, null, null, null, null, null).use { cursor ->
                while (cursor.moveToNext()) {
                    val row = entity.javaClass.newInstance()
                    for (field in fields(entity)) {
                        field.set(row, cursor.getString(cursor.getColumnIndexOrThrow(field.name)))
                    }
                    rows.add(row)
                }
            }
        }
        return rows
    }

    fun delete(entity: Any, condition: PultusORMCondition): Boolean {
        open(entity).use { it.delete(table(entity), condition.whereClause, condition.whereArgs) }
        return true
    }

    /** Nothing stays open between calls, so there is nothing to close. */
    fun close() {
    }

    private fun open(entity: Any): SQLiteDatabase {
        val db = SQLiteDatabase.openOrCreateDatabase(file, null)
        db.execSQL("CREATE TABLE IF NOT EXISTS ${table(entity)} (" +
                fields(entity).joinToString { "${it.name} TEXT" } + ")")
        return db
    }

    private fun table(entity: Any): String = entity.javaClass.simpleName

    private fun fields(entity: Any): List<Field> = entity.javaClass.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
}
