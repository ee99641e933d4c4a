// Stand-in for PultusORM's PultusORMCondition (ninja.sakib.pultusorm.core): a WHERE clause whose values are SQL parameters.
package ninja.sakib.pultusorm.core

class PultusORMCondition private constructor(
        internal val whereClause: String,
        internal val whereArgs: Array<String>) {

    class Builder {
        private val clause = StringBuilder()
        private val args = ArrayList<String>()

        fun eq(key: String, value: Any): Builder {
            clause.append(key).append(" = ?")
            args.add(value.toString())
            return this
        }

        fun and(): Builder {
            clause.append(" AND ")
            return this
        }

        fun build(): PultusORMCondition = PultusORMCondition(clause.toString(), args.toTypedArray())
    }
}
