/*
 * Holds the cashier's shared state as read-only StateFlows: catalogue snapshot, commercial rights,
 * online flag, pending-sale count, locations and per-server capacity. The snapshot and counters
 * are first read back from LocalDb at construction. syncData then replaces them from the POS API,
 * sending the open cash sessions with the request. Order-tracking calls and payOrder talk to the
 * API on the IO dispatcher. payOrder also writes the paid sale locally, and both sync and sales
 * responses pass through applySessionResults to close or flag local sessions.
 */
package ci.digitera.thyrka.caisse.data

import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dépôt caisse : snapshot local, ventes locales et synchronisation via l'API POS.
 */
class Repo(
    private val db: LocalDb,
    private val api: Api,
) {
    /**
     * Both are built from the same LocalDb; guard derives Rights from a snapshot and is re-run on
     * every load, sync and payment.
     */
    val store = Store(db)
    val guard = LicenseGuard(store)
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    data class Totals(val vat: Double, val ht: Double, val serviceCharge: Double, val stamp: Double, val gp: Double)

    /**
     * Extends IOException, so callers that already catch IOException for network failures also
     * catch this one.
     */
    class InsufficientStockException(message: String) : IOException(message)

    /**
     * Stays null until a stored or synced snapshot is parsed; payOrder refuses to sell while it is
     * null.
     */
    private val _snapshot = MutableStateFlow<Snapshot?>(null)
    val snapshot: StateFlow<Snapshot?> = _snapshot.asStateFlow()

    /** État commercial (licence/abonnement/TVA/trial). */
    private val _rights = MutableStateFlow(Rights())
    val rights: StateFlow<Rights> = _rights.asStateFlow()

    /**
     * Starts true and changes only through setOnline; syncAdherence treats true as adherent
     * regardless of last_sync.
     */
    private val _online = MutableStateFlow(true)
    val online: StateFlow<Boolean> = _online.asStateFlow()

    /**
     * Mirrors db.pendingSales() and is refreshed by refreshCounters, syncData and payOrder.
     */
    private val _pendingCount = MutableStateFlow(0)
    val pendingCount: StateFlow<Int> = _pendingCount.asStateFlow()

    /** Localisations disponibles. */
    data class LocationOption(val id: String, val name: String, val type: String, val tolerateNoSession: Boolean)

    private val _locations = MutableStateFlow<List<LocationOption>>(emptyList())
    val locations: StateFlow<List<LocationOption>> = _locations.asStateFlow()

    /** Capacité par serveur. */
    private val _capacity = MutableStateFlow<Map<String, ServerLoad>>(emptyMap())
    /**
     * Keyed by staff id; an order with neither waiterId nor staffId lands under "", and a later
     * duplicate key overwrites an earlier one in toMap.
     */
    val capacity: StateFlow<Map<String, ServerLoad>> = _capacity.asStateFlow()

    data class ServerLoad(val staffId: String, val open: Int, val gp: Int)

    /** Vrai si en ligne ou synchronisé depuis moins de 15 minutes. */
    val syncAdherence: Boolean
        get() = _online.value || LocalDb.nowMillis() - (db.meta("last_sync")?.toLongOrNull() ?: 0L) < 15 * 60_000L

    /**
     * The snapshot must load before anything reads rights; counters come from the database
     * independently.
     */
    init {
        loadSnapshotFromDisk()
        refreshCounters()
    }

    private fun loadSnapshotFromDisk() {
        // A parse failure is swallowed by runCatching, but rights are still evaluated from
        // whatever _snapshot holds, which is null at construction.
        db.meta("snapshot")?.let { raw ->
            runCatching { _snapshot.value = Snapshot.fromJson(JSONObject(raw), ::str) }
            _rights.value = guard.evaluate(_snapshot.value)
        }
    }

    fun refreshCounters() {
        _pendingCount.value = db.pendingSales()
    }

    fun setOnline(value: Boolean) {
        _online.value = value
    }

    // ── Synchronisation ─────────────────────────────────────────────────

    suspend fun syncData(): Int = withContext(Dispatchers.IO) {
        // The request carries the currently open sessions so the response can report their
        // server-side status.
        val result = api.syncData(sessionsJson())

        // Snapshot, rights, stored JSON and last_sync change only when the response contains a
        // snapshot, so the 15-minute adherence window counts from the last received snapshot.
        result.optJSONObject("snapshot")?.let { snapJson ->
            val snap = Snapshot.fromJson(snapJson, ::str)
            _snapshot.value = snap
            _rights.value = guard.evaluate(snap)
            db.setMeta("snapshot", snapJson.toString())
            db.setMeta("last_sync", LocalDb.nowMillis().toString())
        }
        applySessionResults(result)
        // Locations are replaced only when the array is present; missing fields become "" and
        // toleratesNoCashSession defaults to false.
        result.optJSONArray("locations")?.let { locs ->
            _locations.value = (0 until locs.length()).map { i ->
                val o = locs.getJSONObject(i)
                LocationOption(
                    ci.digitera.thyrka.caisse.data.str(o, "id").orEmpty(),
                    ci.digitera.thyrka.caisse.data.str(o, "name").orEmpty(),
                    ci.digitera.thyrka.caisse.data.str(o, "type").orEmpty(),
                    o.optBoolean("toleratesNoCashSession"),
                )
            }
        }
        // Returns the number of sales still pending locally after the sync.
        val pending = db.pendingSales()
        _pendingCount.value = pending
        pending
    }

    suspend fun loadCapacity(bypassToken: String) {
        // Any failure, network or parsing, is swallowed and leaves the previous capacity map
        // untouched.
        runCatching {
            val r = api.manage(
                "GET", "/api/v1/pos-device/capacity", null,
                conflictStrategy = "version_system", serverBypassToken = bypassToken,
            )
            val orders = r.optJSONArray("orders") ?: JSONArray()
            _capacity.value = (0 until orders.length()).map { i ->
                val o = orders.getJSONObject(i)
                // waiterId wins over staffId when both are present.
                val staff = o.pick("waiterId", "staffId")?.toString() ?: ""
                staff to ServerLoad(staff, o.optInt("open"), o.optInt("totalGp"))
            }.toMap()
        }
    }

    /**
     * Each open session is sent as its id plus openedAt rendered with toString.
     */
    private fun sessionsJson(): JSONArray {
        val open = db.openSessions()
        return JSONArray().apply {
            open.forEach {
                put(
                    JSONObject()
                        .put("sessionId", it.id)
                        .put("openedAt", it.openedAt.toString()),
                )
            }
        }
    }

    private fun applySessionResults(result: JSONObject) {
        result.optJSONArray("sessionResults")?.let { arr ->
            for (i in 0 until arr.length()) {
                val r = arr.getJSONObject(i)
                // Entries without sessionId are skipped; statuses other than closed or conflict
                // are ignored; closingAmount defaults to 0.0 and closedAt to 0.
                val id = str(r, "sessionId") ?: continue
                when (str(r, "status")) {
                    "closed" -> db.closeSession(id, r.optDouble("closingAmount", 0.0), r.optLong("closedAt"))
                    "conflict" -> db.conflictSession(id)
                }
            }
        }
    }

    // ── Services ────────────────────────────────────────────────

    fun activeService(): Service? = _snapshot.value?.services?.firstOrNull { it.active }

    // ── Ventes locales ─────────────────────────────────────

    fun setCartKind(cart: CartState, kind: String, customerId: String?) {
        cart.kind = kind
        // The customer is kept only for RECEIPT carts; any other kind clears it.
        cart.customerId = if (kind == "RECEIPT") customerId else null
    }

    // ── Suivi des commandes ─────────────────────────────────────────────

    suspend fun setItemStatus(itemId: String, status: String) {
        withContext(Dispatchers.IO) {
            // The server response is discarded; only failures propagate to the caller.
            manage("POST", "/api/v1/order-items/$itemId/status", JSONObject().put("status", status))
        }
    }

    suspend fun ackKitchen(ids: List<String>) {
        withContext(Dispatchers.IO) {
            manage("POST", "/api/v1/order-items/ack", JSONObject().put("itemIds", JSONArray(ids)))
        }
    }

    suspend fun serveAll(orderId: String) {
        withContext(Dispatchers.IO) {
            manage("POST", "/api/v1/orders/$orderId/serve-all", JSONObject())
        }
    }

    /**
     * Sends the version the caller holds and parses the server's reply into a fresh OrderInfo.
     */
    suspend fun requestBill(order: OrderInfo): OrderInfo = withContext(Dispatchers.IO) {
        parseOrder(
            JSONObject(
                manage(
                    "POST", "/api/v1/orders/${order.id}/request-bill",
                    JSONObject().put("expectedVersion", order.version),
                ),
            ),
        )
    }

    // ── Encaissement commande préparée ────────────────────────────────

    /**
     * Encaisse les lignes d'une commande en une transaction POS-device
     * (sales[].orderId/orderItemIds). Partiel : [itemIds] = sous-ensemble des lignes.
     */
    suspend fun payOrder(
        cashier: Staff,
        session: OpenSession?,
        order: OrderInfo,
        payments: List<Payment>,
        itemIds: List<String>? = null,
    ): LocalSale = withContext(Dispatchers.IO) {
        // Rights are re-evaluated here from the snapshot rather than read from the cached rights
        // flow.
        val snap = _snapshot.value ?: throw IOException("Catalogue absent : synchronisez la tablette.")
        val r = guard.evaluate(snap)
        if (!r.canSell) throw IOException(r.message ?: "Ventes bloquées.")

        // A new key is generated on every call, so retrying payOrder submits a distinct sale.
        val key = UUID.randomUUID().toString()
        // For prefix T1 and counter 42 this gives T1-000042; padStart never truncates numbers
        // longer than six digits.
        val number = snap.prefix + "-" + store.nextTicketNumber().toString().padStart(6, '0')

        // Items stay empty because the lines are identified by orderId and orderItemIds; a null or
        // empty itemIds sends NULL, meaning the whole order.
        val sale = JSONObject()
            .put("key", key)
            .put("number", number)
            .put("cashierId", cashier.id)
            .put("occurredAt", Dates.iso(r.effectiveNow))
            .put("offline", false)
            .put("cashSessionId", session?.id ?: JSONObject.NULL)
            .put("items", JSONArray())
            .put("orderId", order.id)
            .put("orderVersion", order.version)
            .put("orderItemIds", if (!itemIds.isNullOrEmpty()) JSONArray(itemIds) else JSONObject.NULL)
        val paymentsJson = JSONArray().apply {
            payments.forEach { p ->
                put(
                    JSONObject()
                        .put("method", p.method)
                        .put("amount", p.amount)
                        .put("amountTendered", p.tendered ?: JSONObject.NULL)
                        .put("providerReference", p.reference ?: JSONObject.NULL),
                )
            }
        }
        val body = JSONObject().put("sales", JSONArray().put(sale.put("payments", paymentsJson)))
        // The sessions key is added only when at least one session is open.
        sessionsJson().takeIf { it.length() > 0 }?.let { body.put("sessions", it) }

        val response = JSONObject(api.call("POST", "/api/v1/pos-device/sales", body))
        applySessionResults(response)
        // Only the first result is read, matching the single sale sent; any status other than ok
        // throws with the server's error text.
        val first = response.getJSONArray("results").getJSONObject(0)
        if (first.optString("status") != "ok") {
            throw IOException(str(first, "error") ?: "Encaissement refusé.")
        }

        // Lignes non payées, restreintes à [itemIds] quand fourni.
        val lines = order.lines
            .filter { !it.paid && (itemIds.isNullOrEmpty() || itemIds.contains(it.id)) }
            .mapIndexed { i, line ->
                val product = Product(
                    line.productId ?: line.id, line.name, line.unitPrice, null, null, "", "none", false,
                    emptyList(), emptyList(),
                )
                // Cart line ids are list indices 0, 1, …, and the product falls back to the line
                // id when productId is null.
                CartLine(i.toLong(), product, line.quantity)
            }
        // With lines of 2 × 1500 and 1 × 500 selected, the fallback is 3500; a full payment falls
        // back to order.remaining, and a server-provided total wins either way.
        val fallbackTotal = if (!itemIds.isNullOrEmpty()) lines.sumOf { it.total } else order.remaining
        val total = first.optDouble("total", fallbackTotal)

        // The sale is stored as already sent, with the server's documentNumber when returned.
        val local = LocalSale(
            key, number, cashier.id, cashier.displayName, r.effectiveNow, session?.id, lines, payments, null,
            total, total, "sent", str(first, "documentNumber"), null, 0, false,
        )
        db.insertSale(local)
        refreshCounters()
        local
    }

    // ── Transfert / scission de lignes ──────────────────────────────────

    suspend fun transferOrder(order: OrderInfo, tableId: String): String? = withContext(Dispatchers.IO) {
        // Returns the new table name from the response, or null when absent.
        str(
            JSONObject(
                manage(
                    "POST", "/api/v1/orders/${order.id}/transfer",
                    JSONObject().put("tableId", tableId).put("expectedVersion", order.version),
                ),
            ),
            "tableName",
        )
    }

    suspend fun splitItem(order: OrderInfo, itemId: String, quantity: Double) = withContext(Dispatchers.IO) {
        manage(
            "POST", "/api/v1/orders/${order.id}/items/$itemId/split",
            JSONObject().put("quantity", quantity).put("expectedVersion", order.version),
        )
        // Re-fetches the order after the split so the caller gets the server's updated lines and
        // version.
        this@Repo.order(order.id)
    }

    /** Valeur du champ [k] ; une chaîne est lue comme JSON (tableau ou objet), null si illisible. */
    private fun jsonField(o: JSONObject, k: String): Any? {
        // An absent key and an explicit JSON null both give null.
        if (!o.has(k) || o.isNull(k)) return null
        val value = o.get(k)
        // A string starting with [ after trimming is parsed as an array, anything else as an
        // object; "abc" fails both and yields null.
        if (value is String) {
            return runCatching {
                if (value.trim().startsWith("[")) JSONArray(value) else JSONObject(value)
            }.getOrNull()
        }
        // Non-string values, including nested objects and numbers, are returned unchanged.
        return value
    }

    /** Première valeur non nulle parmi [keys]. */
    private fun JSONObject.pick(vararg keys: String): Any? {
        for (key in keys) {
            // A key that is present but holds JSON null is skipped, so the next key is tried.
            val value = if (has(key) && !isNull(key)) get(key) else null
            if (value != null) return value
        }
        return null
    }
}
