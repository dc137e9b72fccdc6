/*
 * Keeps the till's offline state in one SQLite file: a one-row catalog snapshot, a journal of
 * sales and the list of till sessions. Each sale is stored as a row whose filterable fields are
 * columns. Its lines, payments, discount, customer and loyalty are packed into one JSON payload by
 * payload(), and querySales unpacks that payload with linesOf and paymentsOf. A pending sale gets
 * a later next_try_at from markRetry after each failure until markSent or markKept settles it, and
 * purge later deletes sent rows whose sent_at is older than the retention. Sessions carry their
 * own pending status and a separate closed flag, and sessionTotals sums their sales' payments per
 * method.
 */
package ci.digitera.thyrka.caisse.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base locale de la caisse, support du mode hors-ligne :
 *
 *   • les ventes sont journalisées ici et restent en attente ("pending")
 *     jusqu'à leur envoi.
 *   • l'état "sent" garde le ticket consultable jusqu'à la purge ; "kept"
 *     isole les ventes refusées pour intervention au lieu de les perdre.
 *   • le snapshot catalogue est mis en cache pour démarrer et vendre
 *     hors-ligne, et les sessions de caisse sont suivies localement.
 */
class LocalDb(context: Context) : SQLiteOpenHelper(context, "caisse.db", null, 1) {

    /**
     * Runs only when the database file is first created; with the schema at version 1, these
     * statements are the whole schema.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // The check on id = 1 limits the table to a single row, which saveSnapshot replaces on
        // each call.
        db.execSQL("""create table snapshot (id integer primary key check (id = 1),
            json text not null, received_at integer not null)""".trimIndent())
        // attempts and next_try_at default to 0, so a newly inserted pending sale is due at once;
        // sent_at stays null until a sale is sent, and purge's comparison never matches a null
        // sent_at.
        db.execSQL("""create table sales (
                key text primary key, number text not null, cashier_id text not null, cashier_name text not null,
                occurred_at integer not null, session_id text, payload text not null, subtotal real not null, total real not null,
                status text not null default 'pending', server_number text, error text, attempts integer not null default 0,
                offline integer not null default 1, next_try_at integer not null default 0, sent_at integer)""".trimIndent())
        // Matches the status filter plus date order used by pendingSales and keptSales.
        db.execSQL("create index ix_sales_status on sales(status, occurred_at)")
        // status tracks whether the opening was sent, while closed is a separate 0/1 flag; one
        // does not change the other.
        db.execSQL("""create table sessions (
                id text primary key, cashier_id text not null, opening_float real not null, opened_at integer not null,
                status text not null default 'pending', error text, closed integer not null default 0)""".trimIndent())
    }

    // WAL : lectures et écritures concurrentes sans se bloquer.
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.enableWriteAheadLogging()
    }

    // ---- catalogue en cache ----

    fun saveSnapshot(json: String, at: Long): Long = writableDatabase.insertWithOnConflict(
        "snapshot", null, ContentValues().apply { put("id", 1); put("json", json); put("received_at", at) },
        SQLiteDatabase.CONFLICT_REPLACE,
    )

    /**
     * Returns the cached JSON with its received_at time, or null before the first saveSnapshot.
     */
    fun loadSnapshot(): Pair<String, Long>? = readableDatabase.rawQuery("select json, received_at from snapshot where id = 1", null)
        .use { if (it.moveToFirst()) it.getString(0) to it.getLong(1) else null }

    // ---- ventes ----

    /**
     * Journalise une vente avec son statut ; lignes, paiements, remise, client
     * et fidélité sont rangés dans le payload JSON.
     */
    fun insertSale(s: LocalSale) {
        // attempts and next_try_at are left to their column defaults, so a pending sale is picked
        // up by the next pendingSales call.
        val cv = ContentValues().apply {
            put("key", s.key); put("number", s.number); put("cashier_id", s.cashierId); put("cashier_name", s.cashierName)
            put("occurred_at", s.occurredAt); put("session_id", s.sessionId); put("payload", payload(s))
            put("subtotal", s.subtotal); put("total", s.total); put("status", s.status)
            put("server_number", s.serverNumber); put("error", s.error)
            put("offline", if (s.offline) 1 else 0)
            // Une vente livrée d'emblée est datée "envoyée maintenant" pour que la purge
            // respecte sa rétention.
            if (s.status == "sent") put("sent_at", System.currentTimeMillis())
        }
        // key is the primary key, so inserting the same key twice throws instead of creating a
        // duplicate.
        writableDatabase.insertOrThrow("sales", null, cv)
    }

    /** Vente confirmée : numéro serveur enregistré, erreur effacée, datée pour la purge. */
    fun markSent(key: String, serverNumber: String?): Int {
        // Returns the number of rows updated, which is 0 when no sale has this key.
        val cv = ContentValues().apply { put("status", "sent"); put("server_number", serverNumber); put("error", null as String?); put("sent_at", System.currentTimeMillis()) }
        return writableDatabase.update("sales", cv, "key = ?", arrayOf(key))
    }

    /** Vente refusée : isolée ("kept") avec son erreur, pour intervention. */
    fun markKept(key: String, error: String?): Int {
        // sent_at is not set and status becomes kept, so purge, which deletes only sent rows,
        // never removes these sales.
        val cv = ContentValues().apply { put("status", "kept"); put("error", error) }
        return writableDatabase.update("sales", cv, "key = ?", arrayOf(key))
    }

    /** Échec temporaire : reste en attente, prochain essai repoussé. */
    fun markRetry(key: String, error: String?, attempts: Int): Int {
        // Worked delay: attempts 3 gives 5000 shl 3 = 40 s; attempts 7 gives 640 s, cut to 600 s;
        // min(attempts, 7) stops the shift growing for any larger count.
        val cv = ContentValues().apply {
            put("error", error); put("attempts", attempts)
            // 5 s, 10 s, 20 s … plafonné à 10 min.
            put("next_try_at", System.currentTimeMillis() + minOf(600_000L, (5_000L shl minOf(attempts, 7))))
        }
        // Status is left as it was; attempts is stored exactly as the caller passes it and is not
        // incremented here.
        return writableDatabase.update("sales", cv, "key = ?", arrayOf(key))
    }

    /** Ventes en attente dont le prochain essai est échu ; [all] ignore ce délai. */
    fun pendingSales(limit: Int = 50, now: Long = System.currentTimeMillis(), all: Boolean = false): List<LocalSale> =
        querySales("status = 'pending'" + if (all) "" else " and next_try_at <= $now", order = "occurred_at", limit)

    /**
     * Counts exact status matches; an unknown status simply gives 0.
     */
    fun countByStatus(status: String): Int = readableDatabase.rawQuery("select count(*) from sales where status = ?", arrayOf(status))
        .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** Vente la plus ancienne encore en attente = le premier travail non livré. Null = tout est à jour. */
    fun oldestPendingAt(): Long? = readableDatabase.rawQuery("select min(occurred_at) from sales where status = 'pending'", null)
        .use { if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null }

    /** Ventes depuis [since], plus récentes d'abord (500 au plus). */
    fun salesSince(since: Long): List<LocalSale> =
        querySales("occurred_at >= $since", order = "occurred_at desc", limit = 500)

    /** Ventes isolées ("kept"), plus récentes d'abord. */
    fun keptSales(): List<LocalSale> = querySales("status = 'kept'", order = "occurred_at desc", limit = 200)

    /** Supprime les ventes confirmées ("sent") plus vieilles que la rétention. */
    fun purge(now: Long = System.currentTimeMillis()): Int =
        writableDatabase.delete("sales", "status = 'sent' and sent_at < ?", arrayOf((now - RETENTION_MS).toString()))

    /**
     * Callers pass SQL fragments for the filter and order. Columns are read by position in the
     * select list, and the payload (position 6) is parsed as JSON for everything that has no
     * column of its own.
     */
    private fun querySales(where: String, order: String, limit: Int): List<LocalSale> =
        readableDatabase.rawQuery(
            "select key, number, cashier_id, cashier_name, occurred_at, session_id, payload, subtotal, total, " +
                "status, server_number, error, attempts, offline from sales where $where order by $order limit $limit",
            null,
        ).use { c ->
            val out = mutableListOf<LocalSale>()
            // Payload fields that are missing fall back to defaults: empty lines and payments,
            // null discount and customer, and 0 for the loyalty amounts and points.
            while (c.moveToNext()) {
                // Throws JSONException when the stored payload is not valid JSON, so a single bad
                // row fails the whole query.
                val p = JSONObject(c.getString(6))
                // takeIf turns empty strings back into null. This mirrors payload(), which writes
                // an empty string for a missing customer name or coupon, so a sale with points but
                // no coupon reads back with couponCode null.
                out.add(LocalSale(
                    key = c.getString(0), number = c.getString(1), cashierId = c.getString(2), cashierName = c.getString(3),
                    occurredAt = c.getLong(4), sessionId = c.getString(5),
                    lines = linesOf(p.optJSONArray("lines")), payments = paymentsOf(p.optJSONArray("payments")),
                    discount = p.optJSONObject("discount")?.let { Discount(it.optString("kind"), it.optDouble("value"), it.optString("reason")) },
                    subtotal = c.getDouble(7), total = c.getDouble(8),
                    status = c.getString(9), serverNumber = c.getString(10), error = c.getString(11),
                    attempts = c.getInt(12), offline = c.getInt(13) == 1,
                    customerId = p.optJSONObject("customer")?.optString("id")?.takeIf { it.isNotEmpty() },
                    customerName = p.optJSONObject("customer")?.optString("name")?.takeIf { it.isNotEmpty() },
                    couponCode = p.optJSONObject("loyalty")?.optString("coupon")?.takeIf { it.isNotEmpty() },
                    couponAmount = p.optJSONObject("loyalty")?.optDouble("couponAmount", 0.0) ?: 0.0,
                    redeemPoints = p.optJSONObject("loyalty")?.optInt("points", 0) ?: 0,
                    pointsAmount = p.optJSONObject("loyalty")?.optDouble("pointsAmount", 0.0) ?: 0.0,
                ))
            }
            out
        }

    // Payload = lignes, paiements, remise, client et fidélité sous forme JSON ;
    // les colonnes de la table servent aux filtres.

    private fun payload(s: LocalSale): String {
        // A product is stored with only id, name, price, promoPrice and category; a null
        // promoPrice is written as JSON null so optNullableDouble restores it as null.
        val lines = JSONArray().also { a ->
            for (l in s.lines) a.put(JSONObject()
                .put("uid", l.uid)
                .put("quantity", l.quantity)
                .put("product", JSONObject().put("id", l.product.id).put("name", l.product.name).put("price", l.product.price)
                    .put("promoPrice", l.product.promoPrice ?: JSONObject.NULL)
                    .put("category", l.product.category))
                .put("choices", JSONArray().also { c -> for (o in l.choices) c.put(JSONObject().put("id", o.id).put("name", o.name).put("price", o.price)) }))
        }
        // A null tendered or reference is written as JSON null rather than being left out.
        val payments = JSONArray().also { a -> for (p in s.payments) a.put(JSONObject().put("method", p.method).put("amount", p.amount)
            .put("tendered", p.tendered ?: JSONObject.NULL)
            .put("reference", p.reference ?: JSONObject.NULL)) }
        // A null discount or customer becomes JSON null, which optJSONObject reads back as null.
        return JSONObject()
            .put("lines", lines)
            .put("payments", payments)
            .put("discount", s.discount?.let { JSONObject().put("kind", it.kind).put("value", it.value).put("reason", it.reason) } ?: JSONObject.NULL)
            .put("customer", s.customerId?.let { JSONObject().put("id", it).put("name", s.customerName ?: "") } ?: JSONObject.NULL)
            .put("loyalty", when {
                // Loyalty is written only when there is a coupon or a nonzero point count;
                // otherwise couponAmount and pointsAmount read back as 0.0.
                s.couponCode != null || s.redeemPoints != 0 -> JSONObject()
                    .put("coupon", s.couponCode ?: "")
                    .put("couponAmount", s.couponAmount)
                    .put("points", s.redeemPoints)
                    .put("pointsAmount", s.pointsAmount)
                else -> JSONObject.NULL  // ni coupon ni points : fidélité à null
            })
            .toString()
    }

    /**
     * getJSONObject("product") and getString("id") throw when those keys are absent, while other
     * fields take defaults; the Product's remaining constructor arguments are fixed constants, so
     * a reloaded line holds only what the payload kept.
     */
    private fun linesOf(a: JSONArray?): List<CartLine> = a?.let { arr ->
        (0 until arr.length()).map { i ->
            val j = arr.getJSONObject(i); val pj = j.getJSONObject("product"); val ch = j.optJSONArray("choices") ?: JSONArray()
            // optLong gives 0 for a missing uid, and a missing quantity falls back to 1.0.
            CartLine(j.optLong("uid"),
                Product(pj.getString("id"), pj.optString("name"), pj.optDouble("price"), pj.optNullableDouble("promoPrice"),
                    null, pj.optString("category"), "none", false, emptyList(), emptyList()),
                j.optDouble("quantity", 1.0),
                (0 until ch.length()).map { k -> ch.getJSONObject(k).let { c -> OptChoice(c.optString("id"), c.optString("name"), c.optDouble("price")) } })
        }
    } ?: emptyList()

    /**
     * A missing amount reads as NaN through optDouble, while tendered reads as null when it is
     * missing or JSON null.
     */
    private fun paymentsOf(a: JSONArray?): List<Payment> = a?.let { arr ->
        (0 until arr.length()).map { i ->
            val j = arr.getJSONObject(i); Payment(j.optString("method"), j.optDouble("amount"), j.optNullableDouble("tendered"), j.str("reference"))
        }
    } ?: emptyList()

    // ---- sessions de caisse ----

    fun insertSession(id: String, cashierId: String, openingFloat: Double, openedAt: Long): Long = writableDatabase.insertOrThrow(
        "sessions", null, ContentValues().apply { put("id", id); put("cashier_id", cashierId); put("opening_float", openingFloat); put("opened_at", openedAt) },
    )

    /**
     * Records a session that is already known as sent. CONFLICT_IGNORE leaves any existing row
     * with this id untouched, including its pending status or closed flag.
     */
    fun adoptSession(s: OpenSession) {
        writableDatabase.insertWithOnConflict(
            "sessions", null,
            ContentValues().apply { put("id", s.id); put("cashier_id", s.openedBy); put("opening_float", s.openingFloat); put("opened_at", s.openedAt); put("status", "sent") },
            SQLiteDatabase.CONFLICT_IGNORE,
        )
    }

    /**
     * Each triple holds id, cashier id and the pair (opening float, opened_at); closed sessions
     * are left out even if their opening was never sent.
     */
    fun pendingSessions(): List<Triple<String, String, Pair<Double, Long>>> = readableDatabase.rawQuery(
        "select id, cashier_id, opening_float, opened_at from sessions where status = 'pending' and closed = 0", null,
    ).use { c -> buildList { while (c.moveToNext()) add(Triple(c.getString(0), c.getString(1), c.getDouble(2) to c.getLong(3))) } }

    /**
     * Statuses read elsewhere in this class are pending, sent and rejected; error is overwritten
     * every time, so passing null clears it.
     */
    fun setSessionStatus(id: String, status: String, error: String?): Int = writableDatabase.update(
        "sessions", ContentValues().apply { put("status", status); put("error", error) }, "id = ?", arrayOf(id),
    )

    /**
     * Only the flag changes, which removes the session from openSession and pendingSessions while
     * keeping its status.
     */
    fun closeSession(id: String): Int = writableDatabase.update("sessions", ContentValues().apply { put("closed", 1) }, "id = ?", arrayOf(id))

    /**
     * Picks the newest unclosed session by opened_at whatever its status, rejected included;
     * returns null once every session is closed.
     */
    fun openSession(): OpenSession? = readableDatabase.rawQuery(
        "select id, cashier_id, opened_at, opening_float, status, error from sessions where closed = 0 order by opened_at desc limit 1", null,
    ).use { if (it.moveToFirst()) OpenSession(it.getString(0), it.getString(1), it.getLong(2), it.getDouble(3)) else null }

    /** Raison du rejet quand l'ouverture de la session a été refusée. */
    fun sessionError(id: String): String? = readableDatabase
        .rawQuery("select error from sessions where id = ? and status = 'rejected'", arrayOf(id))
        .use { if (it.moveToFirst()) it.getString(0) else null }

    /** Vrai si l'ouverture de la session est encore en attente d'envoi. */
    fun sessionPending(id: String): Boolean = readableDatabase
        .rawQuery("select 1 from sessions where id = ? and status = 'pending'", arrayOf(id))
        .use { it.moveToFirst() }

    /** Ventes de cette session encore à remonter. */
    fun pendingForSession(id: String): Int = readableDatabase
        .rawQuery(
            "select count(*) from sales where session_id = ? and status = 'pending'",
            arrayOf(id),
        )
        .use { if (it.moveToFirst()) it.getInt(0) else 0 }

    // ---- relevés ----

    /** Encaissements d'une session par moyen de paiement. */
    fun sessionTotals(id: String): Map<String, Double> {
        // Sums every sale of the session in any status, up to 5000 sales. Example: one method paid
        // 1000 and then 500 across two sales totals 1500.
        val out = mutableMapOf<String, Double>()
        // Quotes are stripped from the id before it is placed in the filter.
        for (s in querySales("session_id = '${id.replace("'", "")}'", order = "occurred_at", limit = 5000))
            for (p in s.payments) out[p.method] = (out[p.method] ?: 0.0) + p.amount
        return out
    }

    // Version 1 du schéma : aucune migration.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms; purge deletes sent sales whose sent_at is below
     * now minus this value.
     */
    companion object {
        /** Rétention d'une vente confirmée avant purge (30 jours). */
        private const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000
    }
}

/**
 * isNull is true both for a missing key and for JSON null, so both cases return null instead of
 * NaN.
 */
private fun JSONObject.optNullableDouble(key: String): Double? = if (isNull(key)) null else optDouble(key)
