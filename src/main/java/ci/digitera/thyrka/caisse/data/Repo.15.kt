/*
 * Records point-of-sale sales and closes cash sessions, keeping a local database and a server API
 * in step. A sale is first checked against the current catalogue snapshot and access rights. It is
 * then stored locally as pending and sent together with any pending sessions. The server's status
 * for that sale decides whether the row is marked sent, deleted, or left pending for a later sync.
 * Sales that need the server (credit, coupon, points, approved discount) are refused and removed
 * if no confirmed answer arrives. Closing a session runs a sync first and refuses while that
 * session's opening or sales are unsent.
 */
package ci.digitera.thyrka.caisse.data

import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The mutable flows passed in are written here: _sync.online follows each network outcome, and
 * _revoked is set when the server answers 401 with code device_required.
 */
class Repo(
    private val db: LocalDb,
    private val api: Api,
    private val scope: CoroutineScope,
    private val _snapshot: MutableStateFlow<Snapshot?>,
    private val _sync: MutableStateFlow<SyncState>,
    private val rights: StateFlow<Rights>,
    private val _revoked: MutableStateFlow<Boolean>
) {
    /**
     * Runs on the IO dispatcher and never throws for business reasons; every refusal comes back as
     * SellResult.Refused with a user message.
     */
    suspend fun sell(
        cashier: Staff,
        session: OpenSession?,
        lines: List<CartLine>,
        payments: List<Payment>,
        discount: Discount?,
        customer: Customer?,
        coupon: Pair<String, Double>?,
        points: Pair<Int, Double>?,
    ): SellResult = withContext(Dispatchers.IO) {
        val snapshot = _snapshot.value
            ?: return@withContext SellResult.Refused("Catalogue absent : synchronisez la tablette.")
        // Droits réévalués au moment de la vente.
        val access = guard.evaluate(snapshot)
        if (!access.canSell) return@withContext SellResult.Refused(access.message ?: "Ventes bloquées.")
        // Worked example: gross 10000, discount amountOn returning 1000, coupon 500, points 200
        // give net0 9000, afterCoupon 8500, net 8300; only gross and net are rounded.
        val grossC = Money.round(lines.sumOf { it.total })
        val net0 = grossC - (discount?.amountOn(grossC) ?: 0.0)
        val afterCoupon = net0 - (coupon?.second ?: 0.0)
        val net = Money.round(afterCoupon - (points?.second ?: 0.0))
        // Credit uses a 0.5 tolerance: with net 8300, paid 8299.6 counts as full payment while
        // 8299.4 makes it a credit sale.
        val paid = payments.sumOf { it.amount }
        // Vente à crédit = encaissement incomplet ; l'ardoise exige un ou une cliente.
        val credit = paid < net - 0.5
        if (credit && customer == null)
            return@withContext SellResult.Refused("Montant insuffisant.")

        // Crédit, coupon, points ou remise approuvée (PIN ou validation) passent par le
        // serveur : hors ligne depuis plus de 2 min, la vente est refusée avant tout
        // enregistrement local.
        val needsOnline = credit || coupon != null || points != null ||
            discount?.approverPin != null || discount?.approvalId != null
        // The flow may report offline, but a sync less than 120000 ms ago still allows an attempt;
        // only a longer gap refuses before anything is written.
        if (needsOnline && !_sync.value.online && System.currentTimeMillis() - store.lastSyncAt >= 120_000) {
            return@withContext SellResult.Refused(
                if (credit) "Vente à crédit : connexion Internet nécessaire."
                else "Coupon, points ou remise du responsable : connexion Internet nécessaire.",
            )
        }
        // La vente est d'abord enregistrée localement, en attente d'envoi.
        val number = "${snapshot.prefix}-${store.nextTicketNumber().toString().padStart(6, '0')}"
        // The random key identifies the row for markSent and deleteUnsent, and issuedAt comes from
        // the rights evaluation rather than the device clock.
        val sale = LocalSale(
            key = UUID.randomUUID().toString(), number = number,
            cashierId = cashier.id, cashierName = cashier.displayName,
            issuedAt = access.effectiveNow, sessionId = session?.id,
            lines = lines, payments = payments, discount = discount,
            grossAmount = grossC, netAmount = net,
            status = "pending", documentNumber = null, lastError = null,
            attempts = 0, paidInFull = true,
            customerId = customer?.id, customerName = customer?.name,
            couponCode = coupon?.first, couponDiscount = coupon?.second ?: 0.0,
            pointsUsed = points?.first ?: 0, pointsDiscount = points?.second ?: 0.0,
        )
        // Inserted before any network call, so a timeout or crash during sending still leaves the
        // sale stored as pending.
        db.insertSale(sale)

        // Hors ligne depuis plus de 2 min : pas de tentative réseau, la vente reste en attente.
        if (!_sync.value.online && System.currentTimeMillis() - store.lastSyncAt >= 120_000) {
            refreshCounters()
            return@withContext SellResult.Done(sale)
        }

        try {
            val body = JSONObject().put("sales", JSONArray().put(sale.toJson(includeId = false)))
            // Les sessions en attente partent avec la vente.
            sessionsJson().takeIf { it.length() > 0 }?.let { body.put("sessions", it) }
            // Only one sale is sent, so only the first entry of results is read; the call has an
            // 8-second timeout.
            val resp = JSONObject(api.call("POST", "/api/v1/pos-device/sales", body, timeoutSec = 8.toLong()))
            // Session results are applied before the sale result is read, so a failure here is
            // handled by the same catch blocks.
            applySessionResults(resp)
            val res = resp.getJSONArray("results").getJSONObject(0)
            // Any parsed response proves connectivity, whatever the sale's status turns out to be.
            _sync.value = _sync.value.copy(online = true)
            when (res.optString("status")) {
                "ok" -> {
                    // Vente acceptée : marquée envoyée avec le numéro du serveur.
                    db.markSent(sale.key, res.str("documentNumber"))
                    refreshCounters()
                    return@withContext SellResult.Done(
                        sale.copy(status = "sent", documentNumber = res.str("documentNumber"), paidInFull = false)
                    )
                }
                "rejected" -> {
                    // The pending-only delete means a row already marked sent can never be removed
                    // here.
                    deleteUnsent(sale.key)
                    return@withContext SellResult.Refused(res.str("error") ?: "Vente refusée par le serveur.")
                }
                "price_changed" -> {
                    // Prix modifié : on recharge le catalogue et on demande une relecture du panier.
                    deleteUnsent(sale.key)
                    // A failed catalogue refresh is ignored; the refusal is returned either way,
                    // with the extra true argument setting it apart from other refusals.
                    runCatching { refreshSnapshot() }
                    return@withContext SellResult.Refused(res.str("error") ?: "Prix modifiés : vérifiez le panier.", true)
                }
                else -> {
                    // Autre statut : la vente reste en attente, sauf si elle exige le serveur.
                    if (needsOnline) {
                        // An unknown status gives no confirmation, so a server-dependent sale is
                        // removed rather than left pending.
                        deleteUnsent(sale.key)
                        return@withContext SellResult.Refused(
                            res.str("error") ?: "Serveur occupé : réessayez la vente à crédit.",
                        )
                    }
                }
            }
        } catch (e: ApiException) {
            // Tablette retirée : on passe en « révoqué ».
            if (e.status == 401 && e.code == "device_required") _revoked.value = true
        } catch (e: IOException) {
            _sync.value = _sync.value.copy(online = false) // hors ligne : la vente attend
        }
        // Reached after an API error, a network failure, or an unknown status on an ordinary sale;
        // server-dependent sales are dropped here so none waits for a later sync.
        if (needsOnline) {
            deleteUnsent(sale.key)
            return@withContext SellResult.Refused(
                "Connexion perdue : la vente n'a pas été enregistrée. Réessayez.",
            )
        }
        // An ordinary sale that could not be confirmed stays pending locally and is reported as
        // done.
        refreshCounters()
        SellResult.Done(sale)
    }

    /** Retire une vente du cache tant qu'elle n'est pas partie. */
    private fun deleteUnsent(key: String) {
        db.writableDatabase.delete("sales", "key = ? and status = 'pending'", arrayOf(key))
    }

    /**
     * Returns the server's closing report; failures surface as IOException with a message meant
     * for the user.
     */
    suspend fun closeSession(cashier: Staff, session: OpenSession, counted: Double, note: String?): JSONObject =
        withContext(Dispatchers.IO) {
            // Le montant attendu doit inclure toutes les ventes : on tente un envoi
            // d'abord. Si des données restent en attente, on refuse la clôture.
            syncNow(refresh = false)
            // Ouverture de la caisse pas encore envoyée : le serveur ne connaît pas cette session.
            if (db.sessionPending(session.id)) {
                throw IOException("L'ouverture de la caisse n'a pas encore été envoyée : connectez la tablette.")
            }
            // Counts pending sales for this session only, so unsent sales from other sessions do
            // not block the close.
            if (db.pendingForSession(session.id) > 0) {
                throw IOException("Des ventes n'ont pas encore été envoyées : connectez la tablette avant de fermer.")
            }
            val body = JSONObject().put("cashierId", cashier.id).put("countedCash", counted).put("note", note ?: JSONObject.NULL)
            // The local session is closed only after the server accepts, so a failed call leaves
            // it open and retryable.
            val report = JSONObject(api.call("POST", "/api/v1/pos-device/sessions/${session.id}/close", body))
            db.closeSession(session.id)
            runCatching { refreshSnapshot() }
            refreshCounters()
            report
        }

    // --- Requêtes locales ---
    fun sessionTotals(id: String) = db.sessionTotals(id)

    fun todaySales(): List<LocalSale> {
        // Midnight is computed in the device's default time zone.
        val midnight = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
        }.timeInMillis
        return db.salesSince(midnight)
    }

    fun keptSales(): List<LocalSale> = db.keptSales()
}
